/*
 * Shows the user's phone number and lets them send a request that makes the selected bank the
 * default one for FPS. The injected view model supplies two values: the phone number and whether
 * the FPS account list is empty. When that list is empty, an account/card hint block replaces the
 * install block and the button. Tapping the button sends FpsSetDefBankRequest, and its listener
 * shows the reply as a toast. Errors that need confirmation open a ConfirmDialog carrying the
 * failed request, and onReconfirmClicked resends a request with the entered code.
 */
package ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.install_bank_fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.koin.java.standalone.KoinJavaComponent;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.FpsSetDefBankRequest;
import ru.taltavia.faktura.multibank.api.fcm.message.OtpMessage;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankInfo;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.Otp;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.MaskControl;
import ru.taltavia.faktura.multibank.ui.dialog.ConfirmDialog;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

public class FpsInstallBankFragment extends DataDroidFragment {

    /**
     * Key under which an Otp parcelable is read from the exception details bundle in
     * showCustomErrorDialog.
     */
    public static final String BUNDLE_DATA = "saved_bundle_data";
    private IFpsInstallBankFragmentViewModel fpsInstallBankFragmentViewModel;
    private MaskControl phoneFiled;
    /**
     * Last value delivered by the view model. It stays null until the first emission, and it is
     * the value the install button sends.
     */
    private String phoneNumber;
    private ViewState viewState;

    /**
     * The view model comes from Koin here, so it exists before onCreateView registers its
     * observers.
     */
    public FpsInstallBankFragment() {
        fpsInstallBankFragmentViewModel = KoinJavaComponent.get(IFpsInstallBankFragmentViewModel.class);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_fps_install_bank, container, false);
        viewState = new ViewState((ViewGroup) contentView, savedInstanceState, true);

        phoneFiled = contentView.findViewById(R.id.fpsInstallBankPhoneField);
        // The field only displays the number: it is disabled and has its person button hidden, so
        // the user cannot edit what gets sent.
        phoneFiled.setField(Field.newPhone("phone", R.string.empty_string, false));
        phoneFiled.setEnabled(false);
        phoneFiled.hidePersonBtn();

        // Each emission updates both the stored number and the visible field, keeping them in
        // sync.
        fpsInstallBankFragmentViewModel.fpsPhoneNumberData().observe(this, string -> {
            phoneNumber = string;
            phoneFiled.setValue(string);
        });

        TextView codeTextView = contentView.findViewById(R.id.fps_bank_description);
        BankInfo bankInfo = BanksHelper.getSelectedBank();

        View fpsBlock = contentView.findViewById(R.id.noFpsAccountBlock);
        View bankBlock = contentView.findViewById(R.id.fpsInstallBankBlock);

        TextView noAccountTextView = contentView.findViewById(R.id.fpsInstallNoAccountDescription);
        Button installButton = contentView.findViewById(R.id.fpsInstallBankButton);

        // phoneNumber is read when the button is clicked, not when the listener is made, so the
        // latest emitted number is sent.
        installButton.setOnClickListener(v ->
                sendRequest(new FpsSetDefBankRequest(phoneNumber)
                        .addListener(new GetFpsSettingsRequestListener(this))));

        // With no selected bank, the description and the empty-list handling are skipped, and the
        // blocks keep their layout visibility.
        if (bankInfo != null) {
            String fpsDescription = getString(R.string.fps_settings_bank, bankInfo.getName());
            codeTextView.setText(fpsDescription);
            BankSettings settings = bankInfo.getSettings();
            // Only the true case changes visibility. A later false leaves the blocks as they are,
            // so hidden views are not shown again.
            fpsInstallBankFragmentViewModel.isFpsAccountListEmpty().observe(this, emptyList -> {
                if (emptyList) {
                    fpsBlock.setVisibility(View.VISIBLE);
                    bankBlock.setVisibility(View.GONE);
                    installButton.setVisibility(View.GONE);

                    // The text follows the two flags. For example, open account enabled and card
                    // issue disabled selects the allow_open_accounts string, and both disabled
                    // selects the plain string.
                    if (settings.isOpenAccountEnabled() && settings.isCardIssueEnabled()) {
                        noAccountTextView.setText(R.string.fps_no_accounts_or_cards_bank_allow_open_accounts_and_cards);
                    } else if (settings.isOpenAccountEnabled()) {
                        noAccountTextView.setText(R.string.fps_no_accounts_or_cards_bank_allow_open_accounts);
                    } else if (settings.isCardIssueEnabled()) {
                        noAccountTextView.setText(R.string.fps_no_accounts_or_cards_bank_allow_open_cards);
                    } else {
                        noAccountTextView.setText(R.string.fps_no_accounts_or_cards_bank);
                    }
                }
            });
        }
        viewState.setContentShow();

        return contentView;
    }

    @Override
    public boolean showCustomErrorDialog(CustomRequestException exception, Request request,
                                         int listenerType) {
        OtpMessage otpMessage = null;
        Otp otp = null;
        Bundle exceptionDetails = exception.getDetails();
        // otp stays null when the exception has no details bundle.
        if ((exceptionDetails != null))
            otp = exception.getDetails().getParcelable(BUNDLE_DATA);

        Bundle bundle = request.getBundle();
        String message;

        // Codes handled here return true; any other code goes to the base class.
        switch (exception.getErrorCode()) {
            case ErrorHandler.BLOCK_CODE_TIMES:
            case ErrorHandler.OTP_TIMEOUT:
                message = exception.getMessage();
                SimpleDialogFragment.createBuilder(this).setMessage(message).show();
                return true;

            case ErrorHandler.SERVER_MESSAGE_CODE:
                message = exception.getMessage();
                ConfirmDialog.Builder builder = ConfirmDialog.createBuilder(this)
                        .setTargetFragment(FpsInstallBankFragment.this, 1);
                // A non-empty server message wins; otherwise the request's own confirm message is
                // used. If both are absent, no message is set.
                if (!TextUtils.isEmpty(message))
                    builder.setMessage(message);
                else if (request.getConfirmDialogMessage() != null)
                    builder.setMessage(request.getConfirmDialogMessage());
                // otpMessage is never assigned, so without a request bundle the dialog gets null.
                builder.setOtpMessage(bundle != null ? (OtpMessage) bundle
                        .getParcelable("otp_key") : otpMessage);
                builder.show()
                        .setVerifiedRequest(request);
                return true;

            case ErrorHandler.VERIFY_CODE:
                message = exception.getMessage();
                // Unlike the server-message case, this dialog also gets the Otp from the details
                // bundle, which may be null.
                builder = ConfirmDialog.createBuilder(this)
                        .setOtp(otp)
                        .setTargetFragment(FpsInstallBankFragment.this, 1);
                // The exception text is shown only while Request reports SSL validation off;
                // otherwise the request's confirm message is the only candidate.
                if (!TextUtils.isEmpty(message) && !Request.isSslValidationEnabled())
                    builder.setMessage(message);
                else if (request.getConfirmDialogMessage() != null)
                    builder.setMessage(request.getConfirmDialogMessage());
                builder.setOtpMessage(bundle != null ? (OtpMessage) bundle
                        .getParcelable("otp_key") : otpMessage);
                builder.show()
                        .setVerifiedRequest(request);
                return true;
            default:
                return super.showCustomErrorDialog(exception, request, listenerType);

        }
    }

    @Override
    public void setTitle() {
        setTitle(R.string.fps_menu_title);
    }


    /**
     * Receives the result bundle of FpsSetDefBankRequest and passes its message to the fragment.
     */
    protected static class GetFpsSettingsRequestListener extends OverContentRequestListener<FpsInstallBankFragment> {

        GetFpsSettingsRequestListener(FpsInstallBankFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // The string may be absent, in which case showMessage falls back to its default text.
            String message = bundle.getString("json/fpsSetDefBank");
            fragment.showMessage(message);
        }
    }

    private void showMessage(String message) {
        // For example, a null or empty reply shows fps_settings_valid, while any other text is
        // shown as received.
        Toast.makeText(getContext(), TextUtils.isEmpty(message) ? getString(R.string.fps_settings_valid) : message, Toast.LENGTH_LONG).show();
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    /**
     * Nothing extra is saved, so phoneNumber is only filled again when the view model emits.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_subscriptions", null);
    }

    @Override
    public void onReconfirmClicked(String rc, Request request) {
        request.setVerificationCode(rc);
        sendRequest(request);
    }
}
