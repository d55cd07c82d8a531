/*
 * Fills a login Request with parameters that identify the app install and the device.
 * addConstantAppInfo first makes sure the app key pair is generated and sends its public key
 * Base64-encoded, along with a fixed application id, stage and device id. It then calls
 * addVariableAppInfo for the rest. Any exception in that chain, including one from
 * addVariableAppInfo, is sent to Crashlytics and rethrown as a DataException carrying the
 * key-generation error code.
 */
package ru.taltavia.faktura.multibank.api.datadroid;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.security.PublicKey;

import ru.taltavia.faktura.multibank.api.fcm.FcmRegisterHelper;
import ru.taltavia.faktura.multibank.datamanager.KeyStoreGeneration;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.SystemInformation;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.faktura.security.KeyStoreClient;
import ru.taltavia.faktura.utils.CoreApp;

public class LoginParametersHelper {

    /**
     * Add application information like public key,
     * application id, device id
     */
    public static void addConstantAppInfo(final Request request) throws DataException {
        try {
            Context context = CoreApp.getAppContext();
            // Generation runs on every call, before the public key is read from the key store.
            KeyStoreGeneration.generate(context, "app.key", "public", "12345", "RSA");
            PublicKey publicKey = KeyStoreClient.getAppPublicKey();

            // Base64.DEFAULT inserts line breaks into long output, so the encoded key is sent as
            // multi-line text.
            request.appendParameter("publicKey", Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT));
            request.appendParameter("applicationId", "ru.taltavia.faktura.expressbank");

            request.appendParameter("applicationStage", getApplicationStage());
            request.appendParameter("deviceId", SystemInformation.getBuildSerial(context));
            // Called inside the try, so a runtime failure while gathering variable info also
            // surfaces as a DataException.
            addVariableAppInfo(request);
        } catch (Exception ex) {
            FakturaApp.crashlytics.recordException(ex);
            ex.printStackTrace();
            throw new DataException(KeyStoreClient.KEY_GENERATION_ERROR, ex);
        }
    }

    /**
     * Always returns "production"; its only use here is the applicationStage parameter.
     */
    private static String getApplicationStage() {
        return "production";
    }

    /**
     * Add application information like application code,
     * device type, unique id, device name, os version,
     * vendor, model device, mac address, imei number,
     * check nfc available, root flag and state of
     * push registration
     */
    public static void addVariableAppInfo(Request request) {
        Context context = CoreApp.getAppContext();
        request.appendParameter("applicationCode", FakturaApp.getApplicationCode());
        request.appendParameter("deviceType", "android");

        String osId = SystemInformation.getDeviceAndroidId(context);
        // TextUtils.isEmpty covers both null and "", so osId is never null or empty when appended.
        if (TextUtils.isEmpty(osId)) {
            osId = "unknown"; //not null
        }
        request.appendParameter("osId", osId);
        request.appendParameter("deviceName", Build.MODEL);
        // SDK_INT is appended as an int, not as the release name.
        request.appendParameter("osVersion", Build.VERSION.SDK_INT);
        request.appendParameter("vendor", Build.MANUFACTURER);
        // model is filled from Build.BOARD, while deviceName takes Build.MODEL.
        request.appendParameter("model", Build.BOARD);
        request.appendParameter("wifiMacAddress", SystemInformation.getDeviceMacAddress(context));
        request.appendParameter("imei", SystemInformation.getDeviceInternationalMobileEquipmentIdentity(context));
        request.appendParameter("hasHceModule", SystemInformation.isHceAvailable(context));
        request.appendParameter("root", SystemInformation.checkDeviceIsRooted());
        request.appendParameter("pushEnabled", FcmRegisterHelper.pushEnabled(context));
    }
}
