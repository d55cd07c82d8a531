/*
 * Books a bank callback: it loads a callback form for a bank and a date from the server, then
 * builds theme, date and time fields from it. Changing the date fetches the form again for that
 * date, and the listener replaces the form and refreshes the time list. The loaded form is put
 * into saved state, so a restored fragment skips the first request. On submit, all form fields are
 * sent with the bank id.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Date;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.CallBackRequest;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.CallBackForm;
import ru.taltavia.faktura.multibank.model.CallbackTheme;
import ru.taltavia.faktura.multibank.model.forms.Callable;
import ru.taltavia.faktura.multibank.model.forms.ComboboxControl;
import ru.taltavia.faktura.multibank.model.forms.DateControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.TimeUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.request.Request;

public class CallbackFragment extends FormFragment implements Callable {

    private static final String BANK_ID = "acbaid";
    private static final String SAVED_FORM = "saved_form";
    /**
     * Callback date range in milliseconds: 1000*60*60*24*364 = 31,449,600,000, or 364 days.
     */
    private final long MAX_TIME_CALLBACK = 1000L * 60 * 60 * 24 * 364;
    private ComboboxControl themeControl;
    private Long headerBankId;
    private CallBackForm form;
    private TextView commentText;
    private ComboboxControl timeControl;
    private DateControl dateControl;

    public static Fragment newInstance(long bankId) {
        Fragment fragment = new CallbackFragment();
        Bundle args = new Bundle();
        args.putLong(BANK_ID, bankId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The date control is built here, ahead of createForm that adds it, and limited to the
        // range from now to 364 days ahead.
        long currentTime = new Date().getTime();
        dateControl = new DateControl(getContext());
        dateControl.setCurrentDate(null, false);
        dateControl.setPeriodDate(currentTime, currentTime + MAX_TIME_CALLBACK);
    }

    @Override
    protected void requestData(@Nullable Bundle bundle) {
        Bundle args = getArguments();
        // getLong returns 0 when the key is missing, so headerBankId is null only when there are
        // no arguments at all.
        headerBankId = args == null ? null : args.getLong(BANK_ID);

        form = bundle == null ? null : (CallBackForm) bundle.getParcelable(SAVED_FORM);

        // Fetches only when no form was restored, using today's date in server format.
        if (form == null)
            sendDataReqest(TimeUtils.formatServerDate(new Date()));

        // The submit button reads "call me back" whether the form was restored or is still
        // loading.
        viewsState.setBtnText(R.string.call_me_back);
    }

    @Override
    protected void createForm() throws NoPayAccountsException, NoValidFormException {
        // A missing or invalid form stops form creation with the generic server error message.
        if (form == null || !form.isValid()) throw new NoValidFormException(getString(R.string.server_error_code_1));

        // The theme combobox exists only when the form has themes, so themeControl stays null
        // otherwise.
        if (form.getThemes() != null && !form.getThemes().isEmpty())
            themeControl = formLayout.addCombobox(Field.newCombobox("theme", R.string.callback_subject, null, true, null))
                    .validateLoadedData(form.getThemes());

        // Each date change requests the form for the new date, and FormRequestListener then
        // reloads the time list.
        formLayout.addControl(dateControl, Field.newDate("date", R.string.callback_date, true, true, null))
                .setChangeListener(i -> sendDataReqest(dateControl.getValue()));

        List times = hasTimeList() ? form.getTimes() : null;
        // The time combobox is always created, even when empty, so the listener can fill it and
        // show it after a later date change.
        timeControl = formLayout.addCombobox(Field.newCombobox("time", R.string.callback_time, times, true, null));
        timeControl.setVisibility(hasTimeList() ? View.VISIBLE : View.GONE);

        commentText = formLayout.addText(null);

        // The comment text is filled from the selected theme only when a theme combobox exists.
        if (themeControl != null) {
            themeControl.setCallable(this);
            methodToPass();
        }

        // The phone note is shown only when the form has a phone, and in lite mode its text is
        // white.
        if (!TextUtils.isEmpty(form.getPhone())) {
            formLayout.addToLayout(UiUtils.getSpace(getContext(), Metrics.EDGE_MARGIN));
            TextView phone = formLayout.addText(UiUtils.getHtmlFromString(getString(R.string.we_callback_you, form.getPhone())));
            if (FakturaApp.isLiteMode())
                phone.setTextColor(Color.WHITE);
        }
    }

    private void sendDataReqest(String s) {
        Request request = CallBackRequest.requestForm(headerBankId, s)
                .addListener(new FormRequestListener(this));
        sendRequest(request);
    }

    private boolean hasTimeList() {
        return form.getTimes() != null && !form.getTimes().isEmpty();
    }

    @Override
    public void methodToPass() {
        ComboboxAdapter.IItem item = themeControl.getSelectItem();
        // A selection that is not a CallbackTheme leaves the previous comment text unchanged.
        if (item instanceof CallbackTheme)
            commentText.setText(((CallbackTheme) item).getComment());
    }

    @Override
    public void setTitle() {
        setTitle(R.string.book_callback);
    }

    @Override
    protected Request createRequest() {
        // Every field added to the form layout, including theme, date and time, is sent with the
        // bank id.
        return CallBackRequest.action(headerBankId, formLayout.getFields());
    }

    @Override
    public String getConfirmMessage() {
        return getString(R.string.request_for_call_back_is_accepted);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_call_back", null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The form can still be null if the first response has not arrived, in which case null is
        // saved and requestData fetches it again.
        outState.putParcelable(SAVED_FORM, form);
    }

    protected static class FormRequestListener extends InsteadOfContentRequestListener<CallbackFragment> {

        FormRequestListener(CallbackFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            getViewState().progressHide();

            // The new response replaces the whole form, and checkForm runs before the time list is
            // reloaded and its visibility recomputed from the new form.
            fragment.form = bundle.getParcelable("json/callBackForm");

            fragment.checkForm();
            fragment.timeControl.validateLoadedData(fragment.form.getTimes());
            fragment.timeControl.setVisibility(fragment.hasTimeList() ? View.VISIBLE : View.GONE);
        }
    }
}
