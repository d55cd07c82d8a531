/*
 * Runs the early loan repayment form. requestData reads the loan from the arguments, fills the
 * header views and wires the mode and reduce radio groups and the date and amount controls. It
 * then fetches repayment parameters into form, unless saved state already holds them. The first
 * response goes through FormRequestListener, which also sets each mode's allowed date range. A
 * valid date change re-requests the parameters for that date, and ChangeDateRequestListener
 * refreshes the page. updatePage fills the controls from the selected mode's repayment block, and
 * createRequest turns the current selections into a send request.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetEarlyRepaymentParamsRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.SendEarlyRepaymentRequest;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.EarlyRepaymentParams;
import ru.taltavia.faktura.multibank.model.Loan;
import ru.taltavia.faktura.multibank.model.forms.DateControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.FragmentHelper;
import ru.taltavia.faktura.multibank.ui.dialog.calendar.LastDateData;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuHelper;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuLayout;
import ru.taltavia.faktura.multibank.ui.view.HideEmptyTextView;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.TimeUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.request.Request;

/**
 * Экран досрочного погашения.
 *
 */
public class LoanEarlyRepaymentFragment extends FormFragment implements RadioGroup.OnCheckedChangeListener {
    /**
     * Bundle key under which form is saved in onSaveInstanceState and read back in requestData.
     */
    private static final String FORM_KEY = "form_key";
    /**
     * Loan being repaid, read from the arguments; its id goes into every request and its product
     * name into the date control tags.
     */
    protected Loan loan;
    /**
     * Latest server parameters. They are replaced by each listener response and by restored state.
     * The validators, updatePage and setCurrentAmount read the partial or full repayment block
     * from here.
     */
    protected EarlyRepaymentParams form;
    private DateControl dateControl;
    /**
     * Partial or full repayment choice; its checked id selects which repayment block of form
     * applies.
     */
    private ru.taltavia.faktura.multibank.ui.view.RadioGroup mode;
    private TextView comment;
    /**
     * Choice between reducing term and reducing amount; createRequest reads it only while the
     * group is visible.
     */
    private ru.taltavia.faktura.multibank.ui.view.RadioGroup reduce;
    private TextboxControl amountControl;
    private HideEmptyTextView bottomInfoBlock;


    @Override
    protected int getLayout() {
        return R.layout.fragment_early_repayment_form;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Only this view is looked up here; the other controls are found in requestData through
        // formLayout.
        bottomInfoBlock = view.findViewById(R.id.bottomInfoBlock);
        return view;
    }

    @Override
    protected void requestData(Bundle savedInstanceState) {
        if (getArguments() != null) {
            loan = ProductDetailFragment.getLoan(getArguments());
        }
        // Without a loan none of the controls below are bound and no parameters request is sent.
        if (loan != null) {
            View loanCodesHolder = viewsState.getContent().findViewById(R.id.loan_codes);
            ((TextView) loanCodesHolder.findViewById(R.id.name)).setText(loan.getProductName());
            ((TextView) loanCodesHolder.findViewById(R.id.contract)).setText(loan.hasName() ? loan.getHint() : null);
            String closeDate = loan.getMaturityDate();
            if (!TextUtils.isEmpty(closeDate)) {
                ((TextView) loanCodesHolder.findViewById(R.id.close_date)).setText(
                        String.format("%s: %s", getString(R.string.loans_detail_date_of_end_contract), closeDate));
            }

            mode = formLayout.findViewById(R.id.mode);
            reduce = formLayout.findViewById(R.id.reduce);

            if (FakturaApp.isLiteMode()) {
                mode.setBackgroundResource(R.drawable.item_bg_rounded_padding);
                reduce.setBackgroundResource(R.drawable.item_bg_rounded_padding);
            }

            dateControl = formLayout.findViewById(R.id.date);
            // Each mode gets its own saved-date data, keyed by the tag from getLoanFragmentTag for
            // the currently checked mode id.
            dateControl.setSaveAndLoadLastDate(false);
            dateControl.initSaveData(getActivity(), getLoanFragmentTag(mode.getCheckedRadioButtonId()));
            amountControl = formLayout.findViewById(R.id.amount);
            amountControl.addValidator(Validator.SUM_VALIDATOR);
            amountControl.setCurrency(loan.getCurrency());

            comment = formLayout.findViewById(R.id.comment);


            mode.setOnCheckedChangeListener(this);
            // Mode buttons the loan does not allow are hidden, so only the permitted repayment
            // kinds can be chosen.
            if (!loan.canEarlyRepayment()) {
                mode.findViewById(R.id.partial).setVisibility(View.GONE);
            }
            if (!loan.canEarlyFullRepayment()) {
                mode.findViewById(R.id.full).setVisibility(View.GONE);
            }

            // The amount check is skipped while the field is read-only, as for a fixed full
            // amount. Otherwise it applies the validators of the checked mode's block, or a null
            // list when that block is absent.
            amountControl.addValidator(new Validator(Validator.ValidatorType.SPECIFIC, null, null) {
                @Override
                protected String specificValidate(String value) {
                    if (amountControl.isReadOnly())
                        return null;
                    final List validators;
                    if (mode.getCheckedRadioButtonId() == R.id.partial) {
                        EarlyRepaymentParams.EarlyRepayment partialRepayment = form.getPartialRepayment();
                        validators = partialRepayment != null ? partialRepayment.getAmountValidators() : null;
                    } else {
                        EarlyRepaymentParams.EarlyRepayment fullRepayment = form.getFullRepayment();
                        validators = fullRepayment != null ? fullRepayment.getAmountValidators() : null;
                    }
                    return Validator.validate(getContext(), validators, amountControl.getValue(),
                            Field.Input.CURRENCYBOX, false);
                }
            });
            // Same scheme as the amount check, but with the block's date validators passed to
            // validateDates.
            dateControl.addValidator(new Validator(Validator.ValidatorType.SPECIFIC, null, null) {
                @Override
                protected String specificValidate(String value) {
                    if (dateControl.isReadOnly())
                        return null;
                    final List validators;
                    if (mode.getCheckedRadioButtonId() == R.id.partial) {
                        EarlyRepaymentParams.EarlyRepayment partialRepayment = form.getPartialRepayment();
                        validators = partialRepayment != null ? partialRepayment.getDateValidators() : null;
                    } else {
                        EarlyRepaymentParams.EarlyRepayment fullRepayment = form.getFullRepayment();
                        validators = fullRepayment != null ? fullRepayment.getDateValidators() : null;
                    }
                    return Validator.validateDates(getContext(), validators, dateControl.getValue());
                }
            });

            // formLayout is marked updating while updatePage sets dates programmatically, so those
            // changes send nothing. Only a user change that passes validation re-requests the
            // parameters for the new date.
            dateControl.setCallable(() -> {
                if (!formLayout.isUpdating() && dateControl.validate())
                    changeEvent(dateControl.getValue());
            });

            // When restored state holds the parameters, the initial network request is skipped.
            if (savedInstanceState != null) {
                form = savedInstanceState.getParcelable(FORM_KEY);
                if (form != null)
                    return;
            }
            // A null date asks the server for its default parameters.
            sendRequest(new GetEarlyRepaymentParamsRequest(loan.getId(), null)
                    .addListener(new FormRequestListener(this)));
        }
    }

    /**
     * Re-requests the parameters for the chosen date; the response is handled by
     * ChangeDateRequestListener.
     */
    private void changeEvent(String date) {
        sendRequest(new GetEarlyRepaymentParamsRequest(loan.getId(), date).addListener(new ChangeDateRequestListener(this)));
    }

    /**
     * Throws NoValidFormException when no parameters were loaded. The reduce buttons are visible
     * only when the server supplies a mode. ANY keeps both buttons, while AMOUNT or TERM leaves
     * just the matching one. For example, TERM hides reduce_amount, shows reduce_time, and
     * checkOnlyVisibleButton is called on reduce.
     */
    @Override
    protected void createForm() throws NoPayAccountsException, NoValidFormException {
        if (form == null) {
            throw new NoValidFormException(getString(R.string.loans_early_repayment_error));
        }
        EarlyRepaymentParams.Mode formMode = form.getMode();

        for (int i = 0; i < reduce.getChildCount(); i++) {
            View v = reduce.getChildAt(i);
            v.setVisibility(formMode != null ? View.VISIBLE : View.GONE);
        }
        if (formMode != null && formMode != EarlyRepaymentParams.Mode.ANY) {
            reduce.findViewById(R.id.reduce_amount)
                    .setVisibility(formMode == EarlyRepaymentParams.Mode.AMOUNT ? View.VISIBLE : View.GONE);
            reduce.findViewById(R.id.reduce_time)
                    .setVisibility(formMode == EarlyRepaymentParams.Mode.TERM ? View.VISIBLE : View.GONE);
            reduce.checkOnlyVisibleButton();
        }
        mode.checkOnlyVisibleButton();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A mode switch refreshes the page including the amount defaults, then retags the date
        // control so it uses that mode's saved date and period.
        updatePage(checkedId, true);
        dateControl.setControlTag(getLoanFragmentTag(checkedId));
    }

    private String getLoanFragmentTag(int checkedId) {
        // The tag is the fragment tag, the product name and the numeric radio id joined as a
        // string, which gives the two modes distinct keys matching those used in
        // setPeriodDateRepayment.
        return FragmentHelper.getTag(this) + loan.getProductName() + checkedId;
    }

    /**
     * Called after a date response. It refreshes without resetting the amount defaults, then
     * stores the currently selected year, month and day under the mode's tag.
     */
    private void onDateChange(int checkedId) {
        updatePage(checkedId, false);
        dateControl.setCurrentDate(new LastDateData(getLoanFragmentTag(checkedId),
                dateControl.getDate().get(Calendar.YEAR),
                dateControl.getDate().get(Calendar.MONTH),
                dateControl.getDate().get(Calendar.DAY_OF_MONTH)), false);
    }

    private void updatePage(int checkedId, boolean setAmount) {
        // The updating flag suppresses the date callback for the whole refresh and is cleared at
        // the end.
        formLayout.setUpdating(true);
        EarlyRepaymentParams.EarlyRepayment repayment = null;
        boolean full = false;
        // Any id other than partial or full leaves repayment null, which hides the date control
        // below.
        switch (checkedId) {
            case R.id.partial:
                repayment = form.getPartialRepayment();
                reduce.setVisibility(View.VISIBLE);
                break;
            case R.id.full:
                repayment = form.getFullRepayment();
                full = true;
                reduce.setVisibility(View.GONE);
                break;
        }
        if (repayment != null) {
            // Which date becomes the default depends on the mode. Partial uses chooseCurrentDate
            // when the date is read-only and getCurrentDate when it is editable; full does the
            // opposite.
            boolean readOnly = !repayment.isDateCanBeChanged();
            if (checkedId == R.id.partial)
                dateControl.setDefValue(readOnly ? repayment.chooseCurrentDate() : repayment.getCurrentDate());
            else
                dateControl.setDefValue(readOnly ? repayment.getCurrentDate() : repayment.chooseCurrentDate());
            // In full mode an editable date with no value has its current date cleared.
            if (!readOnly && full && TextUtils.isEmpty(dateControl.getValue())) {
                dateControl.setCurrentDate(null, false);
            }
            dateControl.setReadOnly(readOnly);
            // The date is shown only if the server does not hide it and it either has a value or
            // is editable. For example, a read-only control with an empty value is hidden.
            dateControl.setVisibility(
                    !repayment.isHidePaymentDate() && (!TextUtils.isEmpty(dateControl.getValue()) || !readOnly)
                            ? View.VISIBLE : View.GONE);
            // A server-provided current amount is written into the field on every refresh,
            // including date responses.
            updateSumAmount(repayment.getCurrentAmount());
        } else {
            dateControl.setVisibility(View.GONE);
        }
        // Default value and read-only state of the amount are reset only on a mode switch.
        if (setAmount)
            setCurrentAmount(form);
        comment.setText(repayment != null ? UiUtils.getHtmlFromString(repayment.getComment()) : null);
        // The bottom text is replaced only when the server sends an info block; otherwise the
        // previous text stays.
        if (form.getInfoBlock() != null) {
            bottomInfoBlock.setText(form.getInfoBlock().getBottomInfoBlock());
        }
        formLayout.setUpdating(false);
    }

    private void updateSumAmount(Double amount) {
        // A null amount leaves the field unchanged; 1500.0 becomes the text "1500.0".
        if (amount != null) {
            amountControl.setValue(String.valueOf(amount));
        }
    }

    private void setCurrentAmount(EarlyRepaymentParams form) {
        if (form != null) {
            // Partial repayment always keeps the amount editable, with chooseCurrentAmount as the
            // default.
            if (mode.getCheckedRadioButtonId() == R.id.partial) {
                EarlyRepaymentParams.EarlyRepayment partialRepayment = form.getPartialRepayment();
                Double amount = partialRepayment != null ? partialRepayment.chooseCurrentAmount() : null;
                amountControl.setNewDefValue(amount != null ? String.valueOf(amount) : null);
                amountControl.setReadOnly(false);
            } else {
                EarlyRepaymentParams.EarlyRepayment fullRepayment = form.getFullRepayment();
                Double currentAmount = fullRepayment != null ? fullRepayment.getCurrentAmount() : null;
                // Full repayment makes the amount read-only exactly when the server gives a
                // current amount, which also turns off the amount validator.
                if (currentAmount == null)
                    amountControl.setReadOnly(false);
                else
                    amountControl.setReadOnly(true);
                amountControl.setNewDefValue(
                        currentAmount != null ? String.valueOf(currentAmount) : null);
            }
        }
    }

    @Override
    protected Request createRequest() {
        EarlyRepaymentParams.Mode repaymentMode = null;

        // The reduce group is hidden in full mode by updatePage, so only a visible group with a
        // checked button yields TERM or AMOUNT. Otherwise the mode is sent as null.
        if(reduce.getVisibility() == View.VISIBLE){
            if (reduce.getCheckedRadioButtonId() == R.id.reduce_time)
                repaymentMode = EarlyRepaymentParams.Mode.TERM;
            else if(reduce.getCheckedRadioButtonId() == R.id.reduce_amount)
                repaymentMode = EarlyRepaymentParams.Mode.AMOUNT;

        }

        return new SendEarlyRepaymentRequest(loan.getId(),
                mode.getCheckedRadioButtonId() == R.id.full,
                amountControl.getDoubleValue(),
                dateControl.getValue(),
                repaymentMode != null ? repaymentMode.name() : null);
    }

    @Override
    public void setTitle() {
        setTitle(R.string.loans_early_repayment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Storing the parameters lets requestData skip the initial fetch after recreation.
        outState.putParcelable(FORM_KEY, form);
    }

    @Override
    public String getConfirmMessage() {
        return getString(R.string.application_complete,
                getString(R.string.application_complete_go_to));
    }

    @Override
    public String getClickableSpanText() {
        // The clickable link text is offered only when the documents drawer item has a positive
        // order; onSpanClick selects that same item.
        return DrawerMenuHelper.DOCS_ORDER > 0
                ? getString(R.string.application_complete_go_to)
                : null;
    }

    @Override
    public void onSpanClick() {
        DrawerMenuLayout drawerMenu = getDrawerMenu();
        if (drawerMenu != null)
            drawerMenu.setSelectedItem(DrawerMenuHelper.DOCS_ORDER);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_loan_early_repayment", null);
    }

    /**
     * Handles the initial parameters response. It stores the parsed parameters, calls checkForm,
     * and sets the per-mode date ranges when parameters arrived.
     */
    private static class FormRequestListener extends InsteadOfContentRequestListener<LoanEarlyRepaymentFragment> {

        FormRequestListener(LoanEarlyRepaymentFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            fragment.form = bundle.getParcelable("json/getEarlyRepaymentParams");
            fragment.checkForm();
            if (fragment.form != null)
                fragment.setPeriodDateRepayment(fragment.form);
        }
    }

    /**
     * Handles responses to changeEvent. It stores the new parameters and refreshes the page for
     * the checked mode without resetting the amount defaults.
     */
    private static class ChangeDateRequestListener extends OverContentRequestListener<LoanEarlyRepaymentFragment> {

        ChangeDateRequestListener(LoanEarlyRepaymentFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            fragment.form = bundle.getParcelable("json/getEarlyRepaymentParams");
            fragment.onDateChange(fragment.mode.getCheckedRadioButtonId());
        }
    }

    /**
     * Registers the min and max payment dates of each repayment block under that mode's tag. A
     * missing block or date gives a null bound.
     */
    private void setPeriodDateRepayment(EarlyRepaymentParams earlyRepaymentParams){
        EarlyRepaymentParams.EarlyRepayment partialPayment = earlyRepaymentParams.getPartialRepayment();
        EarlyRepaymentParams.EarlyRepayment fullPayment = earlyRepaymentParams.getFullRepayment();
        dateControl.setPeriodDate(getLoanFragmentTag(R.id.partial),
                getDataValue(partialPayment, false), getDataValue(partialPayment, true));
        dateControl.setPeriodDate(getLoanFragmentTag(R.id.full),
                getDataValue(fullPayment, false), getDataValue(fullPayment, true));
    }

    /**
     * Returns the block's max date when isMax is true and its min date otherwise, converted by
     * TimeUtils.getMilSecDate, or null if the block or that date is missing.
     */
    private Long getDataValue(EarlyRepaymentParams.EarlyRepayment earlyRepayment, boolean isMax){
        if (isMax && earlyRepayment != null && earlyRepayment.getMaxPaymentDate() != null){
            return TimeUtils.getMilSecDate(earlyRepayment.getMaxPaymentDate());
        }else if (!isMax && earlyRepayment != null && earlyRepayment.getMinPaymentDate() != null){
            return TimeUtils.getMilSecDate(earlyRepayment.getMinPaymentDate());
        }
        return null;
    }
}
