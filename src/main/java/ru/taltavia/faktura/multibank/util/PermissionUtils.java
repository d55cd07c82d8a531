package ru.taltavia.faktura.multibank.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;
import java.util.Date;

import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.PermissionType;

public abstract class PermissionUtils {

	public static final long MILLISECONDS_IN_TEN_DAYS = 864000000L;
	public static final long MILLISECONDS_IN_MONTH = 2592000000L;
	public static final long MILLISECONDS_IN_THREE_MONTH = 7776000000L;

	public static final String DATE_SENDING_COLLECT_APPLICATIONS = "date_sending_applications";
	public static final String DATE_SENDING_COLLECT_CALL_LOG = "date_sending_call_log";

	public static final String DATE_WHEN_SUGGEST_GIVE_GEO_KEY = "date_when_suggest_give_geo";


	private static final int ONLY_NEGATIVE_RESULT = 133;



	// Manifest Permissions
	public static final int REQUEST_PERMISSION = 122;
	public static final int REQUEST_LOCATION_PERMISSION = 144;
	public static final int REQUEST_CONTACTS_PERMISSION = 145;
	public static final int REQUEST_CALL_LOG_PERMISSION = 146;

	public static final String ALREADY_TOOK_GEO_KEY = "main_page_fragment_already_took_geo";
	public static final String ALREADY_TOOK_CONTACTS_KEY = "main_page_fragment_already_took_contacts";
	public static final String ALREADY_TOOK_CALL_LOG_KEY = "main_page_fragment_already_took_call_log";

	public static final String IS_SENDED_CONTACTS_COLLECT = "is_sended_contacts_collects";

	private static final long MILLISECONDS_IN_WEEK = 604800000L;

	public static final String NO_MORE_SUGGEST_TAKE_GEO_KEY = "no_more_suggest_take_geo";
	public static final String NO_MORE_SUGGEST_TAKE_CONTACTS_KEY = "no_more_suggest_take_contacts";
	public static final String NO_MORE_SUGGEST_TAKE_CALL_LOG_KEY = "no_more_suggest_take_call_log";

	public static final String TIMES_WHEN_SUGGEST_GEO_KEY = "times_when_suggest_geo_key";
	public static final String TIMES_WHEN_SUGGEST_CONTACTS_KEY = "times_when_suggest_contacts_key";
	public static final String TIMES_WHEN_SUGGEST_CALL_LOG_KEY = "times_when_suggest_call_log_key";

	public static final String DATE_WHEN_SUGGEST_GIVE_CONTACTS_KEY = "date_when_suggest_give_contacts";
	public static final String DATE_WHEN_SUGGEST_GIVE_CALL_LOG_KEY = "date_when_suggest_give_call_log";

	public static final int SMALL_DEGREE_OF_ANNOYANCE = 2;
	public static final int BIG_DEGREE_OF_ANNOYANCE = 8;

	public static void safeCalledAction(Host control) {
		String permission = control.getPermission();
		Fragment fragment = control.getFragment();
		if (checkSelfPermission(fragment.getContext(), permission) != PackageManager.PERMISSION_GRANTED)
			fragment.requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
		else
			control.action();
	}


	public static boolean permissionGranted(Context context, String permission) {
		return checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static int checkSelfPermission(Context context, String permission) {
		try {
			return ContextCompat.checkSelfPermission(context, permission);
		} catch (RuntimeException e) {
			FakturaApp.crashlytics.recordException(e);
		}
		// on the device problem with this method
		return -1;
	}

	public static boolean onRequestPermissionsResult(Host hostControl, int requestCode, int[] grantResults, boolean onlyPositiveIsGoodResult) {
		switch (requestCode) {
			case REQUEST_PERMISSION:
			case ONLY_NEGATIVE_RESULT:
				boolean granted = verifyPermissions(grantResults, onlyPositiveIsGoodResult);
				String permission = hostControl.getPermission();
				writeState(permission, granted);
				if (!granted) {
					if (hostControl instanceof PageHost) {
						((PageHost) hostControl).showDenied();
					} else {
						showDeniedText(hostControl.getFragment(), hostControl.getDeniedText(), permission, requestCode);
					}
					return false;
				} else {
					if (requestCode == REQUEST_PERMISSION)
						hostControl.action();
					return true;
				}
		}
		return false;
	}

	public static boolean softCheckPermission(Fragment fragment, @NonNull String permission) {
		boolean granted = fragment.getContext() != null && checkSelfPermission(fragment.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
		if (granted)
			return true;
		else if (!FakturaApp.getPrefs().contains(permission)) // if user not select permission denied, dont show
			fragment.requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
		return false;
	}

	public static boolean onRequestPermissionsResult(Host control, int requestCode, int[] grantResults) {
		return onRequestPermissionsResult(control, requestCode, grantResults, false);
	}

	private static boolean verifyPermissions(int[] grantResults, boolean onlyPositiveIsGoodResult) {
		if (grantResults.length < 1)
			return false;
		if (onlyPositiveIsGoodResult)
			return !(grantResults[0] != PackageManager.PERMISSION_GRANTED);

		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static void softCheckPermissionWithIgnoringResult(Fragment fragment, @NonNull String permission) {
		if (fragment.getContext() == null) return;
		boolean granted = checkSelfPermission(fragment.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
		if (!granted && !FakturaApp.getPrefs().contains(permission)) // if user not select permission denied, dont show
			fragment.requestPermissions(new String[]{permission}, ONLY_NEGATIVE_RESULT);
	}

	public static void requestLocationPermission(Fragment fragment) {
		if (isNeedShowSettings()) {
			FragmentActivity activity = fragment.getActivity();
			View view = fragment.getView();
			if (activity != null && view != null) {
				final Context contextForSettingsAction = activity;
				Snackbar.make(view, R.string.perm_location, Snackbar.LENGTH_LONG).setAction(R.string.settings, v -> ActionUtils.goToPermissionSettings(contextForSettingsAction)).show();
			}
		} else {
			fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
		}

		saveDateWhenSuggestTakeGeo();
		saveTimesWhenSuggestTakeGeo();
	}

	public static void requestLocation(final Activity activity) {
		try {
			final boolean permissionIsGranted = checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

			if (permissionIsGranted) {
				FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
				mFusedLocationClient.getLastLocation().addOnSuccessListener(activity, FakturaApp::setLastKnownLocation);
			}
		} catch (Exception e) {
			FakturaApp.crashlytics.recordException(e);
		}
	}

	public static void saveDateWhenSuggestTakeGeo() {
		SharedPreferences sharedPreferences = FakturaApp.getPrefs();
		Calendar calendar = Calendar.getInstance();
		Date currentTime = calendar.getTime();
		sharedPreferences.edit().putLong(DATE_WHEN_SUGGEST_GIVE_GEO_KEY, currentTime.getTime()).apply();
	}

	public static void clearTakePermission(PermissionType permissionType) {
		SharedPreferences.Editor editor = FakturaApp.getPrefs().edit();
		if (permissionType != PermissionType.APPLICATIONS) {
			editor.putBoolean(permissionType.getNoMoreSuggestTake(), false);
			editor.putLong(permissionType.getDateWhenSuggestGiveKey(), 0);
			editor.putInt(permissionType.getTimesWhenSuggestKey(), 0);
		}
		// for applications
		editor.putLong(permissionType.getDateSendingCollectKey(), 0).apply();
	}

	public static void saveDateSendingCollect(PermissionType permissionType) {
		if (permissionType == PermissionType.APPLICATIONS) {
			SharedPreferences sharedPreferences = FakturaApp.getPrefs();
			Calendar calendar = Calendar.getInstance();
			Date currentTime = calendar.getTime();
			sharedPreferences.edit().putLong(permissionType.getDateSendingCollectKey(), currentTime.getTime()).apply();
		}
	}

	public static boolean isNeedSendCollect(PermissionType permissionType) {
		SharedPreferences sharedPreferences = FakturaApp.getPrefs();
		Calendar calendar = Calendar.getInstance();
		Date currentTime = calendar.getTime();
		return permissionType == PermissionType.APPLICATIONS && currentTime.getTime() - sharedPreferences.getLong(permissionType.getDateSendingCollectKey(), 0) > permissionType.getPeriodSendCollectKey();
	}

	public static boolean isSendedContactsCollect() {
		return FakturaApp.getPrefs().getBoolean(IS_SENDED_CONTACTS_COLLECT, false);
	}

	public static boolean isNeedAskTakePermission(PermissionType permissionType) {
		SharedPreferences sharedPreferences = FakturaApp.getPrefs();

		boolean noMoreSuggestTake = sharedPreferences.getBoolean(permissionType.getNoMoreSuggestTake(), false);
		boolean alreadyTook = permissionGranted(FakturaApp.getContext(), permissionType.getManifestPermission());
		Calendar calendar = Calendar.getInstance();
		Date currentTime = calendar.getTime();

		long difference = currentTime.getTime() - sharedPreferences.getLong(permissionType.getDateWhenSuggestGiveKey(), 0);

		boolean appropriateTime = difference > permissionType.getRequestPeriod();

		return !noMoreSuggestTake && !alreadyTook && appropriateTime;
	}

	public static void saveDateWhenSuggestTakePermission(PermissionType permissionType) {
		SharedPreferences sharedPreferences = FakturaApp.getPrefs();
		Calendar calendar = Calendar.getInstance();
		Date currentTime = calendar.getTime();
		sharedPreferences.edit().putLong(permissionType.getDateWhenSuggestGiveKey(), currentTime.getTime()).apply();
	}

	public static void saveTimesWhenSuggestTakePermission(PermissionType permissionType) {
		SharedPreferences sharedPreferences = FakturaApp.getPrefs();
		int timesWhenSuggested = sharedPreferences.getInt(permissionType.getTimesWhenSuggestKey(), 0);
		if (timesWhenSuggested < permissionType.getDegreeOfAnnoyance()) {
			sharedPreferences.edit().putInt(permissionType.getTimesWhenSuggestKey(), timesWhenSuggested + 1).apply();
		} else {
			sharedPreferences.edit().putBoolean(permissionType.getNoMoreSuggestTake(), true).apply();
		}
	}

	public static boolean hasPermission(PermissionType permissionType) {
		return permissionGranted(FakturaApp.getContext(), permissionType.getManifestPermission());
	}

	public static void saveTimesWhenSuggestTakeGeo() {
		SharedPreferences sharedPreferences = FakturaApp.getPrefs();
		int timesWhenSuggested = sharedPreferences.getInt(TIMES_WHEN_SUGGEST_GEO_KEY, 0);
		if (timesWhenSuggested < SMALL_DEGREE_OF_ANNOYANCE) {
			sharedPreferences.edit().putInt(TIMES_WHEN_SUGGEST_GEO_KEY, timesWhenSuggested + 1).apply();
		} else {
			sharedPreferences.edit().putBoolean(NO_MORE_SUGGEST_TAKE_GEO_KEY, true).apply();
		}
	}


	public static boolean isNeedAskTakeGeo() {
		SharedPreferences sharedPreferences = FakturaApp.getPrefs();

		boolean noMoreSuggestTake = sharedPreferences.getBoolean(NO_MORE_SUGGEST_TAKE_GEO_KEY, false);
		boolean alreadyTook = sharedPreferences.getBoolean(ALREADY_TOOK_GEO_KEY, false);
		Calendar calendar = Calendar.getInstance();
		Date currentTime = calendar.getTime();

		long difference = currentTime.getTime() - sharedPreferences.getLong(DATE_WHEN_SUGGEST_GIVE_GEO_KEY, 0);

		boolean appropriateTime = difference > MILLISECONDS_IN_WEEK;

		return !noMoreSuggestTake && !alreadyTook && appropriateTime;
	}

	public static boolean isNeedShowSettings() {
		SharedPreferences sharedPreferences = FakturaApp.getPrefs();
		int timesSuggested = sharedPreferences.getInt(TIMES_WHEN_SUGGEST_GEO_KEY, 0);
		return timesSuggested > SMALL_DEGREE_OF_ANNOYANCE - 1;
	}

	private static void showDeniedText(Fragment fragment, int textId, String permission, int requestCode) {
		FragmentActivity activity = fragment.getActivity();
		View view = fragment.getView();
		if (activity != null && view != null) {
			Snackbar snackbar; // В зависимости от того, показывается ли под пользователю запрос на предоставления прав выбираем кнопку
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				snackbar = Snackbar.make(view, textId, Snackbar.LENGTH_LONG).setAction(R.string.allow, v -> fragment.requestPermissions(new String[]{permission}, requestCode));
			} else {
				snackbar = Snackbar.make(view, textId, Snackbar.LENGTH_LONG).setAction(R.string.settings, v -> ActionUtils.goToPermissionSettings(activity));
			}
			snackbar.show();
		}
	}

	/**
	 * Сохранить информацию о результате диалога с пользователем, в части
	 * выдачи разрешения на запрашиваемое действие
	 */
	private static void writeState(String message, boolean allowed) {
		SharedPreferences.Editor editor = FakturaApp.getPrefs().edit();
		if (allowed)
			editor.remove(message);
		else
			editor.putBoolean(message, false);
		editor.apply();
	}

	public interface HostControl {
		// Возвращает запрашиваемое разрешение
		String getPermission();

		// Возвращает текст
		int getDeniedText();

		// Выполняет основное действие, требующее разрешений
		void action();
	}

	public interface Host extends HostControl {
		Fragment getFragment();
	}

	public interface PageHost extends Host {
		void showDenied();
	}
}
