package ru.taltavia.faktura.multibank.util;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Открывает новые окна страницы (window.open, target="_blank") в том же WebView, а не во внешнем браузере.
 */
public class InternalWebChromeClient extends WebChromeClient {

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // временное окно только узнает адрес и передает его основному WebView
        WebView window = new WebView(view.getContext());
        window.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView popup, String url, Bitmap favicon) {
                popup.stopLoading();
                view.loadUrl(url);
            }
        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
        resultMsg.sendToTarget();
        return true;
    }
}
