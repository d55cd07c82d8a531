/*
 * Gathers device facts as static, independent calls: identifiers (the build serial, Wi-Fi MAC,
 * Android ID and telephony device ID) and yes/no checks for emulator builds, su binaries, USB
 * debugging or a debuggable app, NFC, host card emulation, a secure lock screen and cameras. Most
 * context-taking methods return "" or false for a null context or a missing system service. Some
 * also catch SecurityException, report it through FakturaApp.crashlytics and return the same empty
 * value.
 */
package ru.taltavia.faktura.multibank.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import java.io.File;

public final class SystemInformation {

	/**
	 * Returns "unknown" from API 29 on, and on API 26–28 when READ_PHONE_STATE is not granted.
	 * Build.getSerial() is reached only after that permission check, which is why the lint warning
	 * is suppressed; older versions read the Build.SERIAL field.
	 */
	@SuppressLint("MissingPermission")
	public static String getBuildSerial(Context context) {
		if (Build.VERSION.SDK_INT >= 29) {
			return "unknown";
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int permission = ActivityCompat.checkSelfPermission(context,
					Manifest.permission.READ_PHONE_STATE);

			if (permission != PackageManager.PERMISSION_GRANTED) {
				return "unknown";
			}

			return Build.getSerial();
		}

		return Build.SERIAL;
	}

	public static String getDeviceMacAddress(Context context) {
		if (context == null) {
			return "";
		}
		try {
			WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiMan == null)
				return "";
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			if (wifiInfo == null) {
				return "";
			}
			// A null MAC from WifiInfo becomes "".
			return StringUtils.emptyIfNull(wifiInfo.getMacAddress());
		} catch (SecurityException e) {
			FakturaApp.crashlytics.recordException(e);
			e.printStackTrace();
			return "";
		}
	}

	public static String getDeviceAndroidId(Context context) {
		ContentResolver resolver = context == null ? null : context.getContentResolver();
		if (resolver == null) {
			return "";
		}
		return StringUtils.emptyIfNull(Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID));
	}

	public static String getDeviceInternationalMobileEquipmentIdentity(Context context) {
		if (context == null) {
			return "";
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null)
				return "";
			// A null device ID becomes "".
			return StringUtils.emptyIfNull(tm.getDeviceId());
		} catch (SecurityException e) {
			FakturaApp.crashlytics.recordException(e);
			// Скорее всего это из-за прав -> возвращаем пусто
			e.printStackTrace();
			return "";
		}
	}

	public static boolean checkDeviceIsEmulator() {
		// The underscores are optional, so any PRODUCT containing "sdk" matches, such as
		// "sdk_gphone_x86" or "google_sdk".
		return Build.PRODUCT != null && Build.PRODUCT.matches(".*_?sdk_?.*");
	}

	public static boolean isHceAvailable(Context context) {
		if (context == null)
			return false;

		// Before KitKat the result is always false, and the feature is not queried.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return false;

		try {
			PackageManager pm = context.getPackageManager();
			return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
		} catch (SecurityException e) {
			FakturaApp.crashlytics.recordException(e);
			return false;
		}
	}

	public static boolean isNfcEnabled(Context context) {
		if (context == null)
			return false;

		try {
			NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);

			if (nfcManager == null) {
				return false;
			}

			NfcAdapter adapter = nfcManager.getDefaultAdapter();
			// NFC counts as enabled only when an adapter exists and is switched on.
			return adapter != null && adapter.isEnabled();
		} catch (SecurityException e) {
			FakturaApp.crashlytics.recordException(e);
			return false;
		}
	}

	public static boolean checkDeviceInDeveloperMode(Context context) {
		if (context == null)
			return false;

		// True when USB debugging is on in global settings (an unset value reads as 0) or when
		// this app's own build is debuggable.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0 ||
				(context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean checkDeviceIsRooted() {
		// Only the existence of files is tested: an su file in any of the listed directories, or
		// the Superuser.apk path. Nothing is executed.
		return findBinary("su") || new File("/system/app/Superuser.apk").exists();
	}

	private static boolean findBinary(String binaryName) {
		String[] places = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
				"/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
		for (String where : places) {
			if (new File(where + binaryName).exists())
				return true;
		}
		return false;
	}

	public static boolean isKeyguardSecure(Context context) {
		if (context == null)
			return false;

		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager != null && keyguardManager.isKeyguardSecure();
	}

	public static boolean isCamerasAvailable(Context context) {
		// Below API 17 only FEATURE_CAMERA, the back-facing camera, is checked; from API 17 on,
		// any camera counts.
		String feature = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ?
				PackageManager.FEATURE_CAMERA_ANY : PackageManager.FEATURE_CAMERA;

		return context != null && context.getPackageManager().hasSystemFeature(feature);
	}
}
