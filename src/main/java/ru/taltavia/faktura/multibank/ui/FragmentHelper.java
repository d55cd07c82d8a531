/*
 * Static utilities over the support FragmentManager. They give tags for fragments, look up the
 * fragment in the content frame, and scan the added fragments for specific kinds: main page,
 * finances, card details, pay provisioning hosts and open dialogs. removeAllExceptMain dismisses
 * dialogs and pops the whole back stack. attachFragmentRequestListeners walks fragments
 * recursively into their child managers. wrapOnDrawerItemClick reposts a drawer click to the
 * current MainActivity with a bounded attempt number, and each scan returns the first matching
 * added fragment in the manager's list order, or null.
 */
package ru.taltavia.faktura.multibank.ui;

import android.os.Handler;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.tapandpay.AndroidPayApi;
import ru.taltavia.faktura.multibank.api.tapandpay.SamsungPayApi;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.dialog.ConfirmDialog;
import ru.taltavia.faktura.multibank.ui.fragment.AbstractFinancesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.BaseFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CardDetailFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.multibank.ui.fragment.MainPageFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class FragmentHelper {

    public static final String POPUP_TAG = "up";
    public static final String PROGRESS_TAG = "up_prs";
    public static final String CONFIRM_TAG = "c";

    /**
     * BaseFragment subclasses supply their own navigation tag; other fragments use the simple
     * class name, which is the same value getTag(Class) gives for that class.
     */
    public static String getTag(final Fragment fragment) {
        return fragment instanceof BaseFragment ?
                ((BaseFragment) fragment).getNavigationTag() : fragment.getClass().getSimpleName();
    }

    public static String getTag(final Class aClass) {
        return aClass.getSimpleName();
    }

    /**
     * The "last" fragment is whatever currently occupies R.id.content_frame; no back stack entry
     * is read.
     */
    public static Fragment getLastInBackStack(FragmentManager fm) {
        return fm.findFragmentById(R.id.content_frame);
    }

    public static Fragment getLastInBackStack(FragmentActivity activity) {
        FragmentManager fragmentManager = activity ==null ? null : activity.getSupportFragmentManager();
        return fragmentManager==null ? null : getLastInBackStack(fragmentManager);
    }

    public static Fragment removeAllExceptMain(final FragmentManager fm) {
        try {
            // Only dialogs that are currently added are dismissed, and this happens before the
            // back stack is popped.
            for (Fragment f : fm.getFragments()) {
                if (f instanceof DialogFragment && f.isAdded()) {
                    ((DialogFragment) f).dismiss();
                }
            }
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once; the fragment
            // then left in the content frame is returned.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            return getLastInBackStack(fm);

        }catch (NullPointerException exp){
            // The NullPointerException is recorded together with the manager's fragment list and
            // the session expiry state, then rethrown so the caller still fails.
            FakturaApp.crashlytics.recordException(exp);
            FakturaApp.crashlytics.recordException(new RuntimeException("FragmentManager " + (fm == null ? "null" : "fragments " + fm.getFragments().toString()) + " is session expired: " + Session.expired()));
            throw  exp;
        }
    }

    public static MainPageFragment getMainFragment(FragmentActivity activity) {
        // Returns null when the user is logged out, even if a main page fragment is present.
        if (activity == null || !Session.logged()) {
            return null;
        }

        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof MainPageFragment && fragment.isAdded()) {
                    return (MainPageFragment) fragment;
                }
            }
        }
        return null;
    }

    //returns true if confirm dialog already created.
    public static boolean checkConfirmDialog(FragmentActivity activity, int regId) {
        if (activity == null) {
            return false;
        }
        // A dialog counts only when it is a ConfirmDialog under CONFIRM_TAG with the same regId; a
        // different regId is treated as a different confirmation.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(FragmentHelper.CONFIRM_TAG);
        return dialog instanceof ConfirmDialog && ((ConfirmDialog) dialog).getRegId() == regId;
    }

    public static boolean hasOpenedDialogs(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof DialogFragment && f.isAdded()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void attachFragmentRequestListeners(FragmentManager fm){
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                // Only added BaseFragments are visited. DataDroidFragments re-register their
                // request listeners, and the walk recurses into a child manager when the fragment
                // reports having one.
                if (fragment instanceof BaseFragment && fragment.isAdded()){
                    if(fragment instanceof DataDroidFragment) {
                        DataDroidFragment baseFragment = (DataDroidFragment) fragment;
                        baseFragment.onAttachRequestListeners();
                    }
                    if(((BaseFragment) fragment).hasChildFragmentManager()){
                        attachFragmentRequestListeners(fragment.getChildFragmentManager());
                    }
                }
            }
        }
    }

    public static void wrapOnDrawerItemClick(Fragment fragment, boolean clearBackStack, int attemptNumber){
        // Below 10 attempts, a new click is posted to MainActivity after 10 ms with
        // attemptNumber+1; if that click comes back here, the chain stops once the number reaches
        // 10.
        int attemptToFail = 10;
        if(attemptNumber < attemptToFail ){
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one, such as the main thread.
            new Handler().postDelayed(() -> {
                BaseActivity activity = FakturaApp.getInstance().getCurrentBaseActivity();
                // The activity is read again when the post runs, and the click is dropped if the
                // current activity is not a MainActivity.
                if(activity instanceof MainActivity){
                    ((MainActivity)activity).onDrawerItemClick(fragment,clearBackStack,attemptNumber+1);
                }} ,10 );
        }
    }

    public static AbstractFinancesFragment getFinancesFragment(FragmentActivity activity) {
        List<Fragment> fragments = activity ==null ? null : activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                // Finance fragments that show only hidden products are skipped.
                if (fragment instanceof AbstractFinancesFragment && fragment.isAdded() && !((AbstractFinancesFragment) fragment).showOnlyHiddenProducts()) {
                    return (AbstractFinancesFragment) fragment;
                }
            }
        }
        return null;
    }

    public static CardDetailFragment getCardDetailFragment(FragmentActivity activity) {
        List<Fragment> fragments = activity ==null ? null : activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof CardDetailFragment && fragment.isAdded()) {
                    return (CardDetailFragment) fragment;
                }
            }
        }
        return null;
    }

    public static AndroidPayApi.Host getProvisionHostToAndroid(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof AndroidPayApi.Host && fragment.isAdded()) {
                    return (AndroidPayApi.Host) fragment;
                }
            }
        }
        return null;
    }

    public static SamsungPayApi.Host getProvisionHostToSamsung(FragmentActivity activity) {
        List<Fragment> fragments = activity ==null ? null : activity.getSupportFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof SamsungPayApi.Host && fragment.isAdded()) {
                    return (SamsungPayApi.Host) fragment;
                }
            }
        }
        return null;
    }
}
