/*
 * Builds the POST request that signs a user in, either plainly or while changing the password, and
 * turns the server reply into a Bundle holding a LoginResponse. Two static factories pick the
 * endpoint and feed one private constructor, which appends the credentials, time zone, display
 * metrics, last known location and, for a plain login, the stored instance id. preprocess adds the
 * constant app info and action 0. parse runs the reply through ErrorHandler and then
 * parseLoginInnerResponse. The CREATOR and Parcel constructor let the request be rebuilt from a
 * Parcel.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.LoginParametersHelper;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.model.LoginResponse;
import ru.taltavia.faktura.multibank.ui.dialog.IntroDialog;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.TimeUtils;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class LoginRequest extends Request {
    private static final String LOGIN_URL = "json/login";
    private static final String CHANGE_URL = "json/loginAndChangePassword";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String INSTANCE_ID = "instanceId";
    private static final String LOGIN = "login";
    private static final String PASSWORD = "password";
    private static final String ACCURACY = "accuracy";
    //change password
    private static final String OLD_PASSWORD = "oldPassword";
    private static final String NEW_PASSWORD = "newPassword";
    private static final String NEW_PASSWORD_2 = "newPassword2";

    /**
     * Login with the saved login and change the password
     *
     * @param password - old password, new password and its confirmation
     * @return new LoginRequest object.
     */
    public static Request loginAndChangePassword(String[] password) {
        // The login comes from preferences under "fragment_login" and is null if none was saved;
        // the array must hold at least three entries, or indexing throws.
        String login = FakturaApp.getPrefs().getString("fragment_login", null);
        // password[0] is sent twice, as password here and as oldPassword below; for {"a","b","b"}
        // the body carries password=a, oldPassword=a, newPassword=b and newPassword2=b.
        Request request = new LoginRequest(CHANGE_URL, login, password[0], true);
        request.appendParameter(OLD_PASSWORD, password[0]);
        request.appendParameter(NEW_PASSWORD, password[1]);
        request.appendParameter(NEW_PASSWORD_2, password[2]);
        return request;
    }

    public static Request login(String login, String password) {
        return new LoginRequest(LOGIN_URL, login, password, false);
    }

    /**
     * Constructor
     *
     * @param login    - login
     * @param password - password
     */
    private LoginRequest(String url, String login, String password, boolean changePS) {
        super(url, NetworkConnection.Method.POST);
        appendParameter(LOGIN, login);
        appendParameter(PASSWORD, password);
        appendParameter("timeZone", TimeUtils.getDifferenceTimeZoneWithUtc());
        appendParameter("colorDepth", Metrics.getColorDepth());
        appendParameter("screenHeight", Metrics.getDisplayHeight());
        appendParameter("screenWidth", Metrics.getDisplayWidth());

        // Latitude, longitude and accuracy are added only when a last known fix exists; otherwise
        // they are left out of the request.
        Location location = FakturaApp.getLastKnownLocation();
        if (location != null) {
            appendParameter(LATITUDE, location.getLatitude());
            appendParameter(LONGITUDE, location.getLongitude());
            appendParameter(ACCURACY, location.getAccuracy());
        }

        if (!changePS) {
            String instanceId = Session.getInstanceId();
            // TextUtils.isEmpty treats both null and "" as missing, so a device without a stored
            // instance id takes the addActions(1) branch, the same one used for a password change.
            if (TextUtils.isEmpty(instanceId)) {
                addActions(1);
            } else {
                appendParameter(INSTANCE_ID, instanceId);
                // With an instance id present, the variable app info is appended and the intro
                // promo is switched off for this user.
                LoginParametersHelper.addVariableAppInfo(this);
                IntroDialog.userNotNeedPromo();
            }
        } else {
            addActions(1);
        }

    }

    /**
     * Package-private and static, so a login reply can be parsed without a LoginRequest instance;
     * processErrors hands back the JSON root, which is then parsed.
     */
    static Bundle parseLoginResponse(String response) throws JSONException, CustomRequestException {
        return LoginRequest.parseLoginInnerResponse(ErrorHandler.processErrors(response));
    }

    @Override
    public Bundle preprocess() throws DataException {
        // Appends the constant app info and action 0; returning null means this step produces no
        // Bundle.
        LoginParametersHelper.addConstantAppInfo(this);
        addActions(0);
        return null;
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        return parseLoginResponse(response);
    }

    /**
     * Parse login response
     *
     * @param responseObj - json root object
     * @return - bundle with the parsed login response
     */
    public static Bundle parseLoginInnerResponse(JSONObject responseObj) {

        Bundle bundle = new Bundle();
        // The parsed LoginResponse is stored under the key "saved_bundle_data", which receivers
        // must use to read it back.
        LoginResponse value = LoginResponse.parse(responseObj);
        bundle.putParcelable("saved_bundle_data", value);
        return bundle;
    }

    /**
     * Creator for Request object
     */
    public static final Parcelable.Creator<LoginRequest> CREATOR = new Parcelable.Creator<LoginRequest>() {

        @Override
        public LoginRequest createFromParcel(Parcel source) {
            return new LoginRequest(source);
        }

        @Override
        public LoginRequest[] newArray(int size) {
            return new LoginRequest[size];
        }
    };

    /**
     * Constructor
     *
     * @param source - parcel
     */
    private LoginRequest(Parcel source) {
        super(source);
    }

}
