package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.DevicesList;
import ru.taltavia.faktura.multibank.util.SystemInformation;
import ru.taltavia.faktura.network.exception.CustomRequestException;

/**
 * Регистрирует это устройство каналом пуш-уведомлений (пуш-токен берется перед отправкой,
 * если его еще нет). В ответе - обновленный список устройств.
 */
public class RegisterPushRequest extends GetPushTokenRequest {
    public static final String URL = "json/registerPush";
    private static final String DEVICE_NAME = "deviceName";

    public RegisterPushRequest(Context context, String deviceName, String pushToken) {
        super(URL, pushToken);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter(DEVICE_NAME, deviceName);
        appendParameter("osId", SystemInformation.getDeviceAndroidId(context));
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        DevicesList devices = DevicesList.parse(ErrorHandler.processErrors(response));
        super.parse(response);
        Bundle bundle = new Bundle();
        bundle.putString("saved_bundle_data", getParameterValue(DEVICE_NAME));
        bundle.putParcelable(GetNotificationDevices.BUNDLE_EXTRA_DEVICES_RESPONSE, devices);
        return bundle;
    }

    private RegisterPushRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<RegisterPushRequest> CREATOR = new Parcelable.Creator<RegisterPushRequest>() {
        @Override
        public RegisterPushRequest createFromParcel(Parcel in) {
            return new RegisterPushRequest(in);
        }

        @Override
        public RegisterPushRequest[] newArray(int size) {
            return new RegisterPushRequest[size];
        }
    };
}
