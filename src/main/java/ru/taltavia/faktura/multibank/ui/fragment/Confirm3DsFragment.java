/*
 * Runs a 3-D Secure confirmation page in a WebView and turns its result into a verification
 * request. The payment URL is split so that its query is posted as form data. Completion is
 * detected in two ways: by navigation to BACK_URL, or, for pages whose URL carries pareq or creq,
 * by parsing page HTML that a JavaScript bridge sends back after each resource load. setRequest
 * then wraps the original request and the result parameters in a Verify3DsRequest, sends it
 * through the target fragment and closes the screen. A result that arrives while the app is in the
 * background is kept in cachedUrl, saved in instance state and replayed in onResume.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.request.Verify3DsRequest;
import ru.taltavia.faktura.multibank.util.AndroidBug5497Workaround;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.WebViewClientTlsCompat;
import ru.taltavia.faktura.network.Constants;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.faktura.utils.FakturaLog;

public class Confirm3DsFragment extends BaseFragment implements WebViewClientTlsCompat.HtmlAnalyzer {

    private static final String VERIFIED_REQUEST = "verified_request";
    private static final String B2P_URL = "b2p_url";
    private static final String CACHED_URL = "cached_url";

    /**
     * Replaces the "backUrl" placeholder in the payment URL; a navigation to it, or a form whose
     * action is exactly this URL, marks the end of the challenge.
     */
    public static final String BACK_URL = "https://android.payments.example";

    /**
     * Delay in milliseconds between sending the verification request and pressing back.
     */
    private static final int TIME_DELAY = 100;

    /**
     * Static, so it is shared by all instances; newInstance sets it and onDestroyView clears it,
     * and newInstance records a non-fatal exception if it is still set.
     */
    private static boolean isCreated = false;
    private WebView webView;
    /**
     * PaRes and cres hold the first value that was parsed; once either one is non-empty, checkPage
     * stops parsing further pages.
     */
    private String PaRes;
    private String cres;
    /**
     * loadedUrls and checkedUrls go to the crash log when a result is handled; checkedUrls is also
     * sent as the "3dsurl" parameter.
     */
    private ArrayList<String> loadedUrls = new ArrayList<>();
    private ArrayList<String> checkedUrls = new ArrayList<>();
    private ArrayList<String> checkedHtmls = new ArrayList<>();
    /**
     * A result URL that arrived in the background; it is saved in instance state and handled in
     * onResume.
     */
    private String cachedUrl;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Created only when the page needs analysis; onLoadResource uses a null parser to skip the
     * HTML injection.
     */
    private Parser parser;

    public Confirm3DsFragment() {
    }

    public static Fragment newInstance(DataDroidFragment target, final Request request, final String url) {
        if (isCreated) {
            FakturaApp.crashlytics.recordException(new RuntimeException("previous Confirm3DsFragment wasn't destroy"));
        }

        Fragment fragment = new Confirm3DsFragment();
        isCreated = true;

        fragment.setTargetFragment(target, 42);
        Bundle args = new Bundle();
        args.putParcelable(VERIFIED_REQUEST, request);
        args.putString(B2P_URL, url);

        fragment.setArguments(args);
        return fragment;
    }

    private String getB2pUrl() {
        return getArguments().getString(B2P_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a URL no view is created.
        String url = getB2pUrl();

        if (url == null) {
            return null;
        }

        // The listener created here is removed in onDestroyView.
        layoutListener = AndroidBug5497Workaround.createLayoutListener(getActivity());

        cachedUrl = savedInstanceState == null ? null : savedInstanceState.getString(CACHED_URL);
        webView = new WebView(getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);

        // The check is case-insensitive: a URL such as "...?PaReq=..." or "...?creq=..." turns on
        // the bridge and the parser, and only then is this fragment passed to the client as the
        // analyzer.
        boolean needAnalyzePage = url.toLowerCase().contains("pareq") || url.toLowerCase().contains("creq");

        if (needAnalyzePage) {
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.addJavascriptInterface(new HtmlAnalyzer(), "HtmlAnalyzer");
            parser = new Parser();
        }

        webView.setWebViewClient(new Confirm3DsWebViewClient(webView, needAnalyzePage ? this : null));
        webView.setWebChromeClient(new WebChromeClient());

        postUrl(url);

        return webView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AndroidBug5497Workaround.removeLayoutObserver(getActivity(), layoutListener);
        isCreated = false;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.reconfirmation);
    }

    private void postUrl(String url) {
        url = url.replace("backUrl", BACK_URL);
        int index = url.indexOf("?");
        String postData = url.substring(index + 1);
        // The client receives the same body before the POST starts.
        Confirm3DsWebViewClient.setPostData(postData);
        webView.postUrl(url.substring(0, index), postData.getBytes(Constants.UTF_8));
        FakturaLog.i("FakturaWebView", "post url: " + url);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The replay item, which posts the original URL again, appears only when the testing-URL
        // flag is on.
        if (Request.START_WITH_TESTING_URL) {
            inflater.inflate(R.menu.menu_replay, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_replay) {
            postUrl(getB2pUrl());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handles a result that arrived in the background once, then clears it so it is not sent
        // twice.
        if (cachedUrl != null) {
            setRequest(cachedUrl);
            cachedUrl = null;
        }
    }

    protected void setRequest(String url) {
        // Only URLs containing "PaRes" or "cres" (case-sensitive) are acted on; anything else is
        // ignored.
        if (url != null && (url.contains("PaRes") || url.contains("cres"))) {
            if (FakturaApp.isApplicationInForeground()) {
                FakturaApp.crashlytics.log("loadedUrls = " + loadedUrls.toString());
                FakturaApp.crashlytics.log("3dsurl = " + checkedUrls.toString());

                // If there is no target fragment, the request is built but not sent, and the
                // screen still closes.
                final DataDroidFragment target = (DataDroidFragment) getTargetFragment();

                Map<String, String> map = Request.getParametersFromString(url);
                // The checked page URLs are added to the URL's own parameters as "3dsurl".
                map.put("3dsurl", checkedUrls.toString());

                Bundle args = getArguments();
                if (args != null) {
                    Request request = new Verify3DsRequest((Request) args.getParcelable(VERIFIED_REQUEST), map);
                    if (target != null) {
                        request.addListener(target.getVerifyListener());
                    }

                    final Activity thisActivity = getActivity();
                    if (thisActivity != null) {
                        // This method can be reached from the JavaScript bridge, which does not
                        // run on the UI thread, so sending and closing are moved onto the UI
                        // thread.
                        thisActivity.runOnUiThread(() -> {
                            if (target != null) {
                                target.sendRequest(request);
                            }

                            // The Handler is created on the UI thread inside the runnable, so the
                            // delayed back press runs there after TIME_DELAY.
                            new Handler().postDelayed(thisActivity::onBackPressed, TIME_DELAY);
                        });
                    }

                }
            } else {
                cachedUrl = url;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps a pending background result across recreation; onCreateView reads it back.
        outState.putString(CACHED_URL, cachedUrl);
    }

    @Override
    public void checkPage(String html, String url) {
        // The assignments inside the conditions store each parsed value, which stops later calls.
        // PaRes is tried first and cres only when PaRes is empty. The value is prefixed with
        // "PaRes=" or "cres=" so that it passes the filter in setRequest.
        if (TextUtils.isEmpty(PaRes) && TextUtils.isEmpty(cres)) {
            if (TextUtils.isEmpty(PaRes = parser.getPaRes(html))) {
                if (TextUtils.isEmpty(cres = parser.getCRes(html))) {
                    return;
                }
                setRequest("cres=" + cres);
                return;
            }
            setRequest("PaRes=" + PaRes);
        }
    }

    /**
     * Checks on the URL alone do nothing; results come from the HTML or from actionWithUrl.
     */
    @Override
    public void checkPage(String url) {
    }

    /**
     * Extracts the PaRes / cres value from an HTML form that posts back to {@link #BACK_URL}.
     */
    protected static class Parser {

        /**
         * Quick case-sensitive contains checks before the regexes; the same text is also embedded
         * in the element patterns.
         */
        private static final String PARES_SIMPLE_REGEX = "PaRes";

        private static final String CRES_SIMPLE_REGEX = "cres";

        /**
         * Captures, case-insensitively, a tag that has a name attribute equal to 'PaRes' or
         * "PaRes", up to its closing '>'.
         */
        private static final String ELEMENT_REGEX_PARES = "(<.*name.*=.*[\"']" + PARES_SIMPLE_REGEX + "[\"'][^>]*>)";

        private static final String ELEMENT_REGEX_CRES = "(<.*name.*=.*[\"']" + CRES_SIMPLE_REGEX + "[\"'][^>]*>)";

        private static final String ELEMENT_REGEX_ACTION = "(<.*action.*=.*[^>]*>)";

        /**
         * Captures the text after value= and an opening quote, up to the next quote.
         */
        private static final String VALUE_REGEX = "<.*value\\s*=\\s*[\"']([^\"']*).*>";

        /**
         * Captures an action attribute's quoted URL; the leading \s stops it from matching inside
         * other attribute names.
         */
        private static final String ACTION_REGEX = "\\saction\\s*=\\s*[\"']([^\"']*)";

        private final Pattern ELEMENT_PATTERN_PARES = Pattern.compile(ELEMENT_REGEX_PARES, Pattern.CASE_INSENSITIVE);
        private final Pattern ELEMENT_PATTERN_CRES = Pattern.compile(ELEMENT_REGEX_CRES, Pattern.CASE_INSENSITIVE);
        private final Pattern ELEMENT_PATTERN_ACTION = Pattern.compile(ELEMENT_REGEX_ACTION, Pattern.CASE_INSENSITIVE);
        private final Pattern VALUE_PATTERN = Pattern.compile(VALUE_REGEX, Pattern.CASE_INSENSITIVE);
        private final Pattern ACTION_PATTERN = Pattern.compile(ACTION_REGEX, Pattern.CASE_INSENSITIVE);

        @Nullable
        public String getPaRes(@Nullable String html) {
            if (TextUtils.isEmpty(html)) {
                return null;
            }
            if (html.contains(PARES_SIMPLE_REGEX)) {
                // Line breaks are removed because '.' does not match them, so a tag split over
                // several lines would otherwise not match.
                String paResElement = findPaResElement(html.replaceAll("\\r|\\n", ""));
                if (TextUtils.isEmpty(paResElement)) {
                    return null;
                }
                String actionElement = findActionElement(html.replaceAll("\\r|\\n", ""));
                if (TextUtils.isEmpty(actionElement)) {
                    return null;
                }
                String action = findAction(actionElement);
                // Only the first action attribute found is compared, and it must equal BACK_URL
                // exactly.
                if (!BACK_URL.equals(action)) {
                    return null;
                }
                return findValue(paResElement);
            }
            return null;
        }

        @Nullable
        public String getCRes(@Nullable String html) {
            if (TextUtils.isEmpty(html)) {
                return null;
            }
            if (html.contains(CRES_SIMPLE_REGEX)) {
                String cresElement = findCResElement(html.replaceAll("\\r|\\n", ""));
                if (TextUtils.isEmpty(cresElement)) {
                    return null;
                }
                String actionElement = findActionElement(html.replaceAll("\\r|\\n", ""));
                if (TextUtils.isEmpty(actionElement)) {
                    return null;
                }
                // Unlike PaRes, cres accepts the element when any of the action attributes equals
                // BACK_URL.
                ArrayList<String> action = findListAction(actionElement);
                for (String act : action) {
                    if (BACK_URL.equals(act)) {
                        return findValue(cresElement);
                    }
                }
            }
            return null;
        }

        public String findPaResElement(String html) {
            return getGroup(html, ELEMENT_PATTERN_PARES);
        }

        public String findCResElement(String html) {
            return getGroup(html, ELEMENT_PATTERN_CRES);
        }

        public String findActionElement(String html) {
            return getGroup(html, ELEMENT_PATTERN_ACTION);
        }

        @Nullable
        private String findValue(String html) {
            return getGroup(html, VALUE_PATTERN);
        }

        @Nullable
        private String findAction(String html) {
            return getGroup(html, ACTION_PATTERN);
        }

        @Nullable
        private ArrayList<String> findListAction(String html) {
            return getGroupList(html, ACTION_PATTERN);
        }

        @Nullable
        private String getGroup(String s, Pattern pattern) {
            Matcher matcher = pattern.matcher(s);

            if (matcher.find()) {
                return matcher.group(1);
            } else {
                return null;
            }
        }

        /**
         * Collects group 1 of every match in order; the list is empty when nothing matches.
         */
        private ArrayList<String> getGroupList(String s, Pattern pattern) {
            ArrayList<String> list = new ArrayList<>();
            Matcher matcher = pattern.matcher(s);
            while (matcher.find()) {
                list.add(matcher.group(1));
            }
            return list;
        }

    }

    @SuppressWarnings("unused")
    protected class HtmlAnalyzer {
        @JavascriptInterface
        public void checkHtml(String html, String url) {
            checkedUrls.add(url);
            checkedHtmls.add(html);
            checkPage(html, url);
        }
    }

    /**
     * Handles two things: navigations to BACK_URL, and the HTML-injection hook that runs after
     * each resource load.
     */
    protected class Confirm3DsWebViewClient extends WebViewClientTlsCompat {
        Confirm3DsWebViewClient(WebView webView, @Nullable WebViewClientTlsCompat.HtmlAnalyzer analyzer) {
            super(webView, analyzer);
        }

        @Override
        protected boolean actionWithUrl(String url) {
            if (url.startsWith(BACK_URL)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    webView.post(() -> webView.setAlpha(0));
                    return false;
                } else {
                    setRequest(url);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            loadedUrls.add(url);
            if (parser != null && !url.startsWith("javascript")) {
                // Hand the current page HTML back to HtmlAnalyzer.checkHtml
                String quotedUrl = JSONObject.quote(url);
                Confirm3DsFragment.this.webView.loadUrl("javascript:HtmlAnalyzer.checkHtml(document.getElementsByTagName('html')[0].innerHTML, " + quotedUrl + ");");
            }
        }
    }

}
