/*
 * Hosts a WebView where the user enters card details on a remote page, then turns the page's final
 * redirect into a card result for the calling screen. The page is loaded with a random value and a
 * back URL appended, and GetPanWebViewClient watches for navigation to that back URL. The redirect
 * either closes the screen or becomes a card. That card comes from an AddOtherCardRequest,
 * answered through AddMpiCardListener, or is built locally from the URL. Either way
 * addOtherCardAndReturn hands it to every ReturnCardHost fragment in the activity and pops this
 * screen. The field rnd is shared by the load URL, the request and the local card.
 */
package ru.taltavia.faktura.multibank.ui.fragment.card_webview;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.AddOtherCardRequest;
import ru.taltavia.faktura.multibank.model.B2PCard;
import ru.taltavia.faktura.multibank.model.CardForInnerTransfer;
import ru.taltavia.faktura.multibank.model.forms.CheckboxControl;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.AndroidBug5497Workaround;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.WebViewClientTlsCompat;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.faktura.utils.FakturaLog;

public class CardWebViewFragment extends DataDroidFragment {

    /**
     * Prefix that marks the page's final redirect; the same constant is also used as the argument
     * key for the AddCardImpl.
     */
    private static final String BACK_URL = "https://android.faktura.ru";
    private static final String CLOSE_POSTFIX = "/close";
    private WebView webView;
    private String rnd;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private AddCardImpl impl;
    private ViewState viewState;
    /**
     * Default request code; only this value makes addOtherCardAndReturn show the success toast.
     */
    private static final int CODE_FOR_SHOW_MESSAGE = Integer.MAX_VALUE;
    private static final String SHOW_CHECK_BOX = "showCheckBox";
    private boolean isShowCheckboxSaveCard = false;
    private CheckboxControl agree_save_card;

    private CardWebViewModel viewModel;

    /**
     * Uses CODE_FOR_SHOW_MESSAGE as the request code, so a successfully added card triggers the
     * toast.
     */
    @UiThread
    public static Fragment newInstance(AddCardImpl impl) {
        FakturaApp.crashlytics.log("DROID-10448" + ", " + "CardWebViewFragment" +
                ", " + "newInstance, imp = " + impl.getFullUrl());
        return newInstance(impl, CODE_FOR_SHOW_MESSAGE);
    }

    @UiThread
    public static Fragment newInstance(AddCardImpl impl, int requestCode) {
        FakturaApp.crashlytics.log("DROID-10448" + ", " + "CardWebViewFragment" +
                ", " + "newInstance, imp = " + impl.getFullUrl());

        FakturaApp.crashlytics.log("DROID-10448" + ", " + "CardWebViewFragment" +
                ", " + "newInstance, reqCode = " + requestCode);

        Fragment fragment = new CardWebViewFragment();

        Bundle args = new Bundle();
        args.putParcelable(BACK_URL, impl);
        fragment.setArguments(args);
        // No target fragment is set; the call only stores requestCode, which later reaches hosts
        // through getTargetRequestCode().
        fragment.setTargetFragment(null, requestCode);

        return fragment;
    }

    @UiThread
    public static Fragment newInstance(AddCardImpl impl, int requestCode, boolean showCheckBox) {
        // Reuses the two-argument factory and adds the checkbox flag to the same arguments Bundle,
        // so both values travel together.
        Fragment fragment = newInstance(impl, requestCode);

        Bundle args = fragment.getArguments();
        args.putBoolean(SHOW_CHECK_BOX, showCheckBox);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without an AddCardImpl there is no URL to load, so the screen is popped and no view is
        // returned.
        impl = args == null ? null : (AddCardImpl) args.getParcelable(BACK_URL);
        if (impl == null) {
            onBackPressed();
            return null;
        }

        isShowCheckboxSaveCard = args.getBoolean(SHOW_CHECK_BOX, false);

        layoutListener = AndroidBug5497Workaround.createLayoutListener(getActivity());
        // Generated once per view, then sent in the load URL, the add-card request and the locally
        // built card, so all three carry the same value.
        rnd = NumberUtils.getRndSecureNumber();

        View v = inflater.inflate(R.layout.fragment_card_webview, container, false);
        viewState = new ViewState(v, savedInstanceState, false);

        webView = (WebView) viewState.getContent();
        // JavaScript is needed for the card page itself and for the HtmlAnalyzer bridge called in
        // onPageFinished.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new GetPanWebViewClient(webView));
        webView.setWebChromeClient(new WebChromeClient());

        webView.addJavascriptInterface(new HtmlAnalyzer(), "HtmlAnalyzer");

        // Appends with '&', so getFullUrl() must already contain a query; for example "p?a=1"
        // becomes "p?a=1&rnd=R&backurl=" followed by the back URL.
        String url = impl.getFullUrl() + "&rnd=" + rnd + "&backurl=" + BACK_URL;

        webView.loadUrl(url);

        FakturaLog.i("FakturaWebView", "load url: " + url);

        // agree_save_card is assigned only on this branch; addOtherCardAndReturn reads it under
        // the same flag, so it is never touched while null.
        if (isShowCheckboxSaveCard) {
            // добавим checkbox - согласие
            agree_save_card = v.findViewById(R.id.check_box_agree_save_card);
            agree_save_card.setChecked(false);
            agree_save_card.setVisibility(View.VISIBLE);
        }

        // Only the part before '?' is logged, so the rnd value and other query parameters stay out
        // of the crash log.
        FakturaApp.crashlytics.log("DROID-10448" + "," + "CardWebViewFragment" + ":" +
                118 + ", " + "load url =  " + withoutQuery(url));

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so the list of cards to delete is visible to other fragments of
        // the same activity.
        viewModel = ViewModelProviders.of(getActivity()).get(CardWebViewModel.class);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the layout listener created in onCreateView.
        AndroidBug5497Workaround.removeLayoutObserver(getActivity(), layoutListener);
    }

    @Override
    public void setTitle() {
        // A write-off (payer) card gets the payer title; any other card gets the recipient title.
        setTitle(impl.isWriteOff() ? R.string.payer_card : R.string.card_recipient);
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    /**
     * Sends the redirect URL to the server and shows progress while it runs;
     * AddMpiCardListener.setBundle later passes the result to addOtherCardAndReturn.
     */
    private void addCardRequest(String params) {
        FakturaApp.crashlytics.log("DROID-10448" + ", " + "CardWebViewFragment" +
                ", " + "addCardRequest, url = " + withoutQuery(params));
        viewState.setProgressAdd();
        Request req = new AddOtherCardRequest(params, rnd, impl.isWriteOff()).addListener(new AddMpiCardListener(this));
        // Kept in the inherited requestList before execution, alongside the fragment's other
        // DataDroid requests.
        requestList.add(req);
        requestManager.execute(req);
    }

    /**
     * Builds the card on the device from the redirect URL, the masked PAN and rnd, without a
     * server call; panmask may be null.
     */
    private B2PCard generateInnerCard(String panmask, String params) {
        FakturaApp.crashlytics.log("DROID-10448" + "," + "CardWebViewFragment" + ", " +
                "generateInnerCard, panmask present = " + (panmask != null));

        FakturaApp.crashlytics.log("DROID-10448" + "," + "CardWebViewFragment" + ", " +
                "generateInnerCard, url = " + withoutQuery(params));

        return new CardForInnerTransfer(panmask, params, rnd, impl.isInner());
    }

    /**
     * Shows the toast only for the default request code with a non-null card that is not limited
     * to inner transfers. It then records the save choice and delivers the card, possibly null, to
     * all ReturnCardHost fragments. If the activity is gone, nothing is delivered.
     */
    private void addOtherCardAndReturn(@Nullable B2PCard card, int reqCode) {
        if (reqCode == CODE_FOR_SHOW_MESSAGE && card != null && !card.cardForOnlyInnerTransfer()) {
            UiUtils.showRequiredToast(getContext(), R.string.add_card_success, Toast.LENGTH_LONG);
            FakturaApp.crashlytics.log("DROID-10448" + ", " + "CardWebViewFragment" +
                    ", " + "addOtherCardAndReturn, still they added a card... ");
        }

        if (isShowCheckboxSaveCard) {
            // согласие - не сохранять карту
            notSaveCard(card, !agree_save_card.isChecked());
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof ReturnCardHost) {

                    FakturaApp.crashlytics.log("DROID-10448" + "," + "CardWebViewFragment" + ", " +
                            "addOtherCardAndReturn, fragment instanceof ReturnCardHost == true");

                    ((ReturnCardHost) fragment).addOtherCard(card, reqCode);
                }
            }
            FakturaApp.crashlytics.log("DROID-10448" + "," + "CardWebViewFragment" + ", " +
                    "addOtherCardAndReturn, addOtherCardAndReturn, go away");
            // Pops this screen only after every host has received the card.
            activity.onBackPressed();
        }
    }

    /**
     * Returns the text before the first '?', for example "a/b?x=1" gives "a/b"; null stays null
     * and text without '?' is unchanged.
     */
    private static String withoutQuery(String url) {
        if (url == null) {
            return null;
        }
        int end = url.indexOf('?');
        return end < 0 ? url : url.substring(0, end);
    }

    /**
     * Queues the card in the shared view model and marks it as the last selected card, but only
     * when deletion is requested and the card is non-null.
     */
    private void notSaveCard(@Nullable B2PCard card, boolean deleteMPICard) {
        if (deleteMPICard && card != null) {
            viewModel.getCardListForDeleting().add(card);
            viewModel.setLastSelectedCard(card);
        }
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_payer_card", null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Checks the page text each time the fragment pauses.
        findStringInWebView();
    }

    private void findStringInWebView() {
        // evaluateJavascript exists only from API 19, so older devices skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(
                    "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                    html -> {
                        // The callback receives the page's outer HTML as a JSON-encoded string; if
                        // it contains the fixed phrase, an exception is recorded in the crash log.
                        if (html.contains("Время сессии")) {
                            FakturaApp.crashlytics.recordException(new Exception("DROID-10448" + ", " + "Время сессиии истекло"));
                        }
                    });
        }
    }

    protected class HtmlAnalyzer {
        @JavascriptInterface
        public void checkHtml(String html) {

            // Logs only the HTML length, treating null as 0; the page content itself is not
            // logged.
            FakturaApp.crashlytics.log("DROID-10448, CardWebViewFragment, checkHtm, html length = "
                    + (html == null ? 0 : html.length()));
        }
    }

    public class GetPanWebViewClient extends WebViewClientTlsCompat {

        public GetPanWebViewClient(WebView view) {
            super(view);
        }

        /**
         * Returns true only for URLs starting with BACK_URL, and false for all others.
         */
        @Override
        protected boolean actionWithUrl(final String url) {
            FakturaApp.crashlytics.log("DROID-10448" + ", " + "CardWebViewFragment" +
                    ", " + "actionWithUrl, url = " + withoutQuery(url));
            if (url.startsWith(BACK_URL)) {

                FakturaApp.crashlytics.log("DROID-10448" + ", " + "CardWebViewFragment" +
                        ", " + "actionWithUrl, actionWithUrl,this is url - start with BACK_URL...");

                // The fragment work is posted to the container view's message queue, so it runs
                // after this WebView callback returns.
                viewState.getContainer().post(() -> {
                    // A back URL ending in CLOSE_POSTFIX means the user cancelled, so the screen
                    // is closed without a card.
                    if (url.endsWith(CLOSE_POSTFIX)) {

                        FakturaApp.crashlytics.log("DROID-10448" + ", " + "CardWebViewFragment" +
                                ", " + "actionWithUrl, url.endsWith(CLOSE_POSTFIX) == true");

                        onBackPressed();
                    } else {

                        if (FakturaApp.isKubank()) {
                            FakturaApp.crashlytics.recordException(
                                    new Exception("DROID-10448" + ", " + "actionWithUrl, Кольцо урала - карта успешно добавленна!"));
                        }

                        // Chooses the server path (save the card through a request) or the local
                        // path (build the card from the URL and return at once).
                        if (impl.allowSaveAddedCard()) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                // Below API 21 the WebView content is made fully transparent while
                                // the save request runs.
                                viewState.getContent().setAlpha(0);
                                FakturaApp.crashlytics.log("DROID-10448" + ", " + "CardWebViewFragment" +
                                        ", " + "actionWithUrl, android low then LOLIPOP");
                            }

                            FakturaApp.crashlytics.log("DROID-10448" + ", " + "CardWebViewFragment" +
                                    ", " + "actionWithUrl, impl.allowSaveAddedCard() == true");

                            addCardRequest(url);
                        } else {
                            FakturaApp.crashlytics.log("DROID-10448" + ", " + "CardWebViewFragment" +
                                    ", " + "actionWithUrl, impl.allowSaveAddedCard() == false");

                            // Reads the masked PAN from the redirect URL's query; it is null if
                            // the parameter is absent.
                            String panmask = Request.getParameterValueByName(url, "panmask");
                            addOtherCardAndReturn(generateInnerCard(panmask, url), getTargetRequestCode());
                        }
                    }
                });
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            FakturaApp.crashlytics.log("DROID-10448" + ", " + "CardWebViewFragment" +
                    ", " + "onPageStarted, url = " + withoutQuery(url));

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            FakturaApp.crashlytics.log("DROID-10448" + ", " + "CardWebViewFragment" +
                    ", " + "onPageFinished, url = " + withoutQuery(url));

            // Runs the bridge on each finished page and passes it the inner HTML of the html
            // element.
            webView.loadUrl("javascript:HtmlAnalyzer.checkHtml(document.getElementsByTagName('html')[0].innerHTML);");

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            // WebResourceError.getErrorCode and getDescription exist only from API 23, so earlier
            // versions skip these logs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FakturaApp.crashlytics.log("DROID-10448" + ", " + "CardWebViewFragment" +
                        ", " + "onReceivedError, error = " + error.getErrorCode());

                FakturaApp.crashlytics.log("DROID-10448" + ", " + "CardWebViewFragment" +
                        ", " + "onReceivedError, error = " + error.getDescription());
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            FakturaApp.crashlytics.log("DROID-10448" + ", " + "CardWebViewFragment" +
                    ", " + "shouldInterceptRequest, url = " + withoutQuery(url));

            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment; it reaches the fragment only
     * through the field set by the super constructor.
     */
    private static class AddMpiCardListener extends OverContentRequestListener<CardWebViewFragment> {

        AddMpiCardListener(CardWebViewFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // Reads the card from the result bundle under the "json/addCard" key; the card may be
            // null, and it is passed on with the fragment's stored request code.
            B2PCard card = bundle.getParcelable("json/addCard");
            fragment.addOtherCardAndReturn(card, fragment.getTargetRequestCode());
        }
    }

    /**
     * Parcelable so it can be stored in the fragment arguments. isWriteOff selects the title and
     * the request flag, isInner goes to the locally built card, and allowSaveAddedCard selects the
     * server or local path.
     */
    public interface AddCardImpl extends Parcelable {
        String getFullUrl();

        boolean isWriteOff();

        boolean isInner();

        boolean allowSaveAddedCard();
    }

    /**
     * Any fragment in the activity that implements this receives the card, which may be null,
     * together with the request code before this screen is popped.
     */
    public interface ReturnCardHost {
        void addOtherCard(@Nullable B2PCard card, int reqCode);
    }
}
