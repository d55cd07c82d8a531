/*
 * Hosts the app's screens as fragments stacked in one content frame and drives navigation, login,
 * logout and back handling for every subclass. On create it starts payment integrations and launch
 * requests, then builds the toolbar layout; on recreation it restores a pending pop count, the
 * top-margin flag and analytics state from the saved bundle. Forward navigation adds the next
 * fragment and hides the current one, while back navigation pops the stack and re-shows the new
 * top fragment. Pops requested while the app is in the background are counted and replayed in
 * onResumeFragments. Subclasses supply the first page after login and how the user is stored.
 */
package ru.taltavia.faktura.multibank.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.security.ProviderInstaller;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.RequestManager;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetCacheSettingsRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetPFMCategoriesRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetRegionsAndCategories;
import ru.taltavia.faktura.multibank.api.tapandpay.AndroidPayApi;
import ru.taltavia.faktura.multibank.api.tapandpay.SamsungPayApi;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.OffersHelper;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.model.LoginResponse;
import ru.taltavia.faktura.multibank.model.User;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.multibank.ui.FragmentHelper;
import ru.taltavia.faktura.multibank.ui.TitleInterface;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.ui.fragment.AnimatedFragment;
import ru.taltavia.faktura.multibank.ui.fragment.C2cFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PersonalCabinetLoyaltyWebViewFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PinCodeFragment;
import ru.taltavia.faktura.multibank.ui.fragment.SelfEmployedWebViewFragment;
import ru.taltavia.faktura.multibank.ui.fragment.card_webview.CardWebViewModel;
import ru.taltavia.faktura.multibank.ui.view.FakturaToolbar;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.LanguageUtils;
import ru.taltavia.faktura.multibank.util.LogProviderInstallListener;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.analytics.AnalyticsScreen;

/**
 * Абстрактная Активити, сохраняющая список банков и уведомляющая все Фрагменты о его изменении.
 */
public abstract class BaseActivity extends AppCompatActivity implements BanksHelper.Changed {

    /**
     * Assigned in setContent from the inflated layout, so it is null until setContent has run.
     */
    protected FakturaToolbar toolBar;

    /**
     * Restored from the bundle when recreated, otherwise taken from FakturaApp.hasFullscreenBg in
     * setContent; saved again in onSaveInstanceState.
     */
    private boolean hasTopMargin;

    private static final String POP_FRAGMENTS_COUNT = "popFrsC";
    /**
     * Number of back pops deferred because the app was not in the foreground; returnToPrevious
     * increments it, onResumeFragments drains it to zero, and onLogout discards it.
     */
    private int popFragmentsCount;

    private static final String HAS_TOP_MARGIN = "hasTopMargin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Устанавливает актуальный security provider из Play Services
        ProviderInstaller.installIfNeededAsync(this, new LogProviderInstallListener());

        // SamsungPayApi also receives the bundle, so it can restore what SamsungPayApi.saveState
        // wrote in onSaveInstanceState.
        AndroidPayApi.init(this);
        SamsungPayApi.init(this, savedInstanceState);

        // Launch data is requested only on a fresh start; after recreation the saved counter and
        // analytics state are read back instead.
        if (savedInstanceState == null) {
            BanksHelper.getInstance();
            FakturaApp.crashlytics.log("DROID-10274, BaseAcivity: 79 ");
            requestDataOnLaunch();
        } else {
            savedInstanceState.getParcelable("savedBankInfos");
            Analytics.restoreState(savedInstanceState);
            popFragmentsCount = (savedInstanceState.getInt(POP_FRAGMENTS_COUNT));
        }
        getWindow().setBackgroundDrawableResource(R.drawable.page_bg);
        // setContent reads the same bundle to decide whether to restore hasTopMargin or recompute
        // it.
        setContent(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup in this activity goes through the context returned by
        // LanguageUtils.updateBaseContextLocale.
        super.attachBaseContext(LanguageUtils.updateBaseContextLocale(newBase));

    }

    public void setContent(Bundle savedInstanceState) {

        if (savedInstanceState == null) {
            hasTopMargin = FakturaApp.hasFullscreenBg();
        } else {
            hasTopMargin = savedInstanceState.getBoolean(HAS_TOP_MARGIN);
        }

        setContentView(R.layout.activity_main);

        toolBar = (FakturaToolbar) findViewById(R.id.my_awesome_toolbar);
        // View.requestApplyInsets exists only from API 20, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            toolBar.requestApplyInsets();
        }
        setSupportActionBar(toolBar);

    }

    public FakturaToolbar getToolbar() {
        return toolBar;
    }

    @Override
    protected void onPostCreate(@Nullable
                                        Bundle savedInstanceState) {
        // После пересоздания тулбара настраиваем его под последний фрагмент в стеке
        super.onPostCreate(savedInstanceState);

        // The toolbar was just rebuilt by setContent, so its padding and title are reapplied from
        // whichever fragment is on top of the restored stack.
        @Nullable Fragment fragment = FragmentHelper.getLastInBackStack(getSupportFragmentManager());
        if (fragment != null) {
            UiUtils.checkToolbarPadding(this, fragment);

            if (fragment instanceof TitleInterface) {
                TitleInterface titleInterface = (TitleInterface) fragment;
                titleInterface.setTitle();
            }
        }
    }


    /**
     * Запрашивает данные, необходимые во всем приложении. Их запрос будет стартован сразу при
     * старте приложения, даже если на текущем экране они не требуются. К таким данным относятся:
     * кэш настройки
     *
     * @return запущенный в этом методе RequestManager, чтоб можно было добавить лиснеры
     */
    protected RequestManager requestDataOnLaunch() {
        // Subclasses can override this, call super and add listeners to the returned manager.
        RequestManager requestManager = RequestManager.from();
        requestManager.execute(new GetCacheSettingsRequest());
        return requestManager;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Two cases trigger a logout: an expired session shows the expiry toast (isError is
        // false), while a never-logged-in user on a fragment that needs a session is logged out
        // silently (isError is true).
        boolean expired = Session.expired();
        if (expired
                || !Session.logged() && Session.containsFragmentRequiredSession(this)) {
            onLogout(true, !expired);
        }
    }

    @Override
    public void onBankChanged() {
        FragmentManager fm = getSupportFragmentManager();
        // Fans the bank change out to each fragment currently in the manager that implements
        // BanksHelper.Changed.
        for (Fragment fr : fm.getFragments()) {
            if (fr instanceof BanksHelper.Changed) {
                ((BanksHelper.Changed) fr).onBankChanged();
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // на случай, когда прошел запрос в фоне

        FragmentManager fm = getSupportFragmentManager();
        // Reattaches request listeners so results that finished while the fragments were paused
        // reach them.
        FragmentHelper.attachFragmentRequestListeners(fm);

        // Replays pops deferred by returnToPrevious; for example, two back presses in the
        // background leave the count at 2, and both pops run here once fragments resume.
        while (popFragmentsCount > 0) {
            popFragmentsCount--;
            returnToPrevious(fm);
        }
    }

    /**
     * Стандартные манипуляции по входу в аккаунт
     *
     * @param loginResponse информация о пользователе и банках, полученная в ответ на вход
     * @param nextFragment  фрагмент, на который переходит пользователь после входа
     */
    public void onLogin(LoginResponse loginResponse, @Nullable Fragment nextFragment) {
        // A null response or one with an empty bank list stops the login with a dialog, before any
        // cache or stored bank data is changed.
        if (loginResponse == null || loginResponse.getBankInfos().isEmpty()) {
            SimpleDialogFragment.createBuilder(this)
                    .setMessage(R.string.no_banks)
                    .show();
            return;
        }
        RequestManager lm = RequestManager.from();
        // The request cache is cleared before new banks and user are stored, so no cached response
        // from the previous account is served afterwards.
        lm.clearCache();

        //save bank infos
        BanksHelper.setBankInfos(loginResponse.getBankInfos());

        //save user info
        setUser(loginResponse.getUser());

        GetRegionsAndCategories.checkNeedRequest(lm);
        GetPFMCategoriesRequest.checkNeedRequest(lm);

        OffersHelper.clearCache();

        // With no target fragment the subclass chooses the first page; otherwise the target is
        // pushed on top of the current stack.
        if (nextFragment == null) {
            loggedAndShowFirstPage();
        } else {
            innerClick(nextFragment, null);
        }
    }

    /**
     * Производит стандартные действия при выходе из аккаунта и предупреждает его об этом.
     */
    public void onLogout(boolean needLogin, boolean isError) {
        closeOptionsMenu();
        // Pending background pops are dropped so they are not replayed after the session reset.
        popFragmentsCount = 0;
        Session.resetSession();
        // Despite the name, isError true means a silent logout; only false shows the expiry toast.
        if (isError) {
            return;
        }
        Toast.makeText(this, R.string.session_expired, Toast.LENGTH_LONG).show();
    }

    protected void checkFragmentBehaviour(Fragment fragment) {
        // Run for each fragment that becomes visible, both after a forward push and after a back
        // pop.
        UiUtils.checkToolbarPadding(this, fragment);

        Session.checkSession(this, fragment);

        // Отправление аналитики при переходе на новый фрагмент
        if (fragment instanceof AnalyticsScreen) {
            ((AnalyticsScreen) fragment).onScreenView();
        }
    }

    /**
     * стандартный функционал действий при переходе на следующий фрагмент в списке
     *
     * @param nextFragment     фрагмент, открытие которого стартует сейчас
     * @param dismissingFragment фрагмент, который скрывается; если null, берется последний в стеке
     */
    public void innerClick(Fragment nextFragment, @Nullable Fragment dismissingFragment) {
        if (dismissingFragment == null) {
            // With no explicit fragment to hide, the current top of the back stack is hidden.
            dismissingFragment = FragmentHelper.getLastInBackStack(getSupportFragmentManager());
        }
        addToBackStack(nextFragment, dismissingFragment);
    }

    /**
     * стандартный функционал добавления фрагмента в список
     *
     * @param nextFragment     фрагмент, открытие которого стартует сейчас
     * @param dismissingFragment фрагмент, который скрывается
     */
    public void addToBackStack(Fragment nextFragment, @Nullable Fragment dismissingFragment) {
        FragmentManager mgr = getSupportFragmentManager();
        String tag = FragmentHelper.getTag(nextFragment);
        Fragment fragmentWithSameClass = mgr.findFragmentByTag(tag);

        // A fragment whose tag is already present is added only if more than 300 ms passed since
        // the last navigation; for example, a second open of the same screen 200 ms after the
        // previous push is dropped, while at 400 ms it is added again.
        if (fragmentWithSameClass == null
                || SystemClock.elapsedRealtime() - lastNavigationTime > 300L
                ) {
            addToBackStack(tag, nextFragment, dismissingFragment, true);
        }
    }

    /**
     * Elapsed-realtime timestamp of the last push, written at the end of the four-argument
     * addToBackStack; it starts at 0.
     */
    private long lastNavigationTime;

    public void addToBackStack(String nextFragmentTag, Fragment nextFragment,
                               @Nullable Fragment dismissingFragment, boolean checkBehaviour) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Fragments are added, not replaced, so the hidden ones stay in the manager and keep their
        // views while covered.
        transaction.add(R.id.content_frame, nextFragment, nextFragmentTag);
        if (dismissingFragment != null) {
            transaction.hide(dismissingFragment);
        }
        // The entry is recorded with a null name; commitAllowingStateLoss lets the push go through
        // even after state was saved, at the cost of it being lost if the activity is then
        // recreated.
        transaction.addToBackStack(null).commitAllowingStateLoss();
        if (checkBehaviour) {
            // commit only schedules the transaction, so this check runs before the fragment has
            // actually been added.
            checkFragmentBehaviour(nextFragment);
        }
        lastNavigationTime = SystemClock.elapsedRealtime();
    }

    /**
     * Метод для добавления диалога в менеджер фрагментов.
     * <li/>Заменяет
     * <blockquote><pre>
     * mSaveMyLifeFragment.show(getSupportFragmentManager(), "save_my_life");
     * </pre></blockquote>
     *
     * @param dialog фрагмент, который нужно отобразить, как диалог
     */
    public void showDialog(DialogFragment dialog) {
        String tag = FragmentHelper.getTag(dialog);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A dialog whose tag is already in the manager is not added a second time.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            fragmentManager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        }
    }

    /**
     * заменяет последнюю транзакцию фрагментом
     *
     * @param replaceWithFragment фрагмент, на который заменяется последний
     */
    public void replaceLastFragment(Fragment replaceWithFragment) {
        // The immediate pop is synchronous, so innerClick then sees the previous fragment as the
        // top and hides it under the replacement.
        getSupportFragmentManager().popBackStackImmediate();
        innerClick(replaceWithFragment, null);
    }

    public void replaceLoginFragmentInStackToPin() {
        FragmentManager mgr = getSupportFragmentManager();
        Fragment replaced = new PinCodeFragment();
        String tag = FragmentHelper.getTag(replaced);
        // replace clears the content frame without creating a back stack entry, and plain commit
        // throws if called after onSaveInstanceState.
        mgr.beginTransaction().replace(R.id.content_frame, replaced, tag).commit();
    }

    @Override
    public void onBackPressed() {
        UiUtils.hideKeyboard(this);

        FragmentManager mgr = getSupportFragmentManager();
        Fragment lastFragment = FragmentHelper.getLastInBackStack(mgr);

        // Checks run in order and the first match wins: a fragment's own back handling, then
        // card-screen cleanup, animated close, the two web views, and finally a normal pop.
        if (lastFragment instanceof BackInterface
                && ((BackInterface) lastFragment).customBackBehaviour()
                ) {
            return;
        }

        // This step does not return, so after the view model is notified the C2c screen falls
        // through to the checks below.
        if (lastFragment instanceof C2cFragment) {
            //сообщаем вьюмодели что пользователь покидает экран добавления карты
            CardWebViewModel viewModel = ViewModelProviders.of(this).get(CardWebViewModel.class);
            viewModel.sendDeletingCardRequest((C2cFragment) lastFragment, false);
        }

        if (lastFragment instanceof AnimatedFragment) {
            AnimatedFragment animatedFragment = (AnimatedFragment) lastFragment;
            long animationTime = animatedFragment.getAnimTime();
            // For a positive animation time the pop is delayed by that many milliseconds so the
            // close animation can finish; zero or less pops at once.
            if (animationTime > 0) {
                animatedFragment.onClose();

                new Handler().postDelayed(() -> returnToPrevious(mgr), animationTime);
                return;
            }
        }

        if (lastFragment instanceof SelfEmployedWebViewFragment) {
            SelfEmployedWebViewFragment fragment = (SelfEmployedWebViewFragment) lastFragment;
            fragment.onBackPressed();
            return;
        }

        if (lastFragment instanceof PersonalCabinetLoyaltyWebViewFragment) {
            PersonalCabinetLoyaltyWebViewFragment fragment = (PersonalCabinetLoyaltyWebViewFragment) lastFragment;
            fragment.onBackPressed();
            return;
        }

        returnToPrevious(mgr);
    }

    protected void returnToPrevious(FragmentManager mgr) {

        // While in the background the pop is only counted; onResumeFragments performs it later.
        if (FakturaApp.isApplicationInForeground()) {
            // The default back action pops the top back stack entry, or finishes the activity when
            // the stack is empty.
            super.onBackPressed();

            Fragment fragment = FragmentHelper.getLastInBackStack(mgr);
            if (fragment != null && fragment.getActivity() != null) {
                // Only TitleInterface fragments are explicitly shown again after being hidden by a
                // push; the menu is invalidated so it is rebuilt for the new top.
                if (fragment instanceof TitleInterface) {

                    supportInvalidateOptionsMenu();
                    ((TitleInterface) fragment).setTitle();

                    mgr.beginTransaction().show(fragment).commit();
                }

                checkFragmentBehaviour(fragment);
            }
        } else {
            popFragmentsCount++;
        }
    }

    public void setHasTopMargin(boolean hasTopMargin) {
        this.hasTopMargin = hasTopMargin;
    }

    public boolean hasTopMargin() {
        return hasTopMargin;
    }


    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putBoolean(HAS_TOP_MARGIN, hasTopMargin);
        outstate.putInt(POP_FRAGMENTS_COUNT, popFragmentsCount);

        // Written under a key that onCreate reads, but the value is not assigned anywhere there.
        outstate.putParcelable("savedBankInfos", BanksHelper.getInstance());

        Analytics.saveState(outstate);
        SamsungPayApi.saveState(outstate);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AndroidPayApi gets the result first; the superclass, and through it the fragments, sees
        // it only when that call returns false.
        if (!AndroidPayApi.onActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called by onLogin when no target fragment was given.
     */
    public abstract void loggedAndShowFirstPage();

    /**
     * Called by onLogin with the user from the login response, after the bank list has been
     * stored.
     */
    public abstract void setUser(User user);
}
