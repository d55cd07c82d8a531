/*
 * Logs in with a PIN, sending the saved login, the instance id and device details. The details are
 * the time zone difference from UTC given by TimeUtils, color depth and screen size, plus the last
 * known location when there is one. LoginParametersHelper.addVariableAppInfo adds further
 * parameters after these. The reply goes through LoginRequest.parseLoginResponse, and the PIN that
 * was sent is then added to the resulting Bundle under "pin".
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.LoginParametersHelper;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.TimeUtils;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class LoginByPinRequest extends Request {

	public static final String URL = "json/loginByPin";

	private static final String LOGIN = "login";
	private static final String PIN = "pin";

	private static final String INSTANCE_ID = "instanceId";
	public static final String TIME_ZONE = "timeZone";
	public static final String COLOR_DEPTH = "colorDepth";
	public static final String SCREEN_HEIGHT = "screenHeight";
	public static final String SCREEN_WIDTH = "screenWidth";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String ACCURACY = "accuracy";

	public LoginByPinRequest(String pin) {
		super(URL, NetworkConnection.Method.POST);
		// Reads the login saved under the "fragment_login" preference, which is null when none is
		// stored.
		appendParameter(LOGIN, FakturaApp.getPrefs().getString("fragment_login", null));
		appendParameter(PIN, pin);
		appendParameter(INSTANCE_ID, Session.getInstanceId());
		appendParameter(TIME_ZONE, TimeUtils.getDifferenceTimeZoneWithUtc());
		appendParameter(COLOR_DEPTH, Metrics.getColorDepth());
		appendParameter(SCREEN_HEIGHT, Metrics.getDisplayHeight());
		appendParameter(SCREEN_WIDTH, Metrics.getDisplayWidth());
		final Location loc = FakturaApp.getLastKnownLocation();
		// Without a location fix, latitude, longitude and accuracy are all left out instead of
		// being sent with placeholder values.
		if (loc != null) {
			appendParameter(LATITUDE, loc.getLatitude());
			appendParameter(LONGITUDE, loc.getLongitude());
			appendParameter(ACCURACY, loc.getAccuracy());
		}
		// Called last and given this, so it appends its parameters to the same request after all
		// the fixed ones.
		LoginParametersHelper.addVariableAppInfo(this);
	}

	@Override
	public Bundle parse(String jsonString) throws JSONException, CustomRequestException {
		final Bundle result = LoginRequest.parseLoginResponse(jsonString);
		// This class keeps no fields of its own, so the PIN is read back from the request's
		// parameters. The value depends on the PIN parameter added in the constructor.
		result.putString(PIN, getParameterValue(PIN));
		return result;
	}

	private LoginByPinRequest(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<LoginByPinRequest> CREATOR = new Parcelable.Creator<LoginByPinRequest>() {
		public LoginByPinRequest createFromParcel(Parcel in) {
			return new LoginByPinRequest(in);
		}

		public LoginByPinRequest[] newArray(int size) {
			return new LoginByPinRequest[size];
		}
	};
}
