/*
 * Shows a card top-up page from a fixed URL resource in the inherited WebView, sending the
 * inherited B2P referer as the Referer header. hasSpecialB2PUrl lets callers check that this URL
 * resource is non-empty before opening the screen.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class SpecialC2cB2pWebViewFragment extends C2cB2pWebViewFragment {

    private static int getSpecialB2PUrl() {
        return R.string.b2p_special_url;
    }

    public static boolean hasSpecialB2PUrl() {
        return !TextUtils.isEmpty(FakturaApp.getContext().getString(getSpecialB2PUrl()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's setup runs first; its returned view is ignored, and the inherited webView
        // field is loaded and returned instead.
        super.onCreateView(inflater, container, savedInstanceState);
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", getString(getB2PReferer()));
        String url = getString(getSpecialB2PUrl());
        webView.loadUrl(url, headers);
        return webView;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.b2p_recharge_card);
    }

}
