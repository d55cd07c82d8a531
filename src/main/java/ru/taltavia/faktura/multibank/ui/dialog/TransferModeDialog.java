/*
 * Shows a two-step transfer menu as an animated fragment: step one offers own bank or other bank,
 * and step two lists the transfer methods that BankSettings enables for that choice. Each item's
 * tag is a string resource id, and getNextFragment uses it to pick the next fragment. The nullable
 * isInner holds the state: null shows step one, and true or false shows step two for own or other
 * bank; it survives recreation through the saved instance state. The static factories use the
 * settings to decide whether to open a single transfer screen directly or this dialog, possibly
 * starting at step two, and return null when the caller must show step two itself.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.multibank.ui.animation.AnimUtils;
import ru.taltavia.faktura.multibank.ui.fragment.AnimatedFragment;
import ru.taltavia.faktura.multibank.ui.fragment.C2cFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PayByQrCodeFragment;
import ru.taltavia.faktura.multibank.ui.fragment.TransferByPhoneFragment;
import ru.taltavia.faktura.multibank.ui.fragment.TransferInnerFragment;
import ru.taltavia.faktura.multibank.ui.fragment.TransferOtherFragment;
import ru.taltavia.faktura.multibank.ui.fragment.fps_fragment.FpsFragment;

public class TransferModeDialog extends AnimatedFragment
        implements View.OnClickListener, BackInterface, ModeDialog {

    private static final String MYSELF = "is_own_transfer";
    private static final String IS_INNER = "is_inner_transfer";

    private boolean myself;
    /**
     * Three states: null means step one is showing, true means the own-bank list, false means the
     * other-bank list.
     */
    private Boolean isInner;
    private BankSettings settings;

    /**
     * containerStepOne stays null when the arguments fix IS_INNER, so every use of it outside the
     * click path checks for null first.
     */
    private LinearLayout containerStepOne, containerStepTwo;

    @Override
    protected boolean showTitleOnViewCreated() {
        return false;
    }

    /**
     * generateArgs is only called on API 21 and above; on older devices the dialog is left without
     * these anchor arguments.
     */
    public static void addAnimParams(View anchor, TransferModeDialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.generateArgs(anchor);
        }
    }

    /**
     * IS_INNER is written only when non-null, because onCreateView treats its presence in the
     * arguments as "skip step one".
     */
    private static TransferModeDialog newInstance(boolean myself, Boolean isInner) {

        TransferModeDialog dialog = new TransferModeDialog();
        Bundle bundle = new Bundle();
        if (isInner != null) {
            bundle.putBoolean(IS_INNER, isInner);
        }
        bundle.putBoolean(MYSELF, myself);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myself = getArguments().getBoolean(MYSELF);
        // A saved isInner restores the step-two list after recreation; without one the state
        // starts at step one.
        isInner = savedInstanceState != null && savedInstanceState.containsKey(IS_INNER) ? savedInstanceState.getBoolean(IS_INNER) : null;
        settings = BanksHelper.getSelectedBankSettings();

        View view = inflater.inflate(R.layout.dialog_transfer_mode, container, false);
        view.setOnClickListener(this);

        containerStepTwo = (LinearLayout) view.findViewById(R.id.container_step_two);

        // A preset IS_INNER argument overrides any saved value and leaves containerStepOne null,
        // so step one can never be shown or returned to.
        if (getArguments().containsKey(IS_INNER)) {
            isInner = getArguments().getBoolean(IS_INNER);
            containerStepOne = null;
        } else {
            containerStepOne = (LinearLayout) view.findViewById(R.id.container_step_one);
        }

        if (isInner == null) {
            createItemsStepOne();
        } else {
            updateItemsStepTwo(false);
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears whatever menu items the host added, so no options show while this dialog is open.
        menu.clear();
    }

    @Override
    public void onOpen() {
        super.onOpenCircularRevealAnimation();
    }

    @Override
    public void onClose() {
        super.onCloseCircularRevealAnimation();
    }

    @Override
    public long getAnimTime() {
        return AnimUtils.MEDIUM_DURATION;
    }

    @Override
    public void onClick(View view) {
        // A click on the view with id R.id.view clears isInner before going back, so
        // customBackBehaviour does not treat it as a return to step one.
        if (view.getId() == R.id.view) {
            isInner = null;
            onBackPressed();
        } else {
            // Items store their string resource id as the tag in addItem, so the tag is the
            // transfer-mode key for the switch.
            Fragment fragment = getNextFragment((int) view.getTag());
            if (fragment != null) {
                replaceLastFragment(fragment);
            }
        }
    }

    private Fragment getNextFragment(int transferMode) {
        switch (transferMode) {
            case R.string.by_phone_number:
                return new TransferByPhoneFragment();
            case R.string.by_qr_code:
                return PayByQrCodeFragment.newTransferInstance();
            case R.string.own_bank:
            case R.string.other_bank:
                // Choosing a bank sets isInner before asking the factory; if the factory returns
                // null because several methods apply, the list for that bank is built here
                // instead.
                isInner = transferMode == R.string.own_bank;
                Fragment fragment = myself ? TransferModeDialog.mySelfTransfersFragment(settings, isInner) :
                        TransferModeDialog.otherTransfersFragment(settings, isInner);
                if (fragment == null) {
                    updateItemsStepTwo(true);
                }
                return fragment;
            case R.string.by_fps:
                return FpsFragment.newInstance(myself);
            case R.string.by_account_number:
                // Account and card items exist only in step two, where isInner is already set;
                // with no bank chosen they return null and nothing opens.
                return isInner != null ? TransferOtherFragment.newInstance(myself, isInner) : null;
            case R.string.by_card_number:
                return isInner != null ? C2cFragment.newInstance(isInner) : null;
            default:
                return null;
        }
    }

    @Override
    public void setTitle() {
        // Step one titles by who receives the transfer (myself or others); step two titles by the
        // chosen bank.
        setTitle(isInner == null ?
                (myself ? R.string.myself_title : R.string.other_title)
                : (isInner ? R.string.own_bank : R.string.other_bank));
    }

    @Override
    public boolean customBackBehaviour() {
        // Back from step two returns to step one and consumes the event; if step one was skipped
        // or is already showing, false lets default handling close the dialog.
        if (isInner != null && containerStepOne != null) {
            isInner = null;
            goToStepOne();
            return true;
        }
        return false;
    }

    private void createItemsStepOne() {
        // Clearing first keeps repeated calls from stacking duplicate own-bank and other-bank
        // items.
        containerStepOne.removeAllViews();

        addItem(true, R.string.own_bank, containerStepOne);
        addItem(true, R.string.other_bank, containerStepOne);

        containerStepOne.setVisibility(View.VISIBLE);
        containerStepTwo.setVisibility(View.GONE);
    }

    private void goToStepOne() {
        containerStepOne.setVisibility(View.VISIBLE);
        containerStepTwo.setVisibility(View.GONE);
        setTitle();
        containerStepOne.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_in));
        containerStepTwo.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_out));
    }

    /**
     * Rebuilds the step-two list for the current isInner. Phone and QR items appear only for
     * transfers to others through the own bank, and FPS only for transfers to others through
     * another bank; the card item follows the C2C flag of the chosen bank.
     */
    private void updateItemsStepTwo(boolean withAnim) {
        if (isInner == null) {
            return;
        }
        containerStepTwo.removeAllViews();
        boolean otherTransfersEnable = settings.isShowOtherTransfers();
        boolean c2cEnable = isInner ? settings.isEnableOwnBankC2c() : settings.isEnableOtherBankC2c();
        boolean transferByPhone = !myself && isInner && settings.isShowTransfersByPhone();
        boolean transferByFps = !myself && !isInner && settings.isTransferFpsEnabled();
        boolean transferByQr = !myself && isInner && otherTransfersEnable;

        addItem(otherTransfersEnable, R.string.by_account_number, containerStepTwo);
        addItem(c2cEnable, R.string.by_card_number, containerStepTwo);
        addItem(transferByPhone, R.string.by_phone_number, containerStepTwo);
        addItem(transferByFps, R.string.by_fps, containerStepTwo);
        addItem(transferByQr, R.string.by_qr_code, containerStepTwo);

        containerStepTwo.setVisibility(View.VISIBLE);
        if (containerStepOne != null) {
            containerStepOne.setVisibility(View.GONE);
        }
        // The animated path runs only from a step-one click, after step one has been built, so
        // containerStepOne is set there.
        if (withAnim) {
            setTitle();
            containerStepOne.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_out));
            containerStepTwo.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_in));
        }
    }

    private void addItem(boolean isVisible, int mode, LinearLayout container) {
        if (isVisible) {
            // Inflating with container as the root attaches the item and returns the container, so
            // the new item is its last child.
            View transferByAccount = ((ViewGroup) View.inflate(getContext(),
                    R.layout.item, container)).getChildAt(container.getChildCount() - 1);
            ((TextView) transferByAccount.findViewById(android.R.id.text1)).setText(mode);
            transferByAccount.setTag(mode);
            transferByAccount.setOnClickListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only in step two; a missing key on restore means step one.
        if (isInner != null) {
            outState.putBoolean(IS_INNER, isInner);
        }
    }

    /**
     * True when the user can move money to their own accounts by at least one route: own-bank
     * transfer to own account, or any other-bank method.
     */
    public static boolean hasMyselfTransfers(BankSettings settings) {
        boolean from1 = oneFromArray(otherBankTransfers(settings));
        boolean from2 = settings.isShowTransfersToMyAcc();
        return from2 || from1;
    }

    public static boolean hasOtherTransfers(BankSettings settings) {
        boolean from1 = oneFromArray(myBankTransfers(settings));
        boolean from2 = oneFromArray(otherBankTransfers(settings));
        return from1 || from2;
    }

    /**
     * Index order matters: mySelfTransfersFragment maps 0 to account, 1 to card and 2 to FPS.
     */
    public static boolean[] otherBankTransfers(BankSettings settings) {
        return new boolean[]{settings.isShowOtherTransfers(), settings.isEnableOtherBankC2c(), settings.isTransferFpsEnabled()};
    }

    /**
     * isShowOtherTransfers is listed twice, so that flag alone makes countFromArray return 2 for
     * this array.
     */
    private static boolean[] myBankTransfers(BankSettings settings) {
        return new boolean[]{
                settings.isShowOtherTransfers(),
                settings.isShowTransfersByPhone(),
                settings.isEnableOwnBankC2c(),
                settings.isShowOtherTransfers()};
    }

    public static Fragment mySelfTransfersFragment(BankSettings settings, Boolean isInner) {

        // A given isInner replaces the setting: true means an own-bank transfer to own account,
        // false means only other-bank methods are counted.
        boolean isMyself = isInner != null ? isInner : settings.isShowTransfersToMyAcc();

        boolean[] ownBank = isInner == null || !isInner ? otherBankTransfers(settings) : null;

        int ownCount = countFromArray(ownBank);

        // More than one route means a menu. With isInner unset it returns this dialog: at step one
        // when own-account and other-bank routes both exist, or at the other-bank step when only
        // several other-bank methods exist. With isInner set it returns null so the caller shows
        // step two. Example: own-account off and methods {false, true, true} give ownCount 2 and a
        // dialog preset to other bank.
        if (isMyself && ownCount > 0 || ownCount > 1) {
            return isInner == null ? newInstance(true, !isMyself ? false : null) : null;
        } else {
            if (isMyself) {
                return new TransferInnerFragment();
            } else {
                // Exactly one route remains, so the first enabled other-bank method opens
                // directly; for example {false, false, true} opens FpsFragment for own transfers.
                // An all-false array falls through to null.
                for (int i = 0; i < ownBank.length; i++) {
                    if (ownBank[i]) {
                        if (i == 0) {
                            return TransferOtherFragment.newInstance(TransferOtherFragment.Section.OWN_ACC_OTHER_BANK);
                        } else if (i == 1) {
                            return C2cFragment.newInstance(false);
                        } else if (i == 2) {
                            return FpsFragment.newInstance(true);
                        }
                    }
                }
            }
        }
        return null;
    }

    public static Fragment otherTransfersFragment(BankSettings settings, Boolean isInner) {
        // Both arrays are null when isShowOtherTransfers is on and no bank is chosen, because that
        // case always opens the full dialog. Otherwise `other` holds the own-bank methods unless
        // other bank was chosen, and `own` holds the other-bank methods unless own bank was
        // chosen.
        boolean[] other = settings.isShowOtherTransfers() && isInner == null ? null : (isInner != null && !isInner ? null : myBankTransfers(settings));
        boolean[] own = settings.isShowOtherTransfers() && isInner == null ? null : (isInner != null && isInner ? null : otherBankTransfers(settings));

        if (settings.isShowOtherTransfers() && isInner == null) {
            return newInstance(false, null);
        } else {
            int otherCount = countFromArray(other);
            int ownCount = countFromArray(own);
            // Methods on both sides mean the full two-step dialog. Several methods on one side
            // give a dialog preset to that side, or null for a caller that already chose the bank.
            if (otherCount > 0 && ownCount > 0) {
                return newInstance(false, null);
            } else if (otherCount > 1 || ownCount > 1) {
                return isInner == null ? newInstance(false, otherCount > 1) : null;
            } else if (settings.isShowOtherTransfers()) {
                return TransferOtherFragment.newInstance(false, isInner);
            } else if (isInner != null && !isInner && settings.isTransferFpsEnabled()) {
                return FpsFragment.newInstance(false);
            } else if (isInner != null && !isInner || !settings.isShowTransfersByPhone()) {
                return C2cFragment.newInstance(isInner == null ? settings.isEnableOwnBankC2c() : isInner);
            } else return new TransferByPhoneFragment();
        }
    }

    /**
     * Unlike countFromArray, a null array is not accepted here.
     */
    public static boolean oneFromArray(boolean[] array) {
        for (boolean b : array) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops counting at 2 because callers only tell apart none, one and several; a null array
     * counts as 0.
     */
    public static int countFromArray(boolean[] array) {
        int count = 0;
        if (array == null) {
            return count;
        }

        for (boolean b : array) {
            if (b) {
                count++;
            }
            if (count == 2) {
                return 2;
            }
        }
        return count;
    }
}
