/*
 * Builds and runs a registration form whose identifying field depends on a mode passed in the
 * arguments: for passport mode, a choice between a masked domestic passport field and a foreign
 * document field; otherwise a card entry view or an account number. A full name field always
 * follows, then a keyword, phone, email and agreement checkbox as RegistrationSettings allow. On
 * submit, validate checks the card view before the superclass checks, and fast registration first
 * passes through a phone-state permission step. createRequest builds the RegisterRequest, and
 * FormRequestListener passes the result to goToTheNextFragment, which either logs in directly or
 * opens the login-setting screen.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.ScrollView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.RegisterRequest;
import ru.taltavia.faktura.multibank.model.LoginResponse;
import ru.taltavia.faktura.multibank.model.RegistrationSettings;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.ui.view.CardPantailView;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.ValidatorUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.analytics.AnalyticsUtils;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

/**
 * Разные формы для регистрации
 */
public class RegistrationFormFragment extends FormFragment
        implements PermissionUtils.Host, CompoundButton.OnCheckedChangeListener, BackInterface {

    private static final String FORM_TYPE = "registration_form_type";
    private static final String SETTINGS = "registration_settings";
    private static final String FOREIGN_CHECKED = "foreign_checked";
    /**
     * Request code given to the client-not-found dialog, so onPositiveButtonClicked can tell its
     * button apart from other dialogs handled by the superclass.
     */
    private static final int CONTACT_BTN = 43210;
    /**
     * Set only in card mode; elsewhere it stays null, and validate, createRequest and the name
     * field's focus chaining use that null to skip card handling.
     */
    private CardPantailView cardPantailView;
    private View rfPassport;
    private View foreignDocument;
    private RegistrationSettings settings;
    //выбор иностранного документа, восстановленный из сохранённого состояния
    private boolean tempForeignDocumentChecked;

    /**
     * The title resource id is stored under the "saved_bundle_data" key, and setTitle reads it
     * back from there; the type must be one of the TypeMode constants.
     */
    public static Fragment newInstance(@TypeMode int type, int title, RegistrationSettings
            settings, boolean oneProdBackBehaviour) {
        Fragment fragment = new RegistrationFormFragment();

        final Bundle args = new Bundle();
        args.putInt(FORM_TYPE, type);
        args.putInt("saved_bundle_data", title);
        args.putParcelable(SETTINGS, settings);
        args.putBoolean("opk_one_prod", oneProdBackBehaviour);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void requestData(Bundle bundle) {
        // A null bundle means a fresh start, so the domestic passport option is chosen by default.
        tempForeignDocumentChecked = bundle != null && bundle.getBoolean(FOREIGN_CHECKED);
    }

    @Override
    protected void createForm() {
        //информация о форме
        Bundle args = getArguments();
        // Settings must be present in the arguments, because later steps read it without a null
        // check.
        settings = args.getParcelable(SETTINGS);
        ViewGroup noPadding = viewsState.getContent().findViewById(R.id.no_padding_container);

        @TypeMode int type = args.getInt(FORM_TYPE);
        // Any value outside the three modes adds no identifying field, leaving only the common
        // fields below.
        switch (type) {
            case BY_PASSPORT:
                View mainView = View.inflate(getContext(), R.layout.registration_radio_btns,
                        formLayout);
                View radioBtns = mainView.findViewById(R.id.radio_btns);
                RadioButton rf = radioBtns.findViewById(R.id.rf);
                RadioButton foreign = radioBtns.findViewById(R.id.foreign);
                rf.setOnCheckedChangeListener(this);
                foreign.setOnCheckedChangeListener(this);
                // Both this field and the foreign document field use the key "passport"; only one
                // of them is visible at a time, as toggled in onCheckedChanged.
                rfPassport = formLayout.addMaskedTextbox(getPassportField(), this)
                        .setMask("\u02cd\u02cd\u02cd\u02cd \u02cd\u02cd\u02cd\u02cd\u02cd\u02cd", '\u02cd');
                foreignDocument = formLayout.addTextbox(getForeignDocumentField())
                        .setMaxLength(20);
                // Checking a button fires onCheckedChanged, which sets the visibility of both
                // document fields, so the views must exist before this step.
                if (tempForeignDocumentChecked) {
                    foreign.setChecked(true);
                } else {
                    rf.setChecked(true);
                }
                break;

            case BY_CARD:
                View cardView = View.inflate(getContext(), R.layout.card_enter_pantail, noPadding);
                cardPantailView = cardView.findViewById(R.id.card_pantail);
                cardPantailView.updateImage(getActivity());
                break;

            case BY_ACC:
                formLayout.addAccountTextbox(getAccField(), true);
                break;
        }

        //добавили ФИО
        TextboxControl fioField = formLayout.addTextbox(getNameField());
        fioField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        if (cardPantailView != null) {
            // Moves focus from the card entry view straight to the name field.
            cardPantailView.setNextFocus(fioField.getEditText().getId());
        }

        //кодовое слово
        if (settings.isUseKeyword()) {
            formLayout.addTextbox(getKeywordField());
        }

        if (settings.isShowPhone()) {
            formLayout.addMaskedTextbox(getPhoneField(), this);
        }

        //email
        if (settings.isShowEmail()) {
            formLayout.addTextbox(getEmailField())
                    .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        //чекбокс с соглашением
        String agreement = settings.getAgreement();
        if (!TextUtils.isEmpty(agreement)) {
            // The agreement checkbox is added only when the settings give non-empty agreement
            // text; its validation text is shown when the box is left unchecked.
            formLayout.addCheckbox(Field.newAgreement(agreement, null), this)
                    .setValidateText(getString(R.string.agree_warning));
        }

        viewsState.setBtnText(R.string.continue_btn);
    }

    @Override
    protected void onFormCreated() {
        ScrollView scroll = viewsState.getContent().findViewById(R.id.scroll);
        // Runs after the form is built, placing the info block from the settings into the scroll
        // container.
        UiUtils.setInfoBlock(settings.getInfoBlock(), scroll);
    }

    @Override
    public void setTitle() {
        setTitle(getArguments().getInt("saved_bundle_data"));
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Switching between the radio buttons fires this once for the button being unchecked and
        // once for the one being checked; only the checked call changes anything.
        if (b) {
            boolean isRF = compoundButton.getId() == R.id.rf;
            if (rfPassport != null) {
                rfPassport.setVisibility(isRF ? View.VISIBLE : View.GONE);
            }
            if (foreignDocument != null) {
                foreignDocument.setVisibility(isRF ? View.GONE : View.VISIBLE);
            }
            // Focus returns to the form layout, so focus does not stay on a field that has just
            // been hidden.
            formLayout.requestFocus();
        }
    }

    @Override
    protected boolean validate() {
        // A card error stops validation early: the message is shown, validateSoft runs on the
        // form, and super.validate is skipped.
        if (cardPantailView != null) {
            String cardCheckError = cardPantailView.validate();
            if (!TextUtils.isEmpty(cardCheckError)) {
                showValidateError(cardCheckError);
                formLayout.validateSoft();
                return false;
            }
        }
        return super.validate();
    }

    /**
     * Для быстрой регистрации сначала запрашиваем разрешение
     */
    @Override
    public void sendActionRequest() {
        // Clearing hostControl makes action, getPermission and getDeniedText below handle the
        // phone-state permission rather than deferring to the superclass.
        hostControl = null;
        if (settings.isFastRegistration()) {//только если быстрая
            PermissionUtils.safeCalledAction(this);
        } else {
            super.sendActionRequest();
        }
    }

    /**
     * Без hostControl отправляем запрос регистрации
     */
    @Override
    public void action() {
        // With hostControl set, the call belongs to another permission host and goes to the
        // superclass; otherwise the registration request is sent.
        if (hostControl != null) {
            super.action();
        } else {
            super.sendActionRequest();
        }
    }

    /**
     * Без hostControl запрашиваем доступ к состоянию телефона
     */
    @Override
    public String getPermission() {
        return hostControl != null ? super.getPermission()
                : "android.permission.READ_PHONE_STATE";
    }

    @Override
    public int getDeniedText() {
        return hostControl != null ? super.getDeniedText() : R.string.perm_enter;
    }

    @Override
    protected Request createRequest() {
        // In non-card modes the card value is null.
        return new RegisterRequest(settings.isFastRegistration(), formLayout,
                cardPantailView == null ? null : cardPantailView.getValue());
    }

    @Override
    public boolean customBackBehaviour() {
        return oneProductBackBehaviour();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag records whether the foreign document field is visible, which matches the
        // foreign radio button being checked; requestData reads it back on recreation.
        if (foreignDocument != null) {
            outState.putBoolean(FOREIGN_CHECKED, foreignDocument.getVisibility() == View.VISIBLE);
        }
    }

    protected void goToTheNextFragment(Bundle data) {
        BaseActivity activity = (BaseActivity) getActivity();
        // Returns quietly if the fragment is no longer attached to an activity.
        if (activity == null) {
            return;
        }

        if (settings.isFastRegistration()) {
            // For fast registration, the response bundle carries a LoginResponse under
            // "saved_bundle_data", which logs the user in and continues to fast-registration PIN
            // setup.
            activity.onLogin((LoginResponse) data.getParcelable("saved_bundle_data"),
                    PinCodeFragment.fastRegistration());
        } else {
            // Otherwise the whole response bundle is passed as arguments to the screen where the
            // login is chosen.
            Fragment fragment = new RegistrationSetLoginFragment();
            fragment.setArguments(data);
            innerClick(fragment);
        }
    }

    @Override
    protected RequestListener getVerifyListener() {
        return new FormRequestListener(this);
    }

    //////////////////////////////////////SPECIFIC ERROR//////////////////////////////////////////
    @Override
    public boolean showCustomErrorDialog(CustomRequestException cre, Request request,
                                         int listenerType) {
        // Only the client-not-found code gets its own dialog, with a contacts button; returning
        // true reports the error as handled, and all other codes go to the superclass.
        switch (cre.getErrorCode()) {
            case ErrorHandler.REG_CLIENT_NOT_FOUND:
                SimpleDialogFragment.createBuilder(this)
                        .setAppTitle()
                        .setMessage(R.string.registration_client_not_found)
                        .setPositiveButtonText(R.string.contacts)
                        .setTargetFragment(this, CONTACT_BTN)
                        .show();
                return true;

            default:
                return super.showCustomErrorDialog(cre, request, listenerType);
        }
    }

    @Override
    public boolean onPositiveButtonClicked(int requestCode, Bundle dialogData) {
        // Buttons from other dialogs go to the superclass; the contacts dialog's button opens
        // ContactsFragment.
        if (requestCode != CONTACT_BTN) {
            return super.onPositiveButtonClicked(requestCode, dialogData);
        }
        innerClick(new ContactsFragment());
        return true;
    }
    /////////////////////////////////////Custom Controls//////////////////////////////////////////

    private Field getPassportField() {
        return Field.newTextbox("passport", R.string.registration_passport_field,
                R.string.empty, null, false, true, true);
    }

    private Field getForeignDocumentField() {
        return Field.newTextbox("passport", R.string.registration_document_field,
                R.string.empty, null, false, false, true);
    }

    private Field getAccField() {
        Field field = Field.newTextbox("accNumber",
                R.string.registration_acc_field,
                R.string.registration_acc_field_hint,
                null,
                false,
                true,
                true);
        field.addValidator(ValidatorUtils.getAccountValidator(getContext(), true));
        return field;
    }

    private Field getNameField() {
        Field nameField = Field.newTextbox("fio", R.string.registration_fio_field,
                R.string.empty, null, false, false, true);
        // The full name is limited to 160 characters and must hold at least two words.
        nameField.addValidator(Validator.maxLength(160));

        nameField.addValidator(new Validator(Validator.ValidatorType.SPECIFIC,
                null, getString(R.string.check_value)) {
            @Override
            protected String specificValidate(@NonNull String value) {
                // The value is trimmed before the space check, so "Ivan" and " Ivan " both fail
                // while "Ivan Petrov" passes.
                return value.trim().contains(" ") ? null : getMessage();
            }
        });
        return nameField;
    }

    private Field getKeywordField() {
        return Field.newTextbox("keyword",
                R.string.registration_keyword_field, R.string.empty, null).setRequired(true);
    }

    private Field getPhoneField() {
        return Field.newPhone("phone", R.string.registration_phone_field, true);
    }

    private Field getEmailField() {
        Field field = Field.newTextbox("email", R.string.registration_email_field,
                R.string.empty, null).setRequired(true);
        field.addValidator(new Validator(Validator.ValidatorType.SPECIFIC,
                null, getString(R.string.check_value)) {
            @Override
            protected String specificValidate(@NonNull String value) {
                // The whole value must match the platform email pattern, not just part of it.
                return Patterns.EMAIL_ADDRESS.matcher(value).matches() ? null : getMessage();
            }
        });
        return field;
    }

    /////////////////////////////////////////constants/////////////////////////////////////////////
    @IntDef({BY_CARD, BY_PASSPORT, BY_ACC})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TypeMode {
    }

    /**
     * Values stored under FORM_TYPE; they select the identifying field in createForm and the
     * screen name in onScreenView.
     */
    public static final int BY_CARD = 0;
    public static final int BY_PASSPORT = 1;
    public static final int BY_ACC = 2;

    @Override
    public void onScreenView() {
        // Without arguments, -1 is passed as the type for the analytics screen name.
        int type = getArguments() != null ? getArguments().getInt(FORM_TYPE) : -1;
        Analytics.onScreenView(AnalyticsUtils.getNameByRegType(type), "registration");
    }

    protected static class FormRequestListener
            extends OverContentRequestListener<RegistrationFormFragment> {

        FormRequestListener(RegistrationFormFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // When PermissionUtils reports that location should be asked for, it starts the
            // location request, then moves to the next screen either way.
            if (PermissionUtils.isNeedAskTakeGeo()) {
                PermissionUtils.requestLocationPermission(fragment);
            }
            fragment.goToTheNextFragment(bundle);
        }
    }
}
