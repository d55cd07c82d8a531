/*
 * Intercepts URL loads in a WebView. App links are passed to the hosting MainActivity as a view
 * intent, and every other link is handed to ActionUtils.actionView instead of loading in place.
 */
package ru.taltavia.faktura.multibank.util;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.taltavia.faktura.multibank.ui.activity.MainActivity;

/**
 * Клиент для обработки внутренних и внешних ссылок в WebView.
 */
public class DeepLinkOrExternalWebViewClient extends WebViewClient {

    @Override
    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (DeepLinkUtils.isFakturaLink(view.getContext(), url)) {
            Activity activity = UiUtils.getActivity(view.getContext());
            if (!(activity instanceof MainActivity)) {
                // An app link on a screen that is not a MainActivity is left for the WebView to
                // load itself.
                return false;
            } else {
                ((MainActivity) activity).doAction(DeepLinkUtils.getIntent(url));
                return true;
            }
        }

        ActionUtils.actionView(view.getContext(), url);
        return true;
    }
}
