/*
 * Shows the settings list: bank choice, notifications, subscriptions, PIN, fingerprint, biometric
 * info, the FPS default bank, intra-bank phone transfers, app features and about. onCreateView
 * wires every entry to onClick and sets visibility from lite mode, the head bank list and the
 * selected bank's settings. It then calls onBankChanged and onHiddenChanged to fill in the texts
 * and enabled states. Those two refresh again on bank changes and when the screen is shown again,
 * while visibility is set only at creation. onClick opens nested screens through innerClick or
 * shows dialogs, and removing the fingerprint PIN waits for a confirmation handled in
 * onPositiveButtonClicked.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.FingerprintModule;
import ru.taltavia.faktura.multibank.model.BankInfo;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.ui.dialog.IntroDialog;
import ru.taltavia.faktura.multibank.ui.dialog.SelectBankDialog;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.FpsSettingsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.intra_settings_fragment.IntraSettingsFragment;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

public class SettingsFragment extends DataDroidFragment implements View.OnClickListener, BanksHelper.Changed {

    /**
     * Request code tying the fingerprint-removal confirmation to onPositiveButtonClicked.
     */
    private static final int REMOVE_FINGERPRINT = 1234;

    private TextView pinBlock;
    private TextView fingerprintBlock;
    private TextView notificationBlock;
    private TextView subscriptionsBlock;
    private TextView bankName;
    private TextView biometricInfoUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lite mode shows bank selection, when there are enough head banks, and always hides
        // subscriptions.
        boolean showSelectBank = FakturaApp.isLiteMode();
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        View selectBank = view.findViewById(R.id.select_bank);
        selectBank.setOnClickListener(this);
        bankName = (TextView) view.findViewById(R.id.value);

        notificationBlock = (TextView) view.findViewById(R.id.notifications_block);
        notificationBlock.setOnClickListener(this);

        biometricInfoUrl = (TextView) view.findViewById(R.id.biometric_info);
        biometricInfoUrl.setOnClickListener(this);        // Vesta
        if (FakturaApp.isVesta())
            biometricInfoUrl.setText(R.string.biometric_short);

        TextView fpsBlock = (TextView) view.findViewById(R.id.fps_block);
        fpsBlock.setOnClickListener(this);

        TextView phoneBlock = (TextView) view.findViewById(R.id.phone_block);
        phoneBlock.setOnClickListener(this);

        subscriptionsBlock = (TextView) view.findViewById(R.id.subscriptions_block);
        subscriptionsBlock.setOnClickListener(this);

        pinBlock = (TextView) view.findViewById(R.id.pin_block);
        pinBlock.setOnClickListener(this);
        fingerprintBlock = (TextView) view.findViewById(R.id.fingerprint_block);
        fingerprintBlock.setOnClickListener(this);
        view.findViewById(R.id.app_features).setOnClickListener(this);
        view.findViewById(R.id.about_block).setOnClickListener(this);
        // Bank selection and its divider are hidden outside lite mode or with fewer than two head
        // banks, e.g. lite mode with one head bank hides them.
        if (!showSelectBank || BanksHelper.getHeadBankInfos().size() < 2) {
            selectBank.setVisibility(View.GONE);
            view.findViewById(R.id.select_bank_divider).setVisibility(View.GONE);
        }
        if (!BanksHelper.canHeadBanksManagePush())
            notificationBlock.setVisibility(View.GONE);

        // The biometric info link is hidden when no bank is selected or its info URL is empty.
        if (BanksHelper.getSelectedBankSettings() == null || BanksHelper.getSelectedBankSettings().getBiometricInfoUrl().isEmpty())
            biometricInfoUrl.setVisibility(View.GONE);

        if (showSelectBank || !BanksHelper.enableHeadBanksSubscriptions())
            subscriptionsBlock.setVisibility(View.GONE);

        // The FPS and phone-transfer entries are only ever made visible here, each when the
        // selected bank's settings enable it.
        if (BanksHelper.getSelectedBankSettings() != null && BanksHelper.getSelectedBankSettings().isFpsSetDefBankEnabled())
            fpsBlock.setVisibility(View.VISIBLE);

        if (BanksHelper.getSelectedBankSettings() != null && BanksHelper.getSelectedBankSettings().isIntrabankTransferByPhoneSettingDefAccEnabled())
            phoneBlock.setVisibility(View.VISIBLE);

        // When fingerprint hardware support is unavailable, the entry is hidden; otherwise its
        // label shows whether a PIN is saved for fingerprint.
        if (!new FingerprintModule().available(getContext()))
            fingerprintBlock.setVisibility(View.GONE);
        else
            checkFingerprintName();
        // Called last because both methods write to the views assigned above; this fills the first
        // display without waiting for a bank change or visibility event.
        onBankChanged();
        onHiddenChanged(false);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored once the fragment is detached from its activity.
        if (getActivity() == null)
            return;
        switch (v.getId()) {
            case R.id.app_features:
                innerClick(IntroDialog.newIntroScreens("shfrst_introk", false));
                break;
            case R.id.about_block:
                innerClick(new AboutAppFragment());
                break;
            case R.id.subscriptions_block:
                innerClick(new SubscriptionsFragment());
                break;
            case R.id.select_bank:
                DialogFragment selectBankDialog = SelectBankDialog.newInstance(BanksHelper.getHeadBankInfos(), false, false);
                // Request code 42 with this fragment as the target, so the dialog reports back
                // here.
                selectBankDialog.setTargetFragment(this, 42);
                selectBankDialog.show(getFragmentManager(), "up");
                break;
            case R.id.pin_block:
                // The tag is the string resource id set by onHiddenChanged: pin_code_change when a
                // PIN exists, pin_code_hint otherwise.
                innerClick(PinCodeFragment.fromSettings((Integer) pinBlock.getTag()));
                break;
            case R.id.fingerprint_block: {
                // With a saved fingerprint PIN, asks to confirm removal; otherwise sends the user
                // to PIN verification.
                if (FingerprintModule.hasSavedPin())
                    SimpleDialogFragment.createBuilder(this)
                            .setTitle(R.string.fingerprint_remove)
                            .setMessage(R.string.fingerprint_skip_toast)
                            .setPositiveButtonText(R.string.disable)
                            .setTargetFragment(this, REMOVE_FINGERPRINT)
                            .show();
                else
                    innerClick(PinCodeFragment.verify());
                break;
            }
            case R.id.notifications_block:
                innerClick(new NotificationDevicesFragment());
                break;
            case R.id.biometric_info: {
                BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
                if (null != bankSettings) {
                    int titleRes = FakturaApp.isVesta() ? R.string.biometric_short : R.string.biometric;
                    innerClick(WebViewFragment.newInstance(bankSettings.getBiometricInfoUrl(), titleRes, false));
                }
                break;
            }
            case R.id.fps_block:
                innerClick(new FpsSettingsFragment());
                break;
            case R.id.phone_block:
                innerClick(new IntraSettingsFragment());
            default:
                break;
        }
    }

    @Override
    public boolean onPositiveButtonClicked(int id, Bundle content) {
        switch (id) {
            case REMOVE_FINGERPRINT:
                // Clearing the saved PIN then relabels the entry to the enable text.
                FingerprintModule.clearSavedPin();
                checkFingerprintName();
                break;
            default:
                return super.onPositiveButtonClicked(id, content);
        }
        return true;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.settings);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden)
            return;
        // Re-read each time the screen is shown, so PIN changes made in nested screens show up;
        // the fingerprint entry is enabled only while a user PIN exists.
        SharedPreferences preferences = FakturaApp.getPrefs();
        boolean hasPinCode = preferences.getBoolean("has_user_pin_code?", false);
        int title = hasPinCode ? R.string.pin_code_change : R.string.pin_code_hint;
        pinBlock.setText(title);
        pinBlock.setTag(title);
        controlEnabled(fingerprintBlock, hasPinCode);
        checkFingerprintName();
    }

    private void checkFingerprintName() {
        fingerprintBlock.setText(FingerprintModule.hasSavedPin() ? R.string.fingerprint_disable : R.string.fingerprint_enable);
    }

    @Override
    public void onBankChanged() {
        // Without a selected bank, the previous texts and enabled states stay as they were.
        BankInfo bank = BanksHelper.getSelectedBank();
        if (bank == null)
            return;
        bankName.setText(bank.getName());
        // Notification and subscription entries stay visible but are enabled per the selected
        // bank's settings.
        controlEnabled(notificationBlock, bank.getSettings().canManagePush());
        controlEnabled(subscriptionsBlock, bank.getSettings().isAllowSubscriptionNotifications());
    }

    /**
     * Enabled entries use the primary text colour and disabled ones the secondary, so the state is
     * visible as well as enforced.
     */
    private void controlEnabled(TextView textView, boolean enabled) {
        textView.setEnabled(enabled);
        textView.setTextColor(enabled ? UiUtils.PRIMARY_TEXT : UiUtils.SECONDARY_TEXT);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_settings", null);
    }

    @Override
    public ViewStateInterface getViewState() {
        return null;
    }


}
