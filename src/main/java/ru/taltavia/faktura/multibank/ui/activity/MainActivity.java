/*
 * Hosts the app's fragments in a drawer layout and keeps the toolbar's hamburger or back-arrow
 * icon in step with the fragment back stack. Incoming intents from pushes and deep links pass from
 * onNewIntent to doAction. An intent that needs a logged-in session is parked in savedIntent and
 * retried from onBankChanged and onClosePromo. A local broadcast receiver updates the menu's RSS
 * counter and routes OTP messages to an open ConfirmDialog or to a system notification. In lite
 * mode after login, the drawer is locked closed and the toolbar switches to its dark colour.
 */
package ru.taltavia.faktura.multibank.ui.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.RequestManager;
import ru.taltavia.faktura.multibank.api.datadroid.request.ChangePushId;
import ru.taltavia.faktura.multibank.api.datadroid.request.ObjectsLocationUpdate;
import ru.taltavia.faktura.multibank.api.datadroid.request.RssRequest;
import ru.taltavia.faktura.multibank.api.db.LocationDbHelper;
import ru.taltavia.faktura.multibank.api.fcm.FcmRegisterHelper;
import ru.taltavia.faktura.multibank.api.fcm.MyFcmListenerService;
import ru.taltavia.faktura.multibank.api.fcm.message.OtpMessage;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.model.BannerContainer;
import ru.taltavia.faktura.multibank.model.User;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.ui.FragmentHelper;
import ru.taltavia.faktura.multibank.ui.dialog.ConfirmDialog;
import ru.taltavia.faktura.multibank.ui.dialog.IntroDialog;
import ru.taltavia.faktura.multibank.ui.dialog.PickAvatarDialog;
import ru.taltavia.faktura.multibank.ui.dialog.SelectBankDialog;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.ui.fragment.EntryFragment;
import ru.taltavia.faktura.multibank.ui.fragment.MainPageFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PersonalCabinetLoyaltyWebViewFragment;
import ru.taltavia.faktura.multibank.ui.fragment.take_geo_fragment.MoreSecurityFragment;
import ru.taltavia.faktura.multibank.ui.fragment.take_geo_fragment.TakeGeoFragment;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuHelper;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuLayout;
import ru.taltavia.faktura.multibank.ui.view.FakturaToolbar;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.DeepLinkUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * Основная activity приложения, на которой размещаются все фрагменты меню
 */
public class MainActivity extends BaseActivity implements DrawerMenuLayout.Host, View.OnClickListener,
        PickAvatarDialog.IPickResult, IntroDialog.Host {

    /**
     * Intent action strings. NEW_PUSH is handled in onNewIntent, PUSH_FOR_CONFIRM arrives as a
     * local broadcast, and the rest are dispatched in doAction.
     */
    public static final String REGISTER_PUSH = "r_p";
    public static final String PUSH_FOR_CHAT = "p_ch";
    public static final String NEW_PUSH = "n_p";
    public static final String PUSH_FOR_CONFIRM = "p_c_d";
    public static final String DEEP_LINK_PUSH = "deep_link";

    /**
     * intent, сохраняемый до момента, когда его можно будет обработать
     *
     * @see #doAction(Intent)
     */
    public static final String SAVED_INTENT = "s_int";

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives broadcasts for the
     * activity's whole lifetime.
     */
    private UpdateReceiver receiver = new UpdateReceiver();

    private DrawerLayout drawerLayout;
    // список меню
    private DrawerMenuLayout drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Intent that doAction could not handle yet, for example a deep link that arrived before
     * login. It is written to the saved state and restored in onCreate so it survives recreation.
     */
    private Intent savedIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // обработка пуша если приложение было закрыто
        if (savedInstanceState != null) {
            // On recreation only the pending intent is restored. The launch intent is not
            // dispatched a second time.
            savedIntent = savedInstanceState.getParcelable(SAVED_INTENT);
        } else if (getIntent() != null) {
            // A launch intent, such as a tapped push that started the app, goes through the same
            // path as intents delivered to a running activity.
            onNewIntent(getIntent());
        }

        // Фильтры для событий
        IntentFilter filter = ActionUtils.createIntentFilter("com.ftc.faktura.action.rss.loaded", PUSH_FOR_CONFIRM);
        // The filter's two actions match the two cases handled in UpdateReceiver.onReceive.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    public void setContent(Bundle savedInstanceState) {
        super.setContent(savedInstanceState);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);

        // Opening the drawer hides the keyboard. Closing it resets the menu and re-lays out the
        // drawer once if the menu asked for it, then clears that request.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolBar, R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                UiUtils.hideKeyboard(MainActivity.this);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerList.onClose();
                if (drawerList.isNeedRequestParentLayout()) {
                    // перерисовываем контейнер меню после его закрытия
                    drawerLayout.requestLayout();
                    drawerList.setNeedRequestParentLayout(false);
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        toolBar.setNavigationOnClickListener(this);

        // Only a fresh start marks the menu as logged out. On recreation this call is skipped.
        if (savedInstanceState == null) {
            drawerList.unLogged(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
        // The flag is true on a fresh start or when the saved state recorded that the up indicator
        // was not displayed.
        boolean arrow = savedInstanceState == null || !savedInstanceState.getBoolean("showToolbarArrow");
        FakturaToolbar.changeMenuIcon(loggedAndLiteMode(), arrow, drawerToggle, getSupportActionBar());
        if (savedInstanceState != null) {
            // восстанавливаем отступ тулбара под статус-бар, если он сброшен
            toolBar.postDelayed(() -> {
                if (toolBar.getPaddingTop() == 0) {
                    toolBar.setPadding(0, Metrics.getStatusBarHeight(this), 0, 0);
                }
            }, 5);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Context appContext = FakturaApp.getContext();
        // Returning from notification settings, a confirming local notification is sent only if
        // notifications are now enabled and the app context exists.
        if (requestCode == MainPageFragment.NOTIFICATION_PERMISSION_REQUEST_CODE) {
            if ((appContext != null) && (NotificationManagerCompat.from(appContext).areNotificationsEnabled())) {
                FcmRegisterHelper.sendLocalNotification(appContext, R.string.was_switched_to_push);
            }
        } else if (requestCode == TakeGeoFragment.TAKE_GEO_REQUEST_CODE) {
            // Returning from the location request: if fine location is granted, the flag is stored
            // in prefs and MoreSecurityFragment is added over the current page. Otherwise the user
            // is taken back.
            boolean checkAccessFine = PermissionUtils.checkSelfPermission(appContext,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (checkAccessFine) {
                FakturaApp.getPrefs().edit().putBoolean("main_page_fragment_already_took_geo", checkAccessFine)
                        .apply();
                onDrawerItemClick(MoreSecurityFragment.newInstance(), false, 1);
            } else {
                onBackPressed();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected RequestManager requestDataOnLaunch() {
        // Adds requests on top of the base launch requests. The RSS request is queued only when
        // RssRequest.URL is non-empty.
        RequestManager rm = super.requestDataOnLaunch();

        LocationDbHelper.initialize();
        ObjectsLocationUpdate.checkNeedRequest(FakturaApp.getPrefs(), rm);

        FakturaApp.crashlytics.log("DROID-10274, MainActivity: 157 ");
        // запросим для пуша
        rm.execute(new ChangePushId());
        if (!TextUtils.isEmpty(RssRequest.URL)) {
            rm.execute(new RssRequest());
        }

        return rm;
    }

    /**
     * При отправке сообщений
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // Intents without an action are ignored.
        if (TextUtils.isEmpty(action))
            return;
        switch (action) {
            case NEW_PUSH:
                // NEW_PUSH shows the "text" extra in a simple dialog. Every other action goes to
                // doAction.
                SimpleDialogFragment.createBuilder(this).setMessage(intent.getStringExtra("text")).show();
                break;
            default:
                doAction(intent);
                break;
        }
    }

    public void doAction(Intent intent) {
        // A null intent or an empty action returns before savedIntent is touched, so calls such as
        // doAction(savedIntent) with nothing pending change nothing.
        String action = intent != null ? intent.getAction() : null;
        if (TextUtils.isEmpty(action)) {
            return;
        }

        // The intent is kept for later only when pushProcessed ends up false. That happens when
        // the chat helper returns false, or when a link arrives while not logged in. Unknown
        // actions count as processed and are dropped.
        boolean pushProcessed;
        switch (action) {
            case REGISTER_PUSH:
                ActionUtils.goToNotificationFromPush(this);
                pushProcessed = true;
                break;
            case PUSH_FOR_CHAT:
                pushProcessed = ActionUtils.goToChatFromPush(this, drawerList);
                break;
            case Intent.ACTION_VIEW:
                if (Session.logged()) {
                    // ACTION_VIEW takes the link from the intent data. DEEP_LINK_PUSH parses it
                    // from the string extra of the same name. A link that resolves to no fragment
                    // is still treated as processed.
                    Fragment fragment = DeepLinkUtils.getFragmentByLink(intent.getData(), this);
                    if (fragment != null) {
                        innerClick(fragment, null);
                    }
                    pushProcessed = true;
                } else {
                    pushProcessed = false;
                }
                break;
            case DEEP_LINK_PUSH:
                if (Session.logged()) {
                    Fragment fragment = DeepLinkUtils.getFragmentByLink(Uri.parse(intent.getStringExtra(DEEP_LINK_PUSH)),
                            this);
                    if (fragment != null) {
                        innerClick(fragment, null);
                    }
                    pushProcessed = true;
                } else {
                    pushProcessed = false;
                }
                break;
            default:
                pushProcessed = true;
        }
        // Example: a deep link arriving while logged out is stored here. After login, onClosePromo
        // calls doAction(savedIntent), which opens the fragment and sets savedIntent back to null.
        savedIntent = pushProcessed ? null : intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to consume the home item.
        if (drawerToggle.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * nav icon clicked
     */
    @Override
    public void onClick(View v) {
        // With the drawer indicator on, the nav button opens the drawer. Otherwise it acts as back
        // and restores the white arrow as the up indicator.
        if (drawerToggle.isDrawerIndicatorEnabled())
            drawerLayout.openDrawer(GravityCompat.START);
        else {
            setArrowToHomeIcon();
            // A loyalty web view on top of the stack is popped directly and the bonus title is
            // set, instead of going through onBackPressed.
            if (FragmentHelper.getLastInBackStack(this) instanceof PersonalCabinetLoyaltyWebViewFragment) {
                getSupportFragmentManager().popBackStack();
                setTitle(R.string.bonus_title);
            } else {
                onBackPressed();
            }
        }
    }

    @Override
    public void onBankChanged() {
        // Lite mode uses the base behaviour. Otherwise the menu is refreshed and the main page
        // replaces everything at position 0. In both cases any pending intent is retried
        // afterwards.
        if (FakturaApp.isLiteMode()) {
            super.onBankChanged();
        } else {
            drawerList.onBankChanged();
            onDrawerItemClick(new MainPageFragment(), true, 0);
        }
        doAction(savedIntent);
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes the back press and is closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    protected void returnToPrevious(final FragmentManager fm) {
        super.returnToPrevious(fm);
        // Runs after the base class has returned to the previous fragment. An empty stack makes
        // the menu reselect its previous item.
        boolean empty = fm.getBackStackEntryCount() == 0;
        if (empty) {
            drawerList.selectPreviousView();
        }
        // The hamburger returns when the stack is empty, or when exactly one entry is left and the
        // selected menu position is not DEFAULT_PAGE_ORDER. Example: selected position differs
        // from the default page and count == 1 gives the hamburger.
        boolean b = drawerList.getCurrentSelectedPos() != DrawerMenuHelper.DEFAULT_PAGE_ORDER
                && fm.getBackStackEntryCount() == 1;
        if (empty || b)
            showHamburgerIcon();
    }

    @Override
    public void addToBackStack(String name, Fragment prev, Fragment f, boolean animate) {
        super.addToBackStack(name, prev, f, animate);
        // Every fragment pushed through this path switches the toolbar to the back arrow.
        showArrowIcon();
    }

    @Override
    public void onDrawerItemClick(Fragment fragment, boolean replace, int pos) {
        // после сохранения состояния транзакцию выполнить нельзя, откладываем переход
        final FragmentManager fm = getSupportFragmentManager();
        // A commit after onSaveInstanceState throws IllegalStateException, so the navigation is
        // handed to FragmentHelper to run later.
        if (fm.isStateSaved()) {
            FragmentHelper.wrapOnDrawerItemClick(fragment, replace, pos);
            return;
        }

        final String tag = FragmentHelper.getTag(fragment);
        // Replace clears all fragments except the main one and swaps in the new one without a
        // back-stack entry. Otherwise the new fragment is added over the fragment returned by
        // removeAllExceptMain, which is hidden, and recorded in the back stack so back returns to
        // it.
        if (replace) {
            FragmentHelper.removeAllExceptMain(getSupportFragmentManager());
            fm.beginTransaction()
                    .replace(R.id.content_frame, fragment, tag)
                    .commit();
        } else {
            Fragment lastFragment = FragmentHelper.removeAllExceptMain(getSupportFragmentManager());

            final FragmentTransaction tran = fm.beginTransaction();
            tran.add(R.id.content_frame, fragment, tag);
            if (lastFragment != null) {
                tran.hide(lastFragment);
            }
            tran.addToBackStack(null).commit();
        }
        // After either branch, the fragment's toolbar behaviour is applied, the drawer is closed
        // and the hamburger icon is shown.
        checkFragmentBehaviour(fragment);
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        showHamburgerIcon();
    }

    @Override
    public void onImageResult() {
        drawerList.updateAvatar();
    }

    @Override
    public void loggedAndShowFirstPage() {
        BannerContainer.checkPromoVisible("admitad_promo_visible");
        SharedPreferences prefs = FakturaApp.getPrefs();
        // The intro flag defaults to true, so on the first login the IntroDialog is shown with
        // that key. When the flag is false, onClosePromo opens the first page directly.
        if (prefs.getBoolean("shfrst_introk", true)) {
            // при первом входе показываем IntroDialog
            innerClick(IntroDialog.newIntroScreens("shfrst_introk", true), null);
        } else {
            onClosePromo();
        }
        drawerList.logged();
        changeUiForMode();
    }

    /**
     * Открывает первую страницу после входа
     */
    @Override
    public void onClosePromo() {
        // переключаем на 1 фрагмент
        onDrawerItemClick(drawerList.getFirstPageAfterLogin(), true, 0);
        // открываем selectbank, если он не показан - обрабатываем savedIntent
        if (!SelectBankDialog.firstLaunch(this, true))
            doAction(savedIntent);
    }

    @Override
    public void onLogout(boolean force, boolean silent) {
        // The menu is reset with the same force flag, and toolbar colour and drawer lock are
        // recomputed for the logged-out state.
        super.onLogout(force, silent);
        drawerList.unLogged(force);
        changeUiForMode();
    }

    @Override
    public void setUser(User user) {
        // EntryFragment.getUserId() must be non-null here because equals is called on it. When the
        // id differs from the new user's, the cached avatar is deleted and the menu picture
        // refreshed before the id is stored.
        EntryFragment.setUserFirstName(user.getFirstName());
        // если текущая фотка не того пользователя
        if (!EntryFragment.getUserId().equals(user.getUserId())) {
            PickAvatarDialog.deleteAvatar(this);
            drawerList.updateAvatar();
            EntryFragment.setUserId(user.getUserId());
        }
        drawerList.setUserName(user.getName());
        Session.getInstance().setMW(user.isMW());
    }

    /**
     * show main menu button
     */
    public void showHamburgerIcon() {
        ActionBar actionBar = getSupportActionBar();
        // Animates to the hamburger only while the up indicator is on, so repeated calls do
        // nothing. showArrowIcon is the inverse check.
        if (actionBar != null && (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
            FakturaToolbar.animateMenuIcon(loggedAndLiteMode(), true, drawerToggle,
                    actionBar);
        }
    }

    public void showArrowIcon() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0) {
            FakturaToolbar.animateMenuIcon(loggedAndLiteMode(), false, drawerToggle,
                    actionBar);
        }
    }

    public DrawerMenuLayout getDrawerList() {
        return drawerList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle needs the new configuration to resize its indicator.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Handles the two actions registered in onCreate: the RSS counter update and OTP pushes.
     */
    protected class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action))
                return;
            switch (action) {
                case "com.ftc.faktura.action.rss.loaded":
                    // A missing count extra sets the counter to 0.
                    drawerList.setRssCount(intent.getIntExtra("com.ftc.faktura.extra.rss.count", 0));
                    break;
                case PUSH_FOR_CONFIRM:
                    // The OTP goes to the fragment tagged "c" if it is a ConfirmDialog. If there
                    // is no such dialog, or addOtp returns false, a system notification is posted
                    // instead.
                    OtpMessage whole_message = intent.getParcelableExtra("whole_message");

                    // производим добавление otp сообщения в confirmdialog, если он открыт, то есть при вызове
                    // addOtp должен вернуться true
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("c");
                    boolean added = false;
                    if (fragment instanceof ConfirmDialog) {
                        ConfirmDialog dialog = ((ConfirmDialog) fragment);
                        boolean isAdded = dialog.addOtp(whole_message);
                        added = isAdded;
                    }
                    if (!added) {
                        MyFcmListenerService.sendNotification(MainActivity.this.getApplicationContext(),
                                whole_message);
                    }
            }
        }
    }

    public boolean loggedAndLiteMode() {
        // Null-safe, so it can be called before setContent has assigned drawerList.
        return drawerList != null && drawerList.isLogged() && FakturaApp.isLiteMode();
    }

    public void changeUiForMode() {
        boolean liteMode = loggedAndLiteMode();
        // The toolbar colour changes only when logged in: dark in lite mode, normal otherwise.
        // Lite mode also locks the drawer closed and inverts form validation styling.
        if (drawerList.isLogged()) {
            toolBar.setBackgroundColor(ContextCompat.getColor(this, liteMode ? R.color.toolbar_bg_dark :
                    R.color.toolbar_bg));
        }
        drawerLayout.setDrawerLockMode(liteMode ?
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
        showHamburgerIcon();
        ValidateControl.setInverse(liteMode);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // сохраняем, показана ли стрелка в тулбаре
        ActionBar bar = getSupportActionBar();
        // Records whether the up indicator is shown. onPostCreate reads this flag, and onCreate
        // reads the pending intent saved next.
        outState.putBoolean("showToolbarArrow",
                bar != null && (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        outState.putParcelable(SAVED_INTENT, savedIntent);
    }

    private void setArrowToHomeIcon() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // Sets the drawable used when the up indicator is shown.
            bar.setHomeAsUpIndicator(R.drawable.ic_white_arrow_back);
        }
    }
}
