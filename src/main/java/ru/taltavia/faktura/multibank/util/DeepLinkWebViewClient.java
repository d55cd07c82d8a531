/*
 * Lets a WebView load ordinary URLs itself, while app links recognised by DeepLinkUtils go to the
 * hosting MainActivity as view intents. The request-based overload delegates to the String one, so
 * both callback versions follow the same rule. Each decision is also written to the Crashlytics
 * log along with the URL.
 */
package ru.taltavia.faktura.multibank.util;

import android.app.Activity;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.taltavia.faktura.multibank.ui.activity.MainActivity;

/**
 * Клиент для обработки внутренних ссылок в WebView.
 */
public class DeepLinkWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (DeepLinkUtils.isFakturaLink(view.getContext(), url)) {
            Activity activity = UiUtils.getActivity(view.getContext());
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).doAction(DeepLinkUtils.getIntent(url));
                FakturaApp.crashlytics.log("DROID-10448, DeepLinkWebViewClient:25, shouldOverrideUrlLoading, this is deep link), url = " + url);
                return true;
            }
        }
        FakturaApp.crashlytics.log("DROID-10448, DeepLinkWebViewClient:29, shouldOverrideUrlLoading, this is not deep link), url = " + url);
        // Returning false lets the WebView load the URL, including an app link when no
        // MainActivity hosts it.
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        FakturaApp.crashlytics.log("DROID-10448, DeepLinkWebViewClient:36, shouldOverrideUrlLoading, this is super metod, url = " + request.getUrl().toString());
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }
}
