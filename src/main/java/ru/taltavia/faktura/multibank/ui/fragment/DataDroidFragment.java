/*
 * Base fragment that tracks its own network requests, keeps them across recreation and pause, and
 * turns server error codes into dialogs, navigation, polling or retries. Requests enter through
 * sendRequest into requestList and the RequestManager; onPause detaches their listeners and
 * onAttachRequestListeners either reattaches them or hands over cached results.
 * showCustomErrorDialog dispatches on the error code, and the dialog callbacks route back by
 * request code: 1 retries, 18 follows a deep link, -1 and -102 go to registration. For the 3DS 2.0
 * code it runs a hidden WebView method call whose outcome comes from an intercepted callback URL,
 * a timeout runnable or the warning dialog, all sharing the three-DS fields.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.RequestManager;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.ConfirmationRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.FragmentListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.PingFpsTransferStatusRequest;
import ru.taltavia.faktura.multibank.api.fcm.message.OtpMessage;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.model.Confirm3ds20To;
import ru.taltavia.faktura.multibank.model.Warning;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.dialog.ConfirmDialog;
import ru.taltavia.faktura.multibank.ui.dialog.ConfirmedDialog;
import ru.taltavia.faktura.multibank.ui.dialog.ISimpleDialogListener;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.ui.dialog.WarningDialogFragment;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.DeepLinkUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.TimeUtils;
import ru.taltavia.faktura.multibank.util.WebViewClientTlsCompat;
import ru.taltavia.faktura.network.AbstractSession;
import ru.taltavia.faktura.network.Constants;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

public abstract class DataDroidFragment extends AnimatedFragment implements
        ConfirmedDialog.Host,
        WarningDialogFragment.IWarningDialogListener,
        ConfirmDialog.Listener,
        ISimpleDialogListener,
        AbstractSession.AvailableHost,
        WarningDialogFragment.IWarningShowListener {

    /**
     * Sent as the threeDSMethodNotificationURL; the WebView client watches for a load of this
     * address plus a trailing slash to learn that the method call finished.
     */
    public static final String BACK_URL = "https://callback.example";
    /**
     * Requests this fragment owns: restored in onCreate, saved in onSaveInstanceState, and pruned
     * when results are delivered or the user cancels. onCreate always leaves it non-null.
     */
    @Nullable
    protected ArrayList<Request> requestList;
    protected RequestManager requestManager;
    /**
     * Used only to post the delayed FPS transfer status ping.
     */
    private final Handler handler = new Handler();
    private static final String SAVED_STATE_REQUEST_LIST = "saved_state_request_list";
    public static final String CANCEL = "CANCEL";
    public static final String BUNDLE_DATA = "saved_bundle_data";
    private static final String THREE_DS_SERVER_TRANS_ID = "threeDSServerTransID";
    private static final String THREE_DS_METHOD_NOTIFICATION_URL = "threeDSMethodNotificationURL";
    /**
     * Set by send3Ds20request and cleared when the warning dialog is dismissed without a positive
     * click; read from outside through isCode19isAlreadyTaken.
     */
    private boolean code19isAlreadyTaken = false;
    private String threeDSServerTransID;
    private String threeDSThreeDSMethodURL;
    /**
     * True while the 3DS 2.0 warnings dialog is showing; while set, neither the timeout nor the
     * callback URL may send the request, and the decision is left to clickPositiveButton.
     */
    private boolean isWarningDialogOpen = false;
    private boolean isPositiveButtonClicked = false;
    private WebView webView3ds2;
    private RelativeLayout contentLayout;
    /**
     * Guards against sending the 3DS 2.0 request twice when the timeout and the callback URL both
     * fire.
     */
    private boolean isRequestAlreadySent = false;
    private Handler handlerFor3DS;
    /**
     * Null until the method call ends; then Y or U from the callback URL, or N from the timeout.
     */
    private ThreeDsMethodCompId threeDsMethodCompId;

    /**
     * Exposed to subclasses as a string through getThreeDsMethodCompId, which returns the constant
     * name or null.
     */
    public enum ThreeDsMethodCompId {
        U,// transaction id in the response didn't match
        Y,// done status
        N// timed out
    }

    /**
     * Timeout for the 3DS method call, posted by startTimer3Ds20: it records N and sends the
     * request unless the callback already sent it or the warnings dialog is still open, in which
     * case the recorded N waits for the positive click.
     */
    private Runnable runnable = () -> {
        threeDsMethodCompId = ThreeDsMethodCompId.N;
        if (!isRequestAlreadySent && !isWarningDialogOpen) {
            send3Ds20request();
        }
    };

    /**
     * Shows the progress indicator only when the subclass supplies a view state.
     */
    protected void addProgress() {
        if (getViewState() != null) {
            getViewState().setProgressAdd();
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before the restore loop below so that every later lifecycle method can use it.
        requestManager = RequestManager.from();

        if (savedInstanceState != null) {
            requestList = savedInstanceState.getParcelableArrayList(SAVED_STATE_REQUEST_LIST);
            if (requestList != null) {
                for (Request r : requestList) {
                    // Listeners restored from the bundle still point at the fragment instance that
                    // was destroyed; reattachContext moves them to this instance so results reach
                    // the live UI.
                    if (r.getListener() instanceof FragmentListener) {
                        ((FragmentListener) r.getListener()).reattachContext(this);
                    }
                }
            }
        }
        if (requestList == null) {
            requestList = new ArrayList<>();
        }
    }

    @CallSuper
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The repeat button is optional; subclasses without a view state or without the button get
        // no retry handler.
        View btn = getViewState() == null ? null : getViewState().getRepeatBtn();
        if (btn != null) {
            btn.setOnClickListener(v -> {
                // Re-executes every request that ended in an error, clearing the flag first so the
                // request counts as pending again. Progress is added once even if no request had
                // failed.
                for (Request request : requestList) {
                    if (request.isReturnWithError()) {
                        request.setReturnWithError(false);
                        requestManager.execute(request);
                    }
                }
                addProgress();
            });
        }
    }

    @Nullable
    public abstract ViewStateInterface getViewState();

    @Override
    public void sendRequest(@Nullable Request request) {
        sendRequest(request, true);
    }

    /**
     * Null requests and requests already in the list are ignored, so a second call with the same
     * request (by equals) neither starts it twice nor adds a duplicate entry. The request is
     * tracked before execution so a fast callback finds it in the list.
     */
    public void sendRequest(@Nullable Request request, boolean showProgress) {
        if (request != null && !requestList.contains(request)) {
            if (showProgress) {
                addProgress();
            }
            requestList.add(request);
            requestManager.execute(request);
        }
    }

    @Override
    public boolean onPositiveButtonClicked(int requestCode, Bundle data) {
        // Returns true when the request code was handled here, false to let the caller handle it.
        switch (requestCode) {
            case 1:
                // Retries only the first failed request whose listener type equals the dialog
                // request code 1, matching the target code set by showRequestErrorDialog callers
                // and the confirm dialog.
                for (Request r : requestList) {
                    if (r.isReturnWithError()
                            && r.getListener() != null
                            && r.getListener().getType() == requestCode) {
                        r.setReturnWithError(false);
                        requestManager.execute(r);
                        addProgress();
                        break;
                    }
                }
                break;
            case 18:
                // The bundle is the error details passed to the DEEP dialog through setData, so it
                // carries the "deeplink" string.
                Uri uri = Uri.parse(data.getString("deeplink"));
                Fragment targetFragment = DeepLinkUtils.getFragmentByLink(uri, getContext());
                if (targetFragment != null) {
                    replaceLastFragment(targetFragment);
                }
                break;
            // -102 comes from the express login-block dialog and -1 from the timed login-block
            // dialog; both open registration with the dialog data.
            case -102:
            case -1:
                RegistrationModeFragment.goToRegistrationModeFragment(this, data);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onCancelButtonClicked(int requestCode) {
        switch (requestCode) {
            case 1:
                // Cancelling drops the failed request instead of retrying it. The loop stops right
                // after the removal, so the for-each iterator is never advanced over the changed
                // list.
                for (Request r : requestList) {
                    if (r.isReturnWithError()
                            && r.getListener() != null
                            && r.getListener().getType() == requestCode) {
                        requestList.remove(r);
                        break;
                    }
                }
                break;
            case -102:
                // The registration screen opens with no data, yet false is returned, so the caller
                // still treats the cancel as unhandled.
                RegistrationModeFragment.goToRegistrationModeFragment(this, null);
                return false;
            // The deep-link dialog's cancel needs no action here but is reported as handled.
            case 18:
                return true;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onReconfirmClicked(String verificationCode, Request request) {
        request.setVerificationCode(verificationCode);
        sendRequest(request);
    }

    /**
     * Returns true for an empty list, since no request without an error was found.
     */
    protected boolean containsRequestsOnlyWithError() {
        boolean containsRequestsOnlyWithError = true;
        for (Request r : requestList) {
            if (!r.isReturnWithError()) {
                containsRequestsOnlyWithError = false;
                break;
            }
        }
        return containsRequestsOnlyWithError;
    }

    protected RequestListener getVerifyListener() {
        return new ConfirmationRequestListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Requests must be Parcelable for this; onCreate reads them back under the same key.
        outState.putParcelableArrayList(SAVED_STATE_REQUEST_LIST, requestList);
        if (getViewState() != null) {
            getViewState().saveState(outState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching every listener keeps results from reaching a paused fragment; the requests
        // themselves keep running in the RequestManager.
        for (Request request : requestList) {
            requestManager.removeRequestListener(request.getListener());
        }
    }

    /**
     * Counterpart of onPause. A request still in progress gets its listener back. A finished one
     * without an error receives its cached result and leaves the list; failed ones stay for a
     * retry.
     */
    public void onAttachRequestListeners() {
        for (int i = 0; i < (requestList == null ? 0 : requestList.size()); i++) {
            Request request = requestList.get(i);
            if (requestManager.isRequestInProgress(request)) {
                requestManager.addRequestListener(request.getListener(), request);
            } else if (!request.isReturnWithError()) {
                requestManager.callListenerWithCachedData(request.getListener(), request);
                // Stepping the index back compensates for the removal. With [A in progress, B
                // finished], i=0 reattaches A, at i=1 B is delivered, i drops to 0, B is removed,
                // then i=1 equals the new size 1 and the loop ends.
                i--;
                requestList.remove(request);
            }
        }
    }

    /**
     * The requestCode becomes the dialog target code, so a retry click comes back through
     * onPositiveButtonClicked with it.
     */
    public void showRequestErrorDialog(String errorMessage, int requestCode) {
        if (getActivity() == null) {
            return;
        }
        SimpleDialogFragment.createBuilder(DataDroidFragment.this)
                .setAppTitle()
                .setPositiveButtonText(R.string.button_retry)
                .setTargetFragment(this, requestCode)
                .setMessage(errorMessage)
                .show();
    }

    public void showValidateError(String errorMessage) {
        SimpleDialogFragment.createBuilder(DataDroidFragment.this)
                .setTitle(R.string.ab_title)
                .setMessage(errorMessage)
                .show();
    }

    @Override
    public String getConfirmMessage() {
        return getString(R.string.doc_complete);
    }

    @Nullable
    public ArrayList<Request> getRequestList() {
        return requestList;
    }

    /**
     * Handles a server error according to its code. Returns false only when there is no
     * BaseActivity or no exception, and true in every other case, including codes that fall
     * through to the default text error.
     */
    public boolean showCustomErrorDialog(@NonNull CustomRequestException e, final Request request, final int listenerType) {

        BaseActivity baseActivity = ((BaseActivity) getActivity());

        if (baseActivity == null || e == null) return false;
        String textError;
        switch (e.getErrorCode()) {
            case ErrorHandler.QR_CODE_NOT_FOUND:
                textError = getResources().getString(R.string.qr_error);
                // The error replaces the content only when the listener type is
                // INSTEAD_OF_CONTENT, otherwise it is shown over it; the default branch follows
                // the same rule.
                ViewStateInterface qrViewState = getViewState();
                if (qrViewState != null) {
                    qrViewState.showError(textError, baseActivity, listenerType == RequestListener.INSTEAD_OF_CONTENT);
                }
                break;
            case ErrorHandler.SESSION_EXPIRED_CODE:
                baseActivity.onLogout(true, false);
                break;
            case ErrorHandler.INSTANCE_ID_NOT_FOUND:
                // The stored login and instance id are cleared before any dialog. The message
                // depends on the request: a PIN login gets the PIN-specific text, PIN deletion
                // gets no dialog, anything else gets the common text; all three then return to the
                // login screen.
                LoginFragment.removeLogin();
                Session.clearInstanceId();
                if (request.getUrl().endsWith("json/loginByPin")) {
                    SimpleDialogFragment.createBuilder(DataDroidFragment.this)
                            .setMessage(R.string.pin_code_instance_id_not_found)
                            .show();
                } else if (!request.getUrl().endsWith("json/deletePin")) {
                    SimpleDialogFragment.createBuilder(DataDroidFragment.this)
                            .setMessage(R.string.common_instance_id_not_found)
                            .show();
                }
                PinCodeFragment.resetToLoginFragment(baseActivity);
                break;
            case ErrorHandler.NEED_PUSH_CONFIRM:
            case ErrorHandler.NEED_PUSH_CONFIRM_AUTHORIZED:
                innerClick(PushActivateFragment.newInstance(e.getDetails()));
                break;
            case ErrorHandler.VERIFY_CODE:
                // The server's own message is shown only when it is not empty and SSL validation
                // is off; otherwise the request's confirm message is used if it has one, else the
                // dialog keeps its default.
                String messege = e.getMessage();
                ConfirmDialog.Builder confirmDialogBuilder = ConfirmDialog.createBuilder(this)
                        .setTargetFragment(this, 1);
                if (!TextUtils.isEmpty(messege) && !Request.isSslValidationEnabled()) {
                    confirmDialogBuilder.setMessage(messege);
                } else if (request.getConfirmDialogMessage() != null) {
                    confirmDialogBuilder.setMessage(request.getConfirmDialogMessage());
                }
                final Bundle bundle = request.getBundle();
                // An OTP message stored in the request bundle under "otp_key" is passed on to the
                // dialog; a missing bundle gives null.
                OtpMessage otpMessage = bundle == null ? null : (OtpMessage) bundle.getParcelable("otp_key");
                // Attaching the request lets the dialog call onReconfirmClicked with both the
                // entered code and the request to resend.
                confirmDialogBuilder.setOtpMessage(otpMessage).show().setVerifiedRequest(request);
                break;
            case ErrorHandler.VERIFY_3DS_CODE:
                Fragment confirm3DS = Confirm3DsFragment.newInstance(this, request, e.getDetails().getString(BUNDLE_DATA));
                innerClick(confirm3DS);
                break;
            case ErrorHandler.WARNING_CODE:
            case ErrorHandler.COMMISSION_CHANGED:
                // With no warnings in the details a generic server error is shown instead of an
                // empty warnings dialog.
                ArrayList<Warning> warnings = e.getDetails().getParcelableArrayList("warnings");
                if (warnings == null || warnings.isEmpty()) {
                    SimpleDialogFragment.createBuilder(DataDroidFragment.this).setMessage(R.string.server_error_no_code).show();
                } else {
                    WarningDialogFragment warningDialogFragment = (WarningDialogFragment) WarningDialogFragment.newInstance(warnings, request,this);
                    showDialog(warningDialogFragment);
                }
                break;
            case ErrorHandler.LOGIN_BLOCK_TIME_UNLOCK_BUT_LOGIN_RECOVER_ALLOW:
                // expectTime stays empty when the details are missing or timeToUnlock is 0; only a
                // non-zero value is formatted into minutes and seconds.
                String expectTime = "";

                if (e.getDetails() != null && e.getDetails().getInt("timeToUnlock", 0) != 0) {
                    int timeToUnlock = e.getDetails().getInt("timeToUnlock", 0);
                    expectTime = TimeUtils.getMinSecTime(getContext(), timeToUnlock);
                }

                textError = getString(R.string.login_block_register_allow_express_time, expectTime);
                String textError2 = getString(R.string.login_block_register_allow_time, expectTime);

                // Without a time, the server message replaces both templates if the server sent
                // one; otherwise the templates are used with an empty time.
                if (TextUtils.isEmpty(expectTime) && !TextUtils.isEmpty(e.getMessage())) {
                    textError = e.getMessage();
                    textError2 = e.getMessage();
                }

                final boolean isPageRegistration = getResources().getBoolean(R.bool.first_page_is_registration);
                final SimpleDialogFragment.Builder builder = SimpleDialogFragment.createBuilder(DataDroidFragment.this)
                        .setAppTitle();
                builder.setMessage(isPageRegistration ? textError2 : textError);

                // When registration is the first page, the positive button uses target code -1,
                // which onPositiveButtonClicked routes to the registration screen; otherwise only
                // an OK button is shown.
                if (isPageRegistration) {
                    builder.setPositiveButtonText(R.string.registration);
                    builder.setTargetFragment(this, -1);
                } else {
                    builder.setNegativeButtonText(R.string.ok);
                }

                builder.show();
                break;
            case ErrorHandler.LOGIN_BLOCK_BUT_LOGIN_RECOVER_ALLOW:
                String message;
                // Express builds always get the express text; other builds choose between the
                // self-registration and not-allowed texts by the first-page flag.
                boolean newRegister = !FakturaApp.isExpress() && getResources().getBoolean(R.bool.first_page_is_registration);

                if (FakturaApp.isExpress()) {
                    message = getString(R.string.login_block_register_allow_express);
                } else {
                    message = getString(newRegister ? R.string.login_block_register_allow_with_self_registr : R.string.login_block_register_not_allow);
                }

                SimpleDialogFragment.Builder tempBuilder = SimpleDialogFragment.createBuilder(this).setAppTitle();
                tempBuilder.setMessage(message);

                // The register button with request code -102 appears only in express builds whose
                // first page is registration; otherwise the dialog is informational.
                if (FakturaApp.isExpress() && getResources().getBoolean(R.bool.first_page_is_registration)) {
                    tempBuilder.setPositiveButtonText(R.string.register).setNegativeButtonText(R.string.negative).setRequestCode(-102);
                    tempBuilder.setTargetFragment(this, -102);
                }

                tempBuilder.show();
                break;
            case ErrorHandler.NEED_REPEAT_FPS_TRANSFER_REQUEST:
                long sleep = 0;
                long id = 0;
                Bundle details = e.getDetails();
                // проверяем, проинициализировано ли поле
                if (details != null && details.getLong("sleepTime", 0) != 0) {
                    sleep = details.getLong("sleepTime", 0);
                }
                if (details != null && details.getLong("id", 0) != 0) {
                    id = details.getLong("id", 0);
                }
                PingFpsTransferStatusRequest pingFpsTransferStatusRequest = new PingFpsTransferStatusRequest(id);
                // Each ping carries its own listener; if the server answers with this same code
                // again, that listener calls back into this method and schedules the next ping,
                // forming a poll loop.
                pingFpsTransferStatusRequest.addListener(new PingFpsTransferStatusRequestListener(DataDroidFragment.this));
                handler.postDelayed(() -> sendRequest(pingFpsTransferStatusRequest), sleep);
                break;
            case ErrorHandler.DEEP:
                textError = e.getMessage();
                // A present but empty buttons list means no dialog: the deep link is followed at
                // once. A missing list, or one with entries, shows a dialog.
                ArrayList<String> p = e.getDetails().getStringArrayList("buttons");
                Uri uri = Uri.parse(e.getDetails().getString("deeplink"));

                if (p != null && p.isEmpty()) {
                    Fragment targetFragment = DeepLinkUtils.getFragmentByLink(uri, getContext());
                    if (targetFragment != null) {
                        replaceLastFragment(targetFragment);
                    }
                } else {
                    // The full details bundle is passed as dialog data so the positive click with
                    // code 18 can read "deeplink" from it later.
                    SimpleDialogFragment.Builder tempBuilder2 = SimpleDialogFragment.createBuilder(DataDroidFragment.this)
                            .setMessage(textError)
                            .setPositiveButtonText(R.string.continue_btn)
                            .setRequestCode(18)
                            .setTargetFragment(this, 18)
                            .setHideCancelButton(true)
                            .setData(e.getDetails());

                    // A cancel button is added only when the server listed CANCEL among the
                    // buttons.
                    if (p != null && p.contains(CANCEL)) {
                        tempBuilder2.setNegativeButtonText(R.string.negative);
                    }

                    tempBuilder2.show();
                }
                break;
            case ErrorHandler.SERVER_MESSAGE_CODE:
                SimpleDialogFragment.createBuilder(this)
                        .setMessage(e.getMessage())
                        .show();
                break;
            case ErrorHandler.VERIFY_3DS_2_0_CODE:
                // Without the 3DS 2.0 payload in the details nothing happens, and true is still
                // returned.
                Confirm3ds20To confirm3ds20To = e.getDetails().getParcelable(BUNDLE_DATA);
                if (confirm3ds20To != null) {
                    start3ds20check(confirm3ds20To, request);
                }
                break;
            default:
                textError = ErrorHandler.getTextError(getContext(), e.getErrorCode(), e.getMessage());
                ViewStateInterface vs = getViewState();
                if (vs != null) {
                    vs.showError(textError, baseActivity, listenerType == RequestListener.INSTEAD_OF_CONTENT);
                }
                break;
        }
        return true;
    }

    /**
     * Starts a 3DS 2.0 method call. The state of any previous call is reset, then either the
     * warnings dialog or the progress indicator is shown, a hidden WebView is added to the content
     * layout and the method URL receives the encoded data. The outcome arrives through the
     * callback URL, the timeout runnable or clickPositiveButton.
     */
    private void start3ds20check(Confirm3ds20To confirm3ds20To, final Request request) {
        threeDSServerTransID = confirm3ds20To.getThreeDSServerTransID();
        threeDSThreeDSMethodURL = confirm3ds20To.getThreeDSMethodURL();
        threeDsMethodCompId = null;
        isRequestAlreadySent = false;

        ArrayList<Warning> warningsThreeDs20 = (ArrayList<Warning>) confirm3ds20To.getWarnings();
        if (warningsThreeDs20 != null && !warningsThreeDs20.isEmpty()) {
            showDialog(WarningDialogFragment.newInstance(warningsThreeDs20, request, this, false));
            // Set after showDialog so the timer and callback both defer to the dialog until it is
            // clicked or dismissed.
            isWarningDialogOpen = true;
        } else {
            if (getViewState() != null) {
                getViewState().setProgressAdd();
            }
        }

        webView3ds2 = new WebView(getContext());
        webView3ds2.getSettings().setJavaScriptEnabled(true);
        webView3ds2.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView3ds2.getSettings().setDomStorageEnabled(true);
        webView3ds2.setWebViewClient(new Confirm3Ds20WebViewClient(webView3ds2));
        webView3ds2.setWebChromeClient(new WebChromeClient());

        // The JSON carries the callback address and the transaction id; a JSONException only
        // leaves a key missing, and the post still goes out.
        JSONObject object = new JSONObject();
        try {
            object.put(THREE_DS_METHOD_NOTIFICATION_URL, BACK_URL);
            object.put(THREE_DS_SERVER_TRANS_ID, confirm3ds20To.getThreeDSServerTransID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (getView() != null) {
            // The view is attached only if the layout exists; the post below is issued either way.
            contentLayout = getView().findViewById(ru.taltavia.faktura.fab.R.id.content);

            if (contentLayout != null) {
                contentLayout.addView(webView3ds2);
            }
        }
        // The method data is the JSON encoded as URL-safe Base64 without padding or line breaks,
        // sent as a form body field.
        String token = "threeDSMethodData=" + new String(Base64.encode(object.toString().getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
        webView3ds2.postUrl(confirm3ds20To.getThreeDSMethodURL(), token.getBytes(Constants.UTF_8));
        // The timeout comes in seconds and is converted to milliseconds, so a value of 10 gives a
        // 10000 ms delay.
        startTimer3Ds20((long) confirm3ds20To.getThreeDSTimeOUT() * 1000);
    }

    private void startTimer3Ds20(Long time) {
        // A new Handler per call; onWarningDismiss can cancel only the runnable on the most recent
        // one.
        handlerFor3DS = new Handler();
        handlerFor3DS.postDelayed(runnable, time);
    }

    private void close3DsWebView() {
        final Activity activity = getActivity();
        if (activity != null) {
            // Posted to the UI thread because the WebView client calls this from the thread that
            // runs shouldInterceptRequest, where views must not be changed.
            activity.runOnUiThread(() -> {
                if (contentLayout != null) {
                    contentLayout.removeView(webView3ds2);
                }
            });

        }
    }

    /**
     * Only records that the request counts as sent; checkResponse3Ds20, the timeout runnable and
     * isCode19isAlreadyTaken read these flags.
     */
    protected void send3Ds20request() {
        isRequestAlreadySent = true;
        code19isAlreadyTaken = true;
    }

    private void checkResponse3Ds20() {
        // While the outcome is unknown, or after the request was already sent, the user just sees
        // progress again; the request goes out only once an outcome exists and it has not been
        // sent.
        if (threeDsMethodCompId == null || isRequestAlreadySent) {
            if (getViewState() != null) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> getViewState().setProgressAdd());
                }
            }
        } else {
            send3Ds20request();
        }
    }

    @Override
    public void clickPositiveButton() {
        // Ignored unless a 3DS 2.0 check is active. The flag stops onWarningDismiss from clearing
        // the check state, since dismissal follows the click.
        if (!TextUtils.isEmpty(threeDSServerTransID)) {
            isPositiveButtonClicked = true;
            checkResponse3Ds20();
        }
    }

    private class Confirm3Ds20WebViewClient extends WebViewClientTlsCompat {

        public Confirm3Ds20WebViewClient(WebView webView) {
            super(webView);
        }

        @Override
        protected boolean actionWithUrl(String url) {
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Compares the address without query or fragment: a load of the callback address with
            // a trailing slash and a query of threeDSServerTransID=abc reduces to that address
            // with the slash and matches.
            if (url.split("[?#]", 2)[0].equals(BACK_URL + "/")) {
                close3DsWebView();
                String queryParameter = Uri.parse(url).getQueryParameter(THREE_DS_SERVER_TRANS_ID);
                // The id echoed in the callback is compared with the one sent; a mismatch or a
                // missing parameter gives U.
                threeDsMethodCompId = getThreeDsMethodCompId(queryParameter, threeDSServerTransID);
                // With the warnings dialog still open the outcome is only stored, and
                // clickPositiveButton acts on it later.
                if (!isWarningDialogOpen && !TextUtils.isEmpty(threeDSServerTransID)) {
                    checkResponse3Ds20();
                }
            }
            // The request itself is never replaced; the superclass decides the response for every
            // URL.
            return super.shouldInterceptRequest(view, url);
        }

        private ThreeDsMethodCompId getThreeDsMethodCompId(String queryParameter, String threeDSServerTransID) {
            if (queryParameter != null && queryParameter.equals(threeDSServerTransID)) {
                return ThreeDsMethodCompId.Y;
            } else {
                return ThreeDsMethodCompId.U;
            }
        }

    }

    @Override
    public void onWarningShow() {
        // EMPTY STUB. override if needed
    }

    @Override
    public void onWarningDismiss() {
        // Acts only during an active 3DS 2.0 check. The WebView is removed and progress hidden
        // once an outcome exists.
        if (!TextUtils.isEmpty(threeDSServerTransID)) {
            close3DsWebView();
            isWarningDialogOpen = false;
            if (threeDsMethodCompId != null && getViewState() != null) {
                getViewState().progressHide();
            }
            // A dismissal without a positive click abandons the check: all check state is reset
            // and the pending timeout is cancelled so it cannot send the request later.
            if (!isPositiveButtonClicked) {
                // очищаем данные
                threeDsMethodCompId = null;
                code19isAlreadyTaken = false;
                threeDSServerTransID = null;
                threeDSThreeDSMethodURL = null;
                isPositiveButtonClicked = false;
                if (handlerFor3DS != null) {
                    handlerFor3DS.removeCallbacks(runnable);
                }
            }
        }
    }

    public boolean isCode19isAlreadyTaken() {
        return code19isAlreadyTaken;
    }

    public String getThreeDsMethodCompId() {
        return threeDsMethodCompId != null ? threeDsMethodCompId.name() : null;
    }

    public String getThreeDSServerTransID() {
        return threeDSServerTransID;
    }

    public String getThreeDSThreeDSMethodURL() {
        return threeDSThreeDSMethodURL;
    }

    @Override
    public boolean availableWithoutSession() {
        return false;
    }

    @Override
    public int getBackStepCountAfterConfirm() {
        return 1;
    }

    @Override
    public String getClickableSpanText() {
        return null;
    }

    @Override
    public void onSpanClick() {

    }

    /**
     * Handles the result of the FPS transfer status ping that showCustomErrorDialog schedules.
     */
    protected static class PingFpsTransferStatusRequestListener extends OverContentRequestListener<DataDroidFragment> {

        PingFpsTransferStatusRequestListener(DataDroidFragment fragment) {
            super(fragment);
        }

        @Override
        public void onRequestCustomError(Request request, CustomRequestException exception) {
            // Only a request still tracked is handled, so a result for a request already removed
            // is ignored. Progress stays visible when the server asks for another ping, because
            // showCustomErrorDialog will schedule it.
            if (requestList.contains(request)) {
                requestList.remove(request);
                if (getViewState() != null && exception.getErrorCode() != ErrorHandler.NEED_REPEAT_FPS_TRANSFER_REQUEST) {
                    getViewState().progressHide();
                }
                fragment.showCustomErrorDialog(exception, request, getType());
            }
        }

        @Override
        public void setBundle(Bundle bundle) {
            // A successful status opens the final receipt screen with the returned bundle, added
            // to the back stack.
            Fragment receiptFinalFragment = ConfirmedPaymentFragment.newInstance(bundle, fragment, true);
            fragment.addToBackStack(receiptFinalFragment, null);

        }
    }
}
