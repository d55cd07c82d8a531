/*
 * Shows a web page in a full-size WebView built in code, with JavaScript and DOM storage turned
 * on. The URL comes from the arguments set by newInstance or, when there is no URL argument, from
 * the selected bank's settings. One of two nested clients handles navigation. The choice depends
 * on a flag that must be set through setClientWithPDFAndRedirect before the view is created: one
 * client turns a navigation to BACK_URL into a back press, and the other hands PDF links to
 * ActionUtils. The title is also read from the arguments, with a default string resource.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.AndroidBug5497Workaround;
import ru.taltavia.faktura.multibank.util.DeepLinkWebViewClient;
import ru.taltavia.faktura.network.HttpUtils;
import ru.taltavia.faktura.utils.FakturaLog;

public class WebViewFragment extends BaseFragment {

    public static final String TITLE = "w_title";
    protected static final String URL = "w_url";
    protected static final String WITH_BACK_URL = "w_back_url";

    /**
     * Used only as a marker: it is passed to the page as backUrl, and WebViewClientWithBackUrl
     * intercepts any navigation starting with it instead of loading it.
     */
    protected static final String BACK_URL = "https://android.mobilebank.example";

    protected ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    protected WebView webView;

    /**
     * Read only in onCreateView, so a change made after the view exists has no effect until the
     * view is created again.
     */
    private boolean clientWithPDFAndRedirect;

    private static final String PDF_FILE = "pdf";

    public static WebViewFragment newInstance(String url, int titleRes, boolean isBack) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(URL, url);
        args.putInt(TITLE, titleRes);
        args.putBoolean(WITH_BACK_URL, isBack);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener is stored so that onDestroyView can remove the same instance; a new one is
        // made each time the view is created.
        layoutListener = AndroidBug5497Workaround.createLayoutListener(getActivity());
        webView = new WebView(getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        if (clientWithPDFAndRedirect) {
            webView.setWebViewClient(new WebViewClientWithRedirect());
        } else {
            webView.setWebViewClient(new WebViewClientWithBackUrl());
        }
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        final Bundle args = getArguments();
        String url = null;
        if (args != null && args.containsKey(URL)) {
            url = args.getString(URL);
        }
        // Reached when arguments are null or hold no URL; if no bank settings are selected either,
        // nothing is loaded and the WebView stays blank.
        if (url == null) {
            BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
            if (bankSettings != null) {
                webView.loadUrl(bankSettings.getSweetCardUrl(), null);
                FakturaLog.i("FakturaWebView", "load url: " + bankSettings.getSweetCardUrl());
            }
        } else {
            // args cannot be null here, because url can only be non-null when it was read from
            // args.
            boolean isBack = args.getBoolean(WITH_BACK_URL);
            if (isBack) {
                url = HttpUtils.appendParameter(url, "backUrl", BACK_URL);
            }
            webView.loadUrl(url, null);
            FakturaLog.i("FakturaWebView", "load url: " + url);
        }
        return webView;
    }

    public class WebViewClientWithBackUrl extends DeepLinkWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(BACK_URL)) {
                // Posted so that the back press runs after this callback returns rather than
                // inside the WebView's navigation handling.
                webView.post(WebViewFragment.this::onBackPressed);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public class WebViewClientWithRedirect extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.toLowerCase().contains(PDF_FILE)) {
                ActionUtils.actionView(getActivity(), url);
                return true;
            }
            view.loadUrl(url);
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AndroidBug5497Workaround.removeLayoutObserver(getActivity(), layoutListener);
    }

    @Override
    public void setTitle() {
        final Bundle args = getArguments();
        // Falls back to R.string.special_offers when there are no arguments or they hold no title.
        setTitle(args != null ? args.getInt(TITLE, R.string.special_offers) : R.string.special_offers);
    }

    public void setClientWithPDFAndRedirect(boolean clientWithPDFAndRedirect) {
        this.clientWithPDFAndRedirect = clientWithPDFAndRedirect;
    }
}
