/*
 * Shows a payment page in a full-screen WebView built in code. The page URL and the Referer header
 * both switch between production and test resources, depending on whether SSL validation is
 * enabled. Each URL passed to the inner client is checked, in order, for a close marker, then
 * "pdf", then "oferta". A layout listener from the workaround helper is created when the view is
 * built and passed to the helper's remove method when the view is destroyed.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.AndroidBug5497Workaround;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.WebViewClientTlsCompat;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.analytics.AnalyticsScreen;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.faktura.utils.FakturaLog;

/**
 * Экран, на котором отображается страница платежного сервиса B2P
 */

public class C2cB2pWebViewFragment extends BaseFragment implements AnalyticsScreen {

    private static final String CLOSE_POSTFIX = "/webViewClose";
    private static final String PDF_FILE = "pdf";
    private static final String OFFER_SUFFIX = "oferta";

    protected WebView webView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * @return true, если в приложении задан адрес страницы B2P
     */
    public static boolean hasB2PUrl() {
        // False when the selected URL resource resolves to an empty string.
        return !TextUtils.isEmpty(FakturaApp.getContext().getString(getB2PUrl()));
    }

    public static int getB2PUrl() {
        // With SSL validation on, the production URL is used; otherwise the test URL is used.
        return Request.isSslValidationEnabled() ? R.string.b2p_production_url : R.string.b2p_test_url;
    }

    public static int getB2PReferer() {
        return Request.isSslValidationEnabled() ? R.string.referer : R.string.referer_test;
    }

    public C2cB2pWebViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener is kept in a field so that onDestroyView can pass the same instance to
        // removeLayoutObserver.
        layoutListener = AndroidBug5497Workaround.createLayoutListener(getActivity());
        webView = new WebView(getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new B2pWebViewClient(webView));
        webView.setWebChromeClient(new WebChromeClient());

        Map<String, String> headers = new HashMap<>();
        // Referer is the only extra header, and it is sent only with this initial load.
        headers.put("Referer", getString(getB2PReferer()));

        String url = getString(getB2PUrl());
        webView.loadUrl(url, headers);
        FakturaLog.i("FakturaWebView", "load url: " + url);
        return webView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AndroidBug5497Workaround.removeLayoutObserver(getActivity(), layoutListener);
    }

    @Override
    public void setTitle() {
        setTitle(R.string.c2c_b2p);
    }

    public class B2pWebViewClient extends WebViewClientTlsCompat {

        public B2pWebViewClient(WebView webView) {
            super(webView);
        }

        @Override
        protected boolean actionWithUrl(String urlString) {
            // Only the close marker is lowercased before matching, because the other two markers
            // are already lowercase. The close check comes first, so ".../webViewClose?doc=pdf"
            // closes the screen instead of opening a viewer.
            if (urlString.toLowerCase().contains(CLOSE_POSTFIX.toLowerCase())) {
                // Posting to the WebView's queue defers onBackPressed until this client callback
                // has returned.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                });
                return true;
            } else if (urlString.toLowerCase().contains(PDF_FILE)) {
                // Matches "pdf" anywhere in the URL, query included, and opens it through
                // ActionUtils with the host activity.
                ActionUtils.actionView(getActivity(), urlString);
                return true;
            } else if (urlString.toLowerCase().contains(OFFER_SUFFIX)) {
                ActionUtils.actionView(getActivity(), urlString);
                return true;
            }
            // Any URL without one of the three markers is not intercepted here.
            return false;
        }
    }

    @Override
    public void onScreenView() {
        // Reports this screen under the "transfers" analytics category.
        Analytics.onScreenView("screen_transfer_c2c_b2p", "transfers");
    }

}
