/*
 * Shows the self-employed service page in a full-screen WebView, signed in through cookies, and
 * closes the screen when the page navigates to a fixed back URL. onCreateView clears every cookie
 * and sets the auth and partner-info cookies for the service URL. It then syncs them and loads the
 * URL with backUrl appended. A back press steps through the WebView history first; when there is
 * none, it pops the fragment back stack and restores the app title.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import java.net.URLEncoder;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.NpdLoginInfo;
import ru.taltavia.faktura.multibank.util.AndroidBug5497Workaround;
import ru.taltavia.faktura.network.HttpUtils;
import ru.taltavia.faktura.utils.FakturaLog;

public class SelfEmployedWebViewFragment extends WebViewFragment {
    /**
     * Sentinel address; any navigation whose URL starts with it is caught by
     * WebViewClientWithRedirect and never loaded.
     */
    private static final String SELF_EMPLOYED_BACK_URL = "https://android.payments.example";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stored in an inherited field that is not used elsewhere here.
        layoutListener = AndroidBug5497Workaround.createLayoutListener(getActivity());

        webView = new WebView(getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClientWithRedirect());
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Clears cookies for all sites before adding the two cookies below, so no cookie from an
        // earlier session reaches the page.
        cookieManager.removeAllCookie();
        cookieManager.setCookie(NpdLoginInfo.NPD_URL, "Auth-Token=" + NpdLoginInfo.AUTH_TOKEN);

        final String json = "{\"bankId\":" + NpdLoginInfo.PARTHNER_FAKTURA_ID + "}";
        // URL-encodes the JSON so its quotes, braces and colon are safe inside a cookie value.
        final String encoded = URLEncoder.encode(json);
        cookieManager.setCookie(NpdLoginInfo.NPD_URL, "External-Info=" + encoded);

        // Syncs the cookies before loadUrl so the first request carries them.
        CookieSyncManager.createInstance(getContext());
        CookieSyncManager.getInstance().sync();
        String backUrl = SELF_EMPLOYED_BACK_URL;
        // Tells the page where to go when it is done; that navigation is what closes the screen.
        final String url = HttpUtils.appendParameter(NpdLoginInfo.NPD_URL, "backUrl", backUrl);
        webView.loadUrl(url, null);

        FakturaLog.i("FakturaWebView", "load url: " + url);
        return webView;
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.getSupportFragmentManager().popBackStack();
                activity.setTitle(R.string.ab_title);
            }
        }
    }

    /**
     * Inner class, so it can call onBackPressed on the fragment that owns it.
     */
    public class WebViewClientWithRedirect extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(SELF_EMPLOYED_BACK_URL)) {
                // Returning true stops the WebView from loading the sentinel. Posting defers
                // onBackPressed until after this callback returns.
                view.post(SelfEmployedWebViewFragment.this::onBackPressed);
                return true;
            }
            return false;
        }
    }

    @Override
    public void setTitle() {
        setTitle(R.string.self_employed);
    }
}
