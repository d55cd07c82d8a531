/*
 * Edits the schedule of an auto payment: an on/off switch, a period type, month or week days, and
 * a begin/end period, with a preview of upcoming payment dates from the server. Each control
 * reports edits through onChangeEvent, which writes the value into serviceSettings and, when a
 * reload is needed, requests new dates. NextPaymentsListener stores those dates and setData lists
 * them. The button validates, passes the AutoPay to the target fragment if it implements
 * AutoPaySettings, and goes back. The form's updating flag keeps the initial filling-in from
 * counting as a user edit.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.NextAutoPaymentsRequest;
import ru.taltavia.faktura.multibank.model.AutoPay;
import ru.taltavia.faktura.multibank.model.NextAutoPayments;
import ru.taltavia.faktura.multibank.model.TemplateServiceSettings;
import ru.taltavia.faktura.multibank.model.forms.ComboboxControl;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.multibank.model.forms.MonthDaysControl;
import ru.taltavia.faktura.multibank.model.forms.PeriodControl;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.model.forms.WeekDaysControl;
import ru.taltavia.faktura.multibank.ui.animation.AnimUtils;
import ru.taltavia.faktura.multibank.ui.dialog.MonthDialog;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.network.request.Request;

public class RegularPayFragment extends DataDroidFragment implements ValidateControl.ChangeEventHost,
        View.OnClickListener, MonthDialog.IChooseMonthDaysListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Argument key for the settings; the other keys are request keys given to the controls and
     * handed back to onChangeEvent to name the control that changed.
     */
    private static final String SETTINGS_KEY = "settings_key";
    private static final String PERIOD_KEY = "period";
    private static final String PERIOD_TYPE_KEY = "periodt";
    private static final String MONTH_KEY = "month";
    private static final String WEEK_KEY = "week";
    private View disabledBlock;
    private ViewState viewState;
    private FormLayout formLayout;
    protected TemplateServiceSettings serviceSettings;
    private ComboboxControl periodTypeControl;
    private MonthDaysControl monthDaysControl;
    private WeekDaysControl weekDaysControl;
    private PeriodControl periodControl;
    private Switch autopayEnabledControl;
    private ViewGroup nextPaymentViewGroup;
    /**
     * Becomes true on the first reload-requiring change made while the form is not updating, and
     * is never reset. While it is false, validate passes without checking the preview.
     */
    private boolean userChangedFields;

    public static Fragment newInstance(TemplateServiceSettings serviceSettings) {
        Fragment fragment = new RegularPayFragment();
        Bundle bundle = new Bundle();
        // The arguments hold the result of cloneForAutoPay. All edits in this screen go to that
        // object, and the caller gets back only its AutoPay.
        bundle.putParcelable(SETTINGS_KEY, TemplateServiceSettings.cloneForAutoPay(serviceSettings));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was created through newInstance; without arguments this line fails.
        serviceSettings = getArguments().getParcelable(SETTINGS_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_regular_pay, container, false);

        // ViewState wraps only the next-payments block, so progress and empty states replace the
        // date list and leave the form visible. Its content view is the group the dates are added
        // to.
        viewState = new ViewState(view.findViewById(R.id.next_payments_block), savedInstanceState, true, -1);
        nextPaymentViewGroup = (ViewGroup) viewState.getContent();

        disabledBlock = view.findViewById(R.id.disable_block);
        autopayEnabledControl = (Switch) view.findViewById(R.id.autopay_enabled);
        autopayEnabledControl.setOnCheckedChangeListener(this);

        formLayout = (FormLayout) view.findViewById(R.id.form_layout);
        periodTypeControl = (ComboboxControl) formLayout.findViewById(R.id.period_type);
        periodTypeControl.setReqKey(PERIOD_TYPE_KEY).setFragment(this);
        weekDaysControl = (WeekDaysControl) formLayout.findViewById(R.id.week_control);
        weekDaysControl.setReqKey(WEEK_KEY).setFragment(this);
        monthDaysControl = (MonthDaysControl) formLayout.findViewById(R.id.month_control);
        monthDaysControl.setReqKey(MONTH_KEY).setFragment(this);
        periodControl = (PeriodControl) formLayout.findViewById(R.id.period);
        periodControl.setReqKey(PERIOD_KEY).setFragment(this);

        view.findViewById(R.id.btn).setOnClickListener(this);

        // The listener is registered before this call, so an initial value that differs from the
        // layout's state already fades the disabled block.
        autopayEnabledControl.setChecked(serviceSettings.isAutoPayActive());

        // While updating, change events do not set userChangedFields.
        formLayout.setUpdating(true);
        String periodType = serviceSettings.getAutoPayPeriodType();
        periodTypeControl.setNewDefValue(periodType);
        periodTypeControl.validateLoadedData(AutoPay.PeriodType.getPeriodTypes());
        // Only the control that matches the saved type gets the saved days. The other control is
        // preset to today and hidden. Example: with type WEEK on the 15th, the month control gets
        // day 15 and is hidden, and the week control shows the stored days.
        GregorianCalendar calendar = new GregorianCalendar();
        boolean isMonth = AutoPay.PeriodType.MONTH.name().equals(periodType);
        boolean isWeek = AutoPay.PeriodType.WEEK.name().equals(periodType);
        if (isMonth) {
            monthDaysControl.setPeriodDays(serviceSettings.getPeriodDays());
        } else {
            monthDaysControl.setCalendarDay(calendar.get(Calendar.DAY_OF_MONTH));
            monthDaysControl.setVisibility(View.GONE);
        }
        if (isWeek) {
            weekDaysControl.setPeriodDays(serviceSettings.getPeriodDays());
        } else {
            weekDaysControl.setCalendarDay(calendar.get(Calendar.DAY_OF_WEEK));
            weekDaysControl.setVisibility(View.GONE);
        }
        periodControl.setDefValues(serviceSettings.getAutoPayPeriodBegin(), serviceSettings.getAutoPayPeriodEnd());

        // Without cached dates, the two calls copy the initial period type and period into
        // serviceSettings without a reload, and then a single request is sent. Because the form is
        // updating and reload is false, userChangedFields stays false.
        if (serviceSettings.getNextAutoPayments() == null) {
            onChangeEvent(PERIOD_TYPE_KEY, false);
            onChangeEvent(PERIOD_KEY, false);
            requestNextPayments();
        } else {
            setData();
        }
        formLayout.setUpdating(false);
        return view;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.edit_autopayment);
    }

    /**
     * The form is always validated. The result is true when the switch is off or nothing was
     * edited. Otherwise it is true only if the form is valid, containsRequestsOnlyWithError holds,
     * and the preview has dates. When containsRequestsOnlyWithError holds but there are no dates,
     * the empty text turns to the error colour. A valid form that fails these tests returns false
     * without a colour change beyond the reset.
     */
    private boolean validate() {
        boolean skipValidationDueToInactiveTemplate = !autopayEnabledControl.isChecked() || !userChangedFields;
        boolean validation = formLayout.validate();
        if (!skipValidationDueToInactiveTemplate && validation) {
            final NextAutoPayments nextAutoPayments = this.serviceSettings.getNextAutoPayments();
            final boolean hasDateTime = nextAutoPayments != null && nextAutoPayments.hasDates();
            final boolean containsRequestsOnlyWithError = containsRequestsOnlyWithError();
            TextView tv = viewState.getEmptyTextView();
            tv.setTextColor(containsRequestsOnlyWithError && !hasDateTime ? UiUtils.ERROR_COLOR : UiUtils.EMPTY_TEXT_COLOR);
            return containsRequestsOnlyWithError && hasDateTime;
        }
        return skipValidationDueToInactiveTemplate;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn:
                if (!validate()) {
                    return;
                }
                // The switch state reaches the settings only here; requestNextPayments had forced
                // the flag to true.
                serviceSettings.setAutoPayActive(autopayEnabledControl.isChecked());
                Fragment fragment = getTargetFragment();
                // With no suitable target fragment the edits are dropped, but the screen still
                // closes.
                if (fragment instanceof AutoPaySettings) {
                    ((AutoPaySettings) fragment).setAutoPaySettings(serviceSettings.getAutoPay());
                }
                onBackPressed();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        AnimUtils.fade(disabledBlock, autopayEnabledControl.isChecked(), true, AnimUtils.SHORT_DURATION);
    }

    @Override
    public void onChangeEvent(String reqKey, boolean isReloadRequired) {
        // The flag stays true once set.
        userChangedFields = userChangedFields || (isReloadRequired && !formLayout.isUpdating());
        if (reqKey != null) {
            String typeOfPaymentPeriod;
            switch (reqKey) {
                // Shows the day control for the chosen type and passes its days; any other type
                // passes null days and hides both controls.
                case PERIOD_TYPE_KEY:
                    typeOfPaymentPeriod = periodTypeControl.getValue();
                    ArrayList<Integer> days = null;
                    if (AutoPay.PeriodType.MONTH.name().equals(typeOfPaymentPeriod)) {
                        monthDaysControl.setVisibility(View.VISIBLE);
                        weekDaysControl.setVisibility(View.GONE);
                        days = monthDaysControl.getPeriodDays();
                    } else if (AutoPay.PeriodType.WEEK.name().equals(typeOfPaymentPeriod)) {
                        monthDaysControl.setVisibility(View.GONE);
                        weekDaysControl.setVisibility(View.VISIBLE);
                        days = weekDaysControl.getPeriodDays();
                    } else {
                        monthDaysControl.setVisibility(View.GONE);
                        weekDaysControl.setVisibility(View.GONE);
                    }
                    serviceSettings.setAutoPayPeriodType(typeOfPaymentPeriod, days);
                    break;
                // Day edits are stored only when that control's type is the selected one, so a
                // hidden control cannot overwrite the period days.
                case WEEK_KEY:
                    typeOfPaymentPeriod = periodTypeControl.getValue();
                    if (AutoPay.PeriodType.WEEK.name().equals(typeOfPaymentPeriod)) {
                        serviceSettings.setPeriodDays(weekDaysControl.getPeriodDays());
                    }
                    break;
                case MONTH_KEY:
                    typeOfPaymentPeriod = periodTypeControl.getValue();
                    if (AutoPay.PeriodType.MONTH.name().equals(typeOfPaymentPeriod)) {
                        serviceSettings.setPeriodDays(monthDaysControl.getPeriodDays());
                    }
                    break;
                case PERIOD_KEY:
                    serviceSettings.setAutoPayPeriodBegin(periodControl.getPeriodBegin());
                    serviceSettings.setAutoPayPeriodEnd(periodControl.getPeriodEnd());
                    break;
            }
        }
        if (isReloadRequired) {
            requestNextPayments();
        }
    }

    /**
     * Empties requestList and the cached dates before sending, so setData and validate see no
     * stale preview. The settings are marked active before the request is built.
     */
    private void requestNextPayments() {
        requestList.clear();
        serviceSettings.setNextAutoPayments(null);
        serviceSettings.setAutoPayActive(true);

        Request request = new NextAutoPaymentsRequest(serviceSettings).addListener(new NextPaymentsListener(this));
        sendRequest(request);
    }

    /**
     * Removes the old dates before the base progress is shown, so the block is drawn again from
     * scratch.
     */
    @Override
    protected void addProgress() {
        super.addProgress();
        // will redraw the whole block
        nextPaymentViewGroup.removeAllViews();
    }

    @Override
    public boolean stealNextAction(boolean next) {
        return formLayout.stealNextAction(next, getActivity());
    }

    @Override
    public boolean isUpdatingForm() {
        return formLayout.isUpdating();
    }

    /**
     * The colour is reset because validate may have turned it red. No payments object shows
     * no_objects; an object with no dates shows its own message; otherwise one inflated row is
     * added per date string.
     */
    private void setData() {
        viewState.getEmptyTextView().setTextColor(UiUtils.EMPTY_TEXT_COLOR);
        final NextAutoPayments nextAutoPayments = serviceSettings.getNextAutoPayments();
        final List<String> dates = nextAutoPayments == null ? null : nextAutoPayments.getDates();
        if (dates == null || dates.isEmpty()) {
            if (nextAutoPayments == null) {
                viewState.setEmptyShow(R.string.no_objects);
            } else {
                viewState.setEmptyShow(nextAutoPayments.getMessage());
            }
            return;
        }
        nextPaymentViewGroup.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (String date : dates) {
            TextView view = (TextView) inflater.inflate(R.layout.next_auto_payment, nextPaymentViewGroup, false);
            view.setText(date);
            nextPaymentViewGroup.addView(view);
        }
        viewState.setContentShow();
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    /**
     * Callback from MonthDialog; only the selected days are applied to the month control, and
     * index is not used.
     */
    @Override
    public void onItemClick(int index, ArrayList<Integer> selectedDays) {
        monthDaysControl.setPeriodDays(selectedDays);
    }

    /**
     * Reads the dates under "bundle.next.auto", stores them in the settings, and redraws the
     * block.
     */
    protected static class NextPaymentsListener extends InsteadOfContentRequestListener<RegularPayFragment> {

        NextPaymentsListener(RegularPayFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            final RegularPayFragment mFragment = this.fragment;
            mFragment.serviceSettings.setNextAutoPayments((NextAutoPayments) bundle.getParcelable("bundle.next.auto"));
            mFragment.setData();
        }
    }

    /**
     * Implemented by the target fragment to receive the edited AutoPay when the button is pressed.
     */
    public interface AutoPaySettings {
        void setAutoPaySettings(AutoPay autoPay);
    }
}
