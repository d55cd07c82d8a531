/*
 * Shows a currency-exchange transfer between two accounts for confirmation, with the quoted rate
 * and a countdown of how long it stays valid, and sends the transfer when the button is pressed.
 * All inputs arrive through the arguments bundle built by newInstance and read in onCreateView,
 * and updateView renders the rate and sums and starts a one-second Timer. When the countdown runs
 * out, a fresh rate is requested at once; when a warning is dismissed unconfirmed, a confirm
 * dialog is denied or cancelled, or a request error arrives, notValidRate is set so that the next
 * press fetches a new rate instead of transferring. A new rate comes back through
 * OnlineRateRequestListener and setOnlineRate into updateView, which restarts the countdown. The
 * sums fixed at the press are kept in fields so that send3Ds20request can resend the same
 * transfer.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetOnlineRateRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.TransferRequest;
import ru.taltavia.faktura.multibank.model.OnlineRate;
import ru.taltavia.faktura.multibank.model.PayProduct;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.adapter.AccountsSpinnerAdapter;
import ru.taltavia.faktura.multibank.ui.dialog.ConfirmDialog;
import ru.taltavia.faktura.multibank.ui.dialog.ISimpleDialogListener;
import ru.taltavia.faktura.multibank.ui.dialog.WarningDialogFragment;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

/**
 * Подтверждение перевода между счётами
 */
public class ConfirmExchangeTransferFragment extends DataDroidFragment implements ISimpleDialogListener, ConfirmDialog.DeniedListener, WarningDialogFragment.IWarningShowListener {

    /**
     * Bundle keys written by newInstance and read back in onCreateView.
     */
    private static final String FROM_PRODUCT = "account_from_key";
    private static final String TO_PRODUCT = "account_to_key";
    private static final String IS_WRITE_OFF = "is_write_off_key";
    private static final String SUM = "sum_key";
    private static final String RATE = "rate_key";
    private static final String PFM_CATEGORY = "pfm_cat";
    private static final String TEMPLATE_ID = "temp_id";
    private TextView timerView;
    private TextView rateComment;
    private Button button;
    /**
     * Seconds left before the quoted rate expires, decremented on the Timer thread by
     * ShowTimerTask.
     */
    private int time = 0;
    private Timer timer;
    private double sum;
    private PayProduct fromProduct;
    private PayProduct toProduct;
    /**
     * Set when the shown rate must be refreshed; while true, the button requests a new rate
     * instead of sending the transfer.
     */
    private boolean notValidRate;
    private boolean isWriteOff = false;
    private OnlineRate rate;
    private String pfmCategory;
    private ViewState viewState;

    private SumTextView sumTextViewDebit;
    private SumTextView sumTextViewCredit;
    private View viewCreditTitle;
    private SumTextView sumTextViewHintFrom;
    private SumTextView sumTextViewHintTo;
    /**
     * Amounts fixed when the transfer is sent, reused unchanged by send3Ds20request.
     */
    private double sumFromResult;
    private double sumToResult;
    private String templateId;
    /**
     * Set by clickPositiveButton so that the following warning dismissal does not mark the rate
     * stale.
     */
    private boolean isConfirm = false;

    /**
     * Packs every input into the fragment arguments, which the framework keeps across recreation,
     * so onCreateView can rebuild the screen from them.
     */
    public static Fragment newInstance(PayProduct fromProduct, PayProduct toProduct, double sumFrom, boolean isWriteOff,
                                       OnlineRate onlineRate, String templateId, String pfmCategory) {
        Fragment f = new ConfirmExchangeTransferFragment();
        Bundle args = new Bundle();
        args.putParcelable(FROM_PRODUCT, fromProduct);
        args.putParcelable(TO_PRODUCT, toProduct);
        args.putDouble(SUM, sumFrom);
        args.putBoolean(IS_WRITE_OFF, isWriteOff);
        args.putParcelable(RATE, onlineRate);
        args.putString(TEMPLATE_ID, templateId);
        args.putString(PFM_CATEGORY, pfmCategory);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_confirm_transfer, container, false);
        viewState = new ViewState(root, savedInstanceState, false);
        final Bundle arguments = getArguments();
        fromProduct = arguments.getParcelable(FROM_PRODUCT);
        toProduct = arguments.getParcelable(TO_PRODUCT);
        rate = arguments.getParcelable(RATE);
        sum = arguments.getDouble(SUM);
        templateId = arguments.getString(TEMPLATE_ID);
        pfmCategory = arguments.getString(PFM_CATEGORY);

        // A rate argument is required here, since its expiry is read without a null check;
        // updateView later starts the countdown only when this value is above zero.
        time = rate.getExchangeRateExpireTime();
        timerView = root.findViewById(R.id.timer);
        button = root.findViewById(R.id.btn);
        rateComment = root.findViewById(R.id.rate_comment);

        AccountsSpinnerAdapter.ViewHolder holderFrom =
                new AccountsSpinnerAdapter.ViewHolder(root.findViewById(R.id.account_from));
        // The image worker returned for the source account is handed to the target holder so both
        // rows share it.
        ImageWorker imageWorker = holderFrom.setData(fromProduct, toProduct, true, true, null, false);

        AccountsSpinnerAdapter.ViewHolder holderTo =
                new AccountsSpinnerAdapter.ViewHolder(root.findViewById(R.id.account_to));
        holderTo.setData(toProduct, fromProduct, true, false, imageWorker, false);


        isWriteOff = arguments.getBoolean(IS_WRITE_OFF);

        sumTextViewDebit = root.findViewById(R.id.confirm_exchange_sum_from);
        sumTextViewCredit = root.findViewById(R.id.confirm_exchange_sum_to);
        viewCreditTitle = root.findViewById(R.id.confirm_exchange_sum_to_title);
        sumTextViewHintFrom = root.findViewById(R.id.rate_hint_from);
        sumTextViewHintTo = root.findViewById(R.id.rate_hint_to);

        updateView();

        // Any running countdown is stopped first, so the timer cannot fire a rate request while
        // this press is being handled.
        button.setOnClickListener(view -> {
            if (timer != null)
                timer.cancel();

            // A stale rate resets the button and timer texts and asks for a new rate;
            // sendRequestOnlineCourse returns without a request when rate is null.
            if (notValidRate || rate == null) {
                showValidRate();
                sendRequestOnlineCourse();
            }
            else {
                timerView.setText("");
                // With no expiry the transfer uses the entered sum for both sides, e.g. sum 100
                // gives 100 and 100.
                if (rate != null && rate.getExchangeRateExpireTime() == 0) {
                    sumFromResult = sumToResult = sum;
                } else {
                    // A zero amount in the rate falls back to the entered sum, e.g. getSumFrom 0
                    // and sum 250 give sumFromResult 250.
                    sumFromResult = rate.getSumFrom().doubleValue() != 0 ? rate.getSumFrom().doubleValue() : sum;
                    sumToResult = rate.getSumTo().doubleValue() != 0 ? rate.getSumTo().doubleValue() : sum;
                }
                // Only one side of the amount is sent: the debit amount in write-off mode,
                // otherwise the credit amount, with the rate's calculated sum passed alongside.
                TransferRequest transferRequest = new TransferRequest(fromProduct.getProductId(), toProduct.getProductId(),
                        isWriteOff ? sumFromResult : null,
                        isWriteOff ? null : sumToResult,
                        null,
                        rate.getCalculatedSum(), templateId, pfmCategory, getThreeDsMethodCompId(), getThreeDSServerTransID(),
                        getThreeDSThreeDSMethodURL(), isCode19isAlreadyTaken());
                transferRequest.addListener(new PaymentFragment.ConfirmPaymentListener(this));
                sendRequest(transferRequest);
            }
        });
        return root;
    }

    /**
     * Receives the result of GetOnlineRateRequest; the keyboard is hidden as soon as the listener
     * is created.
     */
    protected static class OnlineRateRequestListener extends OverContentRequestListener<ConfirmExchangeTransferFragment> {
        OnlineRateRequestListener(ConfirmExchangeTransferFragment fragment) {
            super(fragment);
            UiUtils.hideKeyboard(fragment.getActivity());
        }

        @Override
        public void setBundle(Bundle bundle) {
            // The new rate is read from the "saved_bundle_data" entry and handed to setOnlineRate,
            // which redraws the screen.
            fragment.setOnlineRate((OnlineRate) bundle.getParcelable("saved_bundle_data"));
        }
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public void onDestroyView() {
        // Stops the countdown so its task no longer posts to views that are being torn down.
        if (timer != null)
            timer.cancel();
        super.onDestroyView();
    }

    private void updateView() {
        final Context context = getContext();
        // A missing rate, or a zero value on either side, counts as no rate: the empty-rate
        // comment is shown and the credit sum with its title is hidden.
        if (rate == null || rate.getFromValue() == 0 || rate.getToValue() == 0) {
            rateComment.setText(R.string.currency_exchange_empty_course);
            sumTextViewCredit.setVisibility(View.GONE);
            viewCreditTitle.setVisibility(View.GONE);
        } else {
            sumTextViewHintFrom.setSum(context.getString(R.string.currency_exchange_online_course), rate.getFromValue(), rate.getFromCurrency());
            sumTextViewHintTo.setSum(context.getString(R.string.currency_exchange_online_course_for), rate.getToValue(), rate.getToCurrency());
            rateComment.setText(rate.getRateComment());
            double sumFrom = rate.getSumFrom().doubleValue() != 0 ? rate.getSumFrom().doubleValue() : sum;
            double sumTo = rate.getSumTo().doubleValue() != 0 ? rate.getSumTo().doubleValue() : sum;
            // In write-off mode the debit shows the amount taken in the source currency and the
            // credit shows the calculated sum; otherwise the calculated sum is the debit and the
            // entered or quoted amount is the credit.
            sumTextViewDebit.setSum(isWriteOff ? sumFrom : rate.getCalculatedSum().doubleValue(), isWriteOff ? rate.getFromCurrency() : rate.getCalculatedCurrency());
            sumTextViewCredit.setSum(isWriteOff ? rate.getCalculatedSum().doubleValue() : sumTo, isWriteOff ? rate.getCalculatedCurrency() : rate.getToCurrency());

        }
        // The countdown starts only for a positive expiry; its first tick comes one second after
        // scheduling and then each second after that.
        if (time > 0) {
            timerView.setVisibility(View.VISIBLE);
            setTimerText(time);
            ShowTimerTask task = new ShowTimerTask();
            timer = new Timer();
            timer.schedule(task, 1000, 1000);
        }
    }

    /**
     * Установка курса
     *
     * @param data данные результата запроса
     */
    private void setOnlineRate(final OnlineRate data) {
        // A null result is still stored, so updateView shows the empty-rate state; the countdown
        // then keeps its previous value.
        rate = data;
        if (data != null)
            time = rate.getExchangeRateExpireTime();
        updateView();
    }

    /**
     * Отправка запроса на получение курса
     */
    private void sendRequestOnlineCourse() {
        // Without a current rate no new rate is requested.
        if (rate == null)
            return;
        // Mirrors the transfer request: the entered sum goes as the debit amount in write-off mode
        // and as the credit amount otherwise.
        GetOnlineRateRequest rateRequest = new GetOnlineRateRequest(fromProduct.getProductId(),
                toProduct.getProductId(),
                isWriteOff ? sum : null,
                isWriteOff ? null : sum,
                null, null, templateId, pfmCategory,
                getThreeDsMethodCompId(), getThreeDSServerTransID(),
                getThreeDSThreeDSMethodURL(), isCode19isAlreadyTaken());
        rateRequest.addListener(new OnlineRateRequestListener(this));
        sendRequest(rateRequest);
    }

    @Override
    public void onWarningDismiss() {
        // Unless the warning was confirmed through clickPositiveButton, dismissing it marks a rate
        // with an expiry as stale; isConfirm is then cleared so each warning is judged by its own
        // answer.
        if (rate.getExchangeRateExpireTime() != 0  && !isConfirm) {
            timerView.setText(R.string.detail_rate_comment);
            button.setText(R.string.btn_transfer_update);
            notValidRate = true;
        }
        isConfirm = false;
    }

    @Override
    public void clickPositiveButton() {
        isConfirm = true;
    }

    /**
     * Runs on the Timer's background thread, so every view change is posted to the UI thread and
     * skipped while the fragment has no activity.
     */
    class ShowTimerTask extends TimerTask {
        @Override
        public void run() {
            time--;
            if (time > 0) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> setTimerText(time));
            } else {
                // At zero the timer is cancelled and a new rate is requested right away, without
                // waiting for the button.
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        timer.cancel();
                        timerView.setText("");
                        sendRequestOnlineCourse();
                    });
            }
        }
    }

    private void setTimerText(int time) {
        String str = getString(R.string.detail_timer, time);
        // Every run of non-digits becomes a space and the result is trimmed; with a single number
        // in the text, e.g. 45, num is "45" and its position gives the bounds of the coloured
        // span.
        String num = str.replaceAll("[^0-9]+", " ").trim();
        int first = str.indexOf(num);
        int last = first + num.length();
        Spannable splittedTime = new SpannableString(str);
        splittedTime.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.accent_text)), first, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        timerView.setText(splittedTime);
    }

    @Override
    public boolean onCancelButtonClicked(int type) {
        // Cancelling a dialog marks the rate stale before the base class handles the click.
        showNotValidRate();
        return super.onCancelButtonClicked(type);
    }

    /**
     * Показ сообщения об актуальности курса
     */
    private void showValidRate() {
        timerView.setText("");
        button.setText(R.string.btn_transfer);
        notValidRate = false;
    }

    /**
     * Показ сообщения о неактуальности курса
     */
    private void showNotValidRate() {
        // Without a rate, the texts and the stale flag are left unchanged.
        if (rate != null) {
            timerView.setText(R.string.detail_rate_comment);
            button.setText(R.string.btn_transfer_update);
            notValidRate = true;
        }
    }

    @Override
    public void onDeniedClicked() {
        showNotValidRate();
    }

    @Override
    public boolean showCustomErrorDialog(final CustomRequestException e, Request request, int listenerType) {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        // Returns false without touching the views when there is no error or the fragment is
        // detached.
        if (e == null || baseActivity == null) return false;
        int errorCode = e.getErrorCode();
        // Any error other than verification, warning or a changed commission makes the quoted rate
        // stale, so the next press fetches a new one before retrying.
        if (errorCode != ErrorHandler.VERIFY_CODE &&
                errorCode != ErrorHandler.WARNING_CODE &&
                errorCode != ErrorHandler.COMMISSION_CHANGED) {
            timerView.setText(R.string.detail_rate_comment);
            button.setText(R.string.btn_transfer_update);
            notValidRate = true;
        }
        return super.showCustomErrorDialog(e, request, listenerType);
    }

    @Override
    protected void send3Ds20request() {
        super.send3Ds20request();
        // Rebuilds the transfer from sumFromResult and sumToResult as fixed at the last press,
        // with the current 3-D Secure values, and posts the send to the UI thread; nothing is sent
        // when the fragment has no activity.
        final TransferRequest transferRequest = new TransferRequest(fromProduct.getProductId(), toProduct.getProductId(),
                isWriteOff ? sumFromResult : null,
                isWriteOff ? null : sumToResult,
                null,
                rate.getCalculatedSum(), templateId, pfmCategory, getThreeDsMethodCompId(), getThreeDSServerTransID(),
                getThreeDSThreeDSMethodURL(), isCode19isAlreadyTaken());
        transferRequest.addListener(new PaymentFragment.ConfirmPaymentListener(this));
        Activity activity = getActivity();
        if(activity != null){
            activity.runOnUiThread(() -> sendRequest(transferRequest));
        }
    }
    @Override
    public int getBackStepCountAfterConfirm() {
        return 2;
    }
    @Override
    public void onWarningShow() {

    }
}
