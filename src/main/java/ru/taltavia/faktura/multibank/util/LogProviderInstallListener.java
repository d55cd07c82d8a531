package ru.taltavia.faktura.multibank.util;

import android.content.Intent;

import com.google.android.gms.security.ProviderInstaller;

import ru.taltavia.faktura.utils.FakturaLog;

/**
 * Пишет в лог, удалось ли обновить security provider из Play Services.
 */
public class LogProviderInstallListener implements ProviderInstaller.ProviderInstallListener {
    private static final String TAG = "ProviderInstaller";

    @Override
    public void onProviderInstalled() {
        FakturaLog.d(TAG, "Security provider is up to date");
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        FakturaLog.w(TAG, "Security provider is not installed, error " + errorCode);
        FakturaApp.crashlytics.log("ProviderInstaller failed, error " + errorCode);
    }
}
