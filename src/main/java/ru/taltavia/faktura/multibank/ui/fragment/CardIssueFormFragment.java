/*
 * Collects the application details for one chosen card product and turns them into a card issue
 * request. The caller packs the product, currency, payment system, plastic type and city list into
 * the arguments with newInstance; requestData unpacks them into fields before createForm builds
 * controls only for what the product needs. The order button starts disabled and is enabled or
 * disabled by onCheckedChanged, which the agreement checkbox reports to. When a city is picked,
 * cityChanged asks for that city's branches, and createRequest later reads whichever controls
 * exist, sending null for those never created.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetCityFilialsRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.IssueCardRequest;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.CardProduct;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.forms.CheckboxControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.SelectDepartmentControl;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.ValidatorUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.request.Request;

public class CardIssueFormFragment extends FormFragment implements CompoundButton.OnCheckedChangeListener, SelectDepartmentControl.GetDepartments {

    private static final String PRODUCT = "card_pr";
    private static final String CITIES = "cities";
    private static final String CURRENCY = "card_c";
    private static final String SYSTEM = "card_s";
    private static final String TYPE = "card_t";

    private ValidateControl departmentControl;
    private CheckboxControl smsAgreement;
    private CheckboxControl digitalCardCheckBox;
    private TextView departmentControlTitle;
    private TextView textInfo;
    private ArrayList<SelectItem> cities;
    private ValidateControl cardholderControl;
    private ValidateControl codewordControl;

    private CardProduct product;
    private Currency currency;
    private ComboboxAdapter.IItem system;
    private ComboboxAdapter.IItem type;

    /**
     * Packs the selections into arguments under the keys above; requestData reads them back with
     * the same keys, so the two must stay in step.
     */
    public static Fragment newInstance(CardProduct product, Currency currency, ComboboxAdapter.IItem system,
                                       ComboboxAdapter.IItem type, ArrayList<SelectItem> cities) {
        final CardIssueFormFragment f = new CardIssueFormFragment();
        final Bundle bundle = new Bundle();
        bundle.putParcelable(PRODUCT, product);
        bundle.putParcelable(CURRENCY, currency);
        bundle.putParcelable(SYSTEM, system);
        bundle.putParcelable(TYPE, type);
        bundle.putParcelableArrayList(CITIES, cities);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Only reads the arguments, with no network call, and leaves the order button disabled until
     * the agreement checkbox reports a checked state.
     */
    @Override
    protected void requestData(Bundle bundle) {
        final Bundle args = getArguments();
        product = args.getParcelable(PRODUCT);
        cities = args.getParcelableArrayList(CITIES);
        currency = args.getParcelable(CURRENCY);
        system = args.getParcelable(SYSTEM);
        type = args.getParcelable(TYPE);
        viewsState.getBtn().setEnabled(false);
        viewsState.setBtnText(R.string.order_card_btn);
    }

    /**
     * Each optional control is stored in its field only when the product asks for it;
     * createRequest and the digital card callback treat a null field as "not shown".
     */
    @Override
    protected void createForm() throws NoPayAccountsException, NoValidFormException {
        formLayout.addColorTitle(String.format("%s %s",
                getString(R.string.issue_card_your_choose, system.getName()),
                currency.getTransferMoneyName(getContext())));
        formLayout.addToLayout(UiUtils.getSpace(getContext(), Metrics.EDGE_MARGIN));
        // The holder name box appears when it can be edited or when the product already has a
        // name; in the second case it is shown read-only with that name filled in.
        if (product.isCanEditHolderName() || !TextUtils.isEmpty(product.getHolderName()))
            cardholderControl = formLayout.addTextbox(new Field(R.string.issue_cardholder, null)
                    .setDefValue(product.getHolderName())
                    .setReadOnly(!product.isCanEditHolderName())
                    .setHint(getString(R.string.issue_cardholder_hint))
                    .setRequired()
                    .addValidator(ValidatorUtils.getCardholderValidator(getContext())));
        if (product.isNeedCodeword())

            codewordControl = formLayout.addTextbox(new Field(R.string.issue_codeword, null)
                    .setRequired()
                    .addValidator(ValidatorUtils.getRusEngDigitsValidator(getContext())));
        if (product.isDigitalCard()) {
            digitalCardCheckBox = formLayout.addCheckbox(Field
                    .newCheckbox(null, getString(R.string.issue_card_without_plastic), false, false), this);
            // Runs later, when the box is toggled, so it may use textInfo and departmentControl
            // even though they are created further down. departmentControl can still be null when
            // the product needs no office, hence the checks.
            digitalCardCheckBox.setCallable(() -> {
                if (departmentControl != null)
                    departmentControl.setVisibility(digitalCardCheckBox.isChecked() ? View.GONE : View.VISIBLE);

                if (departmentControlTitle != null)
                    departmentControlTitle.setVisibility(digitalCardCheckBox.isChecked() ? View.GONE : View.VISIBLE);
                textInfo.setVisibility(digitalCardCheckBox.isChecked() ? View.VISIBLE : View.GONE);
            });
        }

        if (product.isNeedOffice()) {
            // The title is kept so the digital card checkbox can hide it along with the branch
            // selector.
            departmentControlTitle = formLayout.addColorTitle(R.string.сard_receiving_department);
            departmentControl = new SelectDepartmentControl(getContext());
            departmentControl.setField(new Field(null, null).setValues(cities).setRequired());
            ((SelectDepartmentControl) departmentControl).setFragment(this);
            formLayout.addToLayout(departmentControl);
        }

        final String agreement = !TextUtils.isEmpty(product.getAgreement())
                ? product.getAgreement() : getString(R.string.issue_agreement);
        // Passing this as listener ties the order button's enabled state to this checkbox.
        formLayout.addCheckbox(Field.newAgreement(agreement, null), this).setListener(this);

        if (!TextUtils.isEmpty(product.getSmsInforming())) {
            smsAgreement = new CheckboxControl(getContext());
            smsAgreement.setAgreementText(product.getSmsInforming(), false);
            formLayout.addToLayout(smsAgreement);
        }

        // Hidden at first; it is shown only while the digital card box is checked.
        textInfo = formLayout.addText(getString(R.string.virtual_card_props_2));
        textInfo.setVisibility(View.GONE);
    }

    /**
     * Mirrors the reporting checkbox: checking enables the order button and unchecking disables it
     * again.
     */
    @Override
    public void onCheckedChanged(CompoundButton v, boolean state) {
        viewsState.getBtn().setEnabled(state);
    }

    @Override
    public void setTitle() {
        setTitle(product.getName());
    }

    /**
     * Loads the branches that deliver cards for the picked city of the product's bank; position
     * goes to the listener with the result.
     */
    @Override
    public void cityChanged(String cityId, int position) {
        sendRequest(GetCityFilialsRequest.forCardDelivery(product.getBankId(), cityId)
                .addListener(new GetCityFilialsRequest.GetDepartmentsListener(this, position)));
    }

    /**
     * Absent controls give null, except the digital card flag, which is false when its checkbox
     * was never created.
     */
    @Override
    protected Request createRequest() {
        return new IssueCardRequest(product.getId(), currency.getCode(), system.getId(), type.getId(),
                cardholderControl == null ? null : cardholderControl.getValue(),
                codewordControl == null ? null : codewordControl.getValue(),
                departmentControl == null ? null : departmentControl.getValue(),
                smsAgreement == null ? null : smsAgreement.isChecked(),
                digitalCardCheckBox != null && digitalCardCheckBox.isChecked());
    }

    @Override
    public String getConfirmMessage() {
        return getString(R.string.unformal_application_complete);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_card_issue", null);
    }

    @Override
    public int getBackStepCountAfterConfirm() {
        return 2;//вернемся на 2 шага назад после подтверждения
    }
}
