/*
 * Base for the app's screen fragments. It logs each screen to analytics on creation, sets the
 * toolbar title once the view exists, and rebuilds the options menu so it holds at most a chat
 * item. Navigation, dialogs and back presses are forwarded to the hosting BaseActivity, and most
 * of these helpers skip the call while getActivity() returns null. A fragment nested inside
 * another fragment leaves the options menu and the origin of inner navigation to its top-level
 * parent.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.ui.TitleInterface;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuLayout;
import ru.taltavia.faktura.multibank.ui.view.FakturaToolbar;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.analytics.AnalyticsScreen;
import ru.taltavia.faktura.utils.FakturaLog;

public abstract class BaseFragment extends Fragment
        implements TitleInterface, AnalyticsScreen {
    /**
     * Argument flag that makes oneProductBackBehaviour step back once; it is read from and cleared
     * in the fragment's arguments bundle.
     */
    protected static final String ONE_PRODUCT_KEY = "opk_one_prod";
    /**
     * Set true the first time any child fragment is attached and never reset here, so it reports
     * whether a child has ever been attached.
     */
    private boolean hasChildFragmentManager;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logScreen(getClass().getSimpleName());
        // Only top-level fragments contribute menu items, so nested children never add a second
        // chat item.
        setHasOptionsMenu(getParentFragment() == null);
    }

    @Override
    public void onScreenView() {
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        FakturaLog.i("FakturaFragment", toString());
        super.onViewCreated(view, savedInstanceState);
        if (showTitleOnViewCreated())
            setTitle();
    }

    @Override
    public void setTitle() {
    }

    /**
     * Subclasses return false to skip the automatic setTitle call in onViewCreated and set the
     * title themselves later.
     */
    protected boolean showTitleOnViewCreated() {
        return true;
    }

    @Override
    public void onAttachFragment(final Fragment childFragment) {
        super.onAttachFragment(childFragment);
        hasChildFragmentManager = true;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the activity or other fragments, leaving the chat
        // item from addChatMenu as the only possible entry.
        menu.clear();
        addChatMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.chat_btn:
                // Assumes the host is a BaseActivity; any other host makes this cast throw
                // ClassCastException.
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null)
                    activity.innerClick(new ChatFragment(), null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hidden fragments leave the toolbar alone, so a fragment kept under a visible one cannot
     * overwrite that screen's title.
     */
    protected void setTitle(final int titleRes) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null || isHidden())
            return;
        activity.getToolbar().setTitle(activity.getString(titleRes));
    }

    protected void setTitle(final String title) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null || isHidden())
            return;
        activity.getToolbar().setTitle(title);
    }

    protected void setTitles(final CharSequence title, final CharSequence subtitle) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null || isHidden())
            return;
        activity.getToolbar().setTitles(title, subtitle);
    }

    public void showAppNameInToolbar() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            FakturaToolbar toolbar = activity.getToolbar();
            if (toolbar == null)
                return;
            // The logo comes from the drawer only when hosted by MainActivity; for any other host
            // the toolbar receives null.
            DrawerMenuLayout drawerList = activity instanceof MainActivity ? ((MainActivity) activity).getDrawerList() : null;
            toolbar.setAppName(drawerList == null
                    ? null : drawerList.getLogo());
        }
    }

    /**
     * When this fragment is nested, its parent is passed to the activity as the origin, so inner
     * navigation is always anchored on a top-level fragment.
     */
    public void innerClick(final Fragment innerFragment) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null)
            activity.innerClick(innerFragment, getParentFragment() == null ? this : getParentFragment());
    }

    public void addToBackStack(final Fragment detailPage, final Fragment targetFragment) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null)
            activity.addToBackStack(detailPage, targetFragment);
    }

    public void showDialog(final DialogFragment dialogFragment) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null)
            activity.showDialog(dialogFragment);
    }

    public void replaceLastFragment(final Fragment fragment) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null)
            activity.replaceLastFragment(fragment);
    }

    protected int getToolbarHeight() {
        BaseActivity activity = (BaseActivity) getActivity();
        // Returns 0 while detached, so callers get no offset instead of an error.
        return activity == null ? 0
                : UiUtils.getWindowTopMargin(activity);
    }

    protected DrawerMenuLayout getDrawerMenu() {
        FragmentActivity activity = getActivity();
        return (activity instanceof MainActivity) ? ((MainActivity) activity).getDrawerList() : null;
    }

    public void onBackPressed() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null)
            activity.onBackPressed();
    }

    protected void invalidateOptionsMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null)
            activity.invalidateOptionsMenu();
    }

    protected List<Fragment> getActivityFragments() {
        FragmentActivity activity = getActivity();
        // Null when detached; callers must check before iterating the returned list.
        FragmentManager fragmentManager = activity == null ? null : activity.getSupportFragmentManager();
        return fragmentManager != null ? fragmentManager.getFragments() : null;
    }

    public boolean hasChildFragmentManager() {
        return hasChildFragmentManager;
    }

    public String getNavigationTag() {
        return getClass().getSimpleName();
    }

    protected void addChatMenu(final Menu menu, final MenuInflater inflater) {
        // The chat item appears only when all four hold: an isAbsolut build, selected bank
        // settings exist with chat enabled, a drawer is present (MainActivity host) and the drawer
        // reports a logged-in user.
        if (FakturaApp.isAbsolut()) {
            BankSettings settings = BanksHelper.getSelectedBankSettings();
            DrawerMenuLayout drawerMenu = getDrawerMenu();
            if (settings != null && settings.isChatEnabled()
                    && drawerMenu != null && drawerMenu.isLogged())
                inflater.inflate(R.menu.menu_chat, menu);
        }
    }

    /**
     * Returns false in every case, so callers never treat the back press as consumed here.
     */
    protected boolean oneProductBackBehaviour() {
        Bundle bundle = getArguments();
        if (bundle != null && bundle.getBoolean(ONE_PRODUCT_KEY)) {
            // Clearing the flag before going back means a second call with the same arguments does
            // not trigger another back step.
            bundle.putBoolean(ONE_PRODUCT_KEY, false);
            getActivity().onBackPressed();
        }
        return false;
    }
}
