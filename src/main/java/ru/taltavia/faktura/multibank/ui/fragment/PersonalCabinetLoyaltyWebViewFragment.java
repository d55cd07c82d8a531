/*
 * Shows a loyalty web page in a full-screen WebView and lets the page's history take back presses
 * before the screen is left. newInstance packs the URL, a title resource id and a backUrl flag
 * into the arguments. onCreateView reads them, builds the WebView, loads the page and sets the up
 * indicator to a close icon. onBackPressed steps back through web history, and only when none is
 * left pops the fragment and restores the bonus title and arrow icon. The inner client sends PDF
 * links out of the WebView.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.AndroidBug5497Workaround;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.HttpUtils;
import ru.taltavia.faktura.utils.FakturaLog;

public class PersonalCabinetLoyaltyWebViewFragment extends WebViewFragment {
    /**
     * Matched case-insensitively anywhere in the URL, so any URL containing these letters goes to
     * the external viewer, not only files ending in .pdf.
     */
    private static final String PDF_FILE = "pdf";
    /**
     * Kept from onCreateView so onBackPressed can put the arrow icon back.
     */
    private ActionBar supportActionBar;

    public static PersonalCabinetLoyaltyWebViewFragment newInstance(String url, int titleId,
                                                                    boolean sendBackUrl) {
        PersonalCabinetLoyaltyWebViewFragment fragment = new PersonalCabinetLoyaltyWebViewFragment();

        Bundle arguments = new Bundle();
        arguments.putString("w_url", url);
        arguments.putInt("w_title", titleId);
        arguments.putBoolean("w_back_url", sendBackUrl);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutListener = AndroidBug5497Workaround.createLayoutListener(getActivity());
        // The WebView is built in code and returned as the fragment's whole view, filling its
        // parent.
        webView = new WebView(getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClientWithRedirect());
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());

        String url = null;
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("w_url")) {
            url = bundle.getString("w_url");
        }
        if (url != null) {
            // bundle cannot be null here, because url is only non-null when it was read from the
            // bundle.
            if (bundle.getBoolean("w_back_url"))
                url = HttpUtils.appendParameter(url, "backUrl", "https://mobile.example");
            webView.loadUrl(url, null);
            FakturaLog.i("FakturaWebView", "load url: " + url);
            if (url.contains("samplebank")) {
                // Logs at most 60 characters: a 100-character URL logs its first 60, while a
                // 40-character one is logged whole.
                FakturaApp.crashlytics.log(url.substring(0, Math.min(60, url.length())));
            }
        }

        // The cast assumes the host is MainActivity; any other host throws ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_window_close_pressed);
        }

        return webView;
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // After the pop, the previous screen is shown, so the title and icon are reset to
                // the bonus screen's values.
                fragmentManager.popBackStack();

                activity.setTitle(R.string.bonus_title);
                supportActionBar.setHomeAsUpIndicator(R.drawable.ic_white_arrow_back);
            }
        }
    }

    public class WebViewClientWithRedirect extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // PDF links are handed to an external viewer
            if (url.toLowerCase().contains(PDF_FILE)) {
                ActionUtils.actionView(PersonalCabinetLoyaltyWebViewFragment.this.getActivity(), url);
                // Returning true keeps the WebView from loading the PDF itself.
                return true;
            }
            view.loadUrl(url);
            return false;
        }
    }
}
