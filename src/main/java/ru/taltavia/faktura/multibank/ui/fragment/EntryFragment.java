/*
 * Base for the screens shown before login. It keeps the user id and first name in the app-wide
 * SharedPreferences from FakturaApp, and static accessors let other code read and write them
 * without an instance. onCreate builds a progress-dialog view state and caches the prefs, and
 * later calls reach both through getViewState and getUserFirstName. For PermissionUtils it names
 * READ_PHONE_STATE as the permission and gives the text resource id to use with it.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.FullScreen;
import ru.taltavia.faktura.multibank.ui.view.ProgressDialogViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.network.AbstractSession;

public abstract class EntryFragment extends BeforeLoginDataDroidFragment implements FullScreen, PermissionUtils.Host, AbstractSession.ResetHost {
    /**
     * Preference keys used with FakturaApp.getPrefs(). The static setters and getters write and
     * read through them.
     */
    public static final String USER_ID_KEY = "unfidrsik";
    public static final String USER_FIRST_NAME_KEY = "unfrsik";
    public static final String HAS_PIN_CODE = "has_user_pin_code?";

    protected ProgressDialogViewState viewState;
    protected SharedPreferences prefs;
    protected boolean fullScreenBg;

    public static void setUserId(String userId) {
        // apply() saves to disk in the background. The in-memory prefs change at once, so
        // getUserId sees the new value straight away.
        FakturaApp.getPrefs().edit().putString(USER_ID_KEY, userId).apply();
    }

    public static String getUserId() {
        // Returns an empty string, not null, when no id has been stored.
        return FakturaApp.getPrefs().getString(USER_ID_KEY, "");
    }

    public static void setUserFirstName(String name) {
        FakturaApp.getPrefs().edit().putString(USER_FIRST_NAME_KEY, name).apply();
    }

    /**
     * Reads through the prefs field, so it works only after onCreate has run. Returns null when no
     * name is stored.
     */
    protected String getUserFirstName() {
        return prefs.getString(USER_FIRST_NAME_KEY, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewState = new ProgressDialogViewState(getActivity());
        prefs = FakturaApp.getPrefs();

        // Cached once when the fragment is created. isFullScreen asks FakturaApp again on every
        // call.
        fullScreenBg = FakturaApp.hasFullscreenBg();
    }

    @Override
    public boolean availableWithoutSession() {
        // Delegates to needReset() from AbstractSession.ResetHost.
        return needReset();
    }

    @Override
    public boolean isFullScreen() {
        return FakturaApp.hasFullscreenBg();
    }

    @Override
    public void setTitle() {
        showAppNameInToolbar();
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public int getDeniedText() {
        return R.string.perm_enter;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public String getPermission() {
        return Manifest.permission.READ_PHONE_STATE;
    }
}
