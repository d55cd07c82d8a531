/*
 * Below API 21 this WebView client loads pages itself over HttpURLConnection with a shared TLS
 * socket factory, and on newer versions interception returns null so the WebView loads normally.
 * Form fields or an AJAX body passed in through the nextMessageIs methods, or a static postData
 * string, become the POST body of the next intercepted request. Redirects are followed by hand,
 * and before each load and redirect the subclass's actionWithUrl may claim the URL, in which case
 * the last built response is returned again. HTML gets the intercept script injected before being
 * wrapped as a WebResourceResponse.
 */
package ru.taltavia.faktura.multibank.util;

import android.os.Build;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.squareup.mimecraft.FormEncoding;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.network.TlsSocketFactory;
import ru.taltavia.faktura.utils.FakturaLog;

/**
 * Below API 21 loads pages itself through a TLS socket factory and replays intercepted
 * form and AJAX posts, as well as {@link #postData}.
 */

public abstract class WebViewClientTlsCompat extends DeepLinkWebViewClient {

    /**
     * Created lazily on the first HTTPS connection and shared by all instances.
     */
    private static SSLSocketFactory tlsSocketFactory;
    /**
     * Pending form or AJAX contents are used by the next intercepted request, then cleared, and
     * are also cleared when a navigation starts.
     */
    private PostInterceptJavascriptInterface.FormRequestContents nextFormRequestContents;
    private PostInterceptJavascriptInterface.AjaxRequestContents nextAjaxRequestContents;
    /**
     * Last response built by shouldInterceptRequest; it is null until one has been built.
     */
    private WebResourceResponse cacheResponse;
    /**
     * One-shot body shared by all instances: getConnection sends it as a POST and then nulls it,
     * unless form contents take priority.
     */
    private static String postData;

    /**
     * The constructor resets postData to null, so call this after constructing the client.
     */
    public static void setPostData(String postData) {
        WebViewClientTlsCompat.postData = postData;
    }

    /**
     * Stays null on API 21 and above, because the constructor stores it only on older versions.
     */
    private HtmlAnalyzer analyzer;

    public WebViewClientTlsCompat(final WebView webView) {
        this(webView, null);
    }

    /**
     * The JavaScript bridge is registered as "interception" only below API 21, where
     * shouldInterceptRequest does the loading.
     */
    public WebViewClientTlsCompat(final WebView webView, HtmlAnalyzer htmlAnalyzer) {
        if (Build.VERSION.SDK_INT < 21) {
            webView.addJavascriptInterface(new PostInterceptJavascriptInterface(this),
                    "interception");
            analyzer = htmlAnalyzer;
        }
        // Any body set earlier, even for another instance, is dropped here.
        postData = null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        FakturaApp.crashlytics.log("DROID-10448,WebViewClientTlsCompat:66, " +
                "shouldOverrideUrlLoading url =  " + url);
        // A true result from the parent class ends handling before any pending contents are
        // touched.
        if (super.shouldOverrideUrlLoading(view, url))
            return true;
        FakturaLog.d("WebViewClientTlsCompat", "shouldOverrideUrlLoading: " + url);
        // "clearing" if there were any
        nextFormRequestContents = null;
        nextAjaxRequestContents = null;
        FakturaApp.crashlytics.log("DROID-10448,WebViewClientTlsCompat:72, " +
                "shouldOverrideUrlLoading, going in next step...");
        return actionWithUrl(url);
    }

    /**
     * Delegates to the string overload, so the request method is not used; POST data comes only
     * from the bridge or postData.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        FakturaApp.crashlytics.log("DROID-10448,WebViewClientTlsCompat:79, " +
                "shouldOverrideUrlLoading url = " + request.getUrl().toString());
        FakturaApp.crashlytics.log("DROID-10448,WebViewClientTlsCompat:80, " +
                "shouldOverrideUrlLoading metod = " + request.getMethod());
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        FakturaApp.crashlytics.log("DROID-10448,WebViewClientTlsCompat:101, " +
                "shouldInterceptRequest, url = " + url);
        // Returning null lets the WebView fetch the URL itself.
        if (Build.VERSION.SDK_INT >= 21) {
            return null;
        }

        FakturaLog.d("WebViewClientTlsCompat", "shouldInterceptRequest: " + url);
        // A claimed URL is not fetched; the WebView gets the previous response.
        if (actionWithUrl(url)) {
            FakturaApp.crashlytics.log("DROID-10448,WebViewClientTlsCompat:106, " +
                    "shouldInterceptRequest, step 1");
            return cacheResponse;
        }

        try {
            HttpURLConnection connection = getConnection(url, nextFormRequestContents, nextAjaxRequestContents);
            // Cleared once the connection exists so the body is not posted again on a later load;
            // if getConnection throws, they stay pending.
            nextFormRequestContents = null;
            nextAjaxRequestContents = null;
            int responseCode = connection.getResponseCode();

            FakturaLog.d("WebViewClientTlsCompat", "Response code: " + responseCode);

            // On 405 the request is retried without form or AJAX contents, which is a GET unless
            // postData is still pending.
            if (responseCode == 405) {
                connection = getConnection(url, null, null);
                responseCode = connection.getResponseCode();

                FakturaLog.d("WebViewClientTlsCompat", "Response code after bad method: " + responseCode);
            }

            // Only 301 and 302 are followed, and the loop has no count limit.
            while (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                String newUrl = connection.getHeaderField("Location");
                if (!URLUtil.isValidUrl(newUrl)) {
                    newUrl = new URL(new URL(url), newUrl).toString();
                }

                // Each redirect target is offered to the subclass before it is fetched.
                if (actionWithUrl(newUrl)) {
                    FakturaApp.crashlytics.log("DROID-10448,WebViewClientTlsCompat:126, " +
                            "shouldInterceptRequest, step 2, newUrl = " + newUrl);
                    return cacheResponse;
                }

                connection = getConnection(newUrl, nextFormRequestContents, nextAjaxRequestContents);
                responseCode = connection.getResponseCode();

                FakturaLog.d("WebViewClientTlsCompat", "Response code after redirect: " + responseCode);
            }

            // The whole body is read into memory before the type is decided.
            byte[] buffer = IOUtils.streamToByteArray(connection.getInputStream());
            // The Content-Encoding header, or else the default charset name, is used both to
            // re-encode injected HTML and as the response encoding.
            String encoding = connection.getContentEncoding() != null ? connection.getContentEncoding() : Charset.defaultCharset().displayName();
            // Parameters are cut off, e.g. "text/html; charset=utf-8" becomes "text/html".
            String mimeType = connection.getContentType() != null ? connection.getContentType().split(";")[0] : null;

            // A body that parses as JSON overrides the header; a missing or empty type falls back
            // to text/html.
            if (isJsonContent(buffer))
                mimeType = "application/json";
            else
                mimeType = StringUtils.defaultIfEmpty(mimeType, "text/html");

            if ("text/html".equals(mimeType)) {
                if (analyzer != null) {
                    // The analyzer sees the page as received, before the intercept script is
                    // injected.
                    analyzer.checkPage(new String(buffer));
                }
                buffer = PostInterceptJavascriptInterface.enableIntercept(buffer).getBytes(encoding);
            }

            cacheResponse = new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(buffer));
            FakturaApp.crashlytics.log("DROID-10448,WebViewClientTlsCompat:147, " +
                    "shouldInterceptRequest, step 3, cacheResponse = " + cacheResponse.toString());
            return cacheResponse;
        } catch (Exception e) {
            FakturaApp.crashlytics.recordException(e);
            e.printStackTrace();
            FakturaApp.crashlytics.log("DROID-10448,WebViewClientTlsCompat:152, " +
                    "shouldInterceptRequest, step 4, exception = " + e.getMessage());
            return null;
        }
    }

    // Returns true when the subclass handles the url itself and it must not be loaded
    protected abstract boolean actionWithUrl(String url);

    /**
     * POST is chosen when any body source is present, with form contents first, then postData,
     * then the AJAX body. Automatic redirects are turned off so the caller's loop sees each 301 or
     * 302.
     */
    private static HttpURLConnection getConnection(String url,
            PostInterceptJavascriptInterface.FormRequestContents formRequestContents,
            PostInterceptJavascriptInterface.AjaxRequestContents ajaxRequestContents) throws Exception {
        FakturaLog.d("WebViewClientTlsCompat", "getConnection: " + url);
        FakturaApp.crashlytics.log("DROID-10448,WebViewClientTlsCompat:160, " +
                "getConnection, getConnection = " + url);
        HttpURLConnection connection = (HttpURLConnection) (new URL(url).openConnection());
        FakturaApp.crashlytics.log("DROID-10448,WebViewClientTlsCompat:163, " +
                "getConnection, setRequestMethod = " + (formRequestContents == null && ajaxRequestContents == null && postData == null ? "GET" : "POST"));
        connection.setRequestMethod(formRequestContents == null && ajaxRequestContents == null && postData == null ? "GET" : "POST");
        // Only HTTPS connections get the TLS factory; plain HTTP uses the default socket.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(getTLSSocketFactory());
        }
        if (formRequestContents != null || ajaxRequestContents != null || postData != null) {
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            if (formRequestContents != null) {
                // Form contents hold a JSON array of name/value objects, e.g.
                // [{"name":"a","value":"1"}] is sent URL-encoded as a=1; missing keys become empty
                // strings.
                JSONArray ar = new JSONArray(formRequestContents.json);
                FormEncoding.Builder postBuilder = new FormEncoding.Builder();
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.optJSONObject(i);
                    postBuilder.add(obj.optString("name"), obj.optString("value"));
                }
                postBuilder.build().writeBodyTo(os);
                FakturaLog.d("WebViewClientTlsCompat", "doPost: " + url);
                FakturaApp.crashlytics.log("DROID-10448,WebViewClientTlsCompat:183, " +
                        "getConnection, doPost = " + url);
            } else if (postData != null) {
                os.write(postData.getBytes(StandardCharsets.UTF_8));
                // Cleared after writing so the body is posted only once.
                postData = null;
                FakturaApp.crashlytics.log("DROID-10448,WebViewClientTlsCompat:187, " +
                        "getConnection, step 1");
            } else {
                os.write(ajaxRequestContents.body.getBytes(StandardCharsets.UTF_8));
                FakturaApp.crashlytics.log("DROID-10448,WebViewClientTlsCompat:190, " +
                        "getConnection, step 2");
            }
            os.close();
        }
        connection.setInstanceFollowRedirects(false);
        FakturaApp.crashlytics.log("DROID-10448,WebViewClientTlsCompat:187, " +
                "getConnection, step 3, we don't throws Exception");
        return connection;
    }

    /**
     * Decodes with the platform default charset and returns true if the text parses as either a
     * JSON object or a JSON array; each failed parse is recorded.
     */
    private static boolean isJsonContent(byte[] buffer) {
        String str = new String(buffer);
        try {
            new JSONObject(str);
        } catch (JSONException je) {
            FakturaApp.crashlytics.recordException(je);
            FakturaApp.crashlytics.log("DROID-10448,WebViewClientTlsCompat:205, " +
                    "isJsonContent, step 1, JSONException = " + je.getMessage());
            try {
                new JSONArray(str);
            } catch (JSONException jexc) {
                FakturaApp.crashlytics.recordException(jexc);
                FakturaApp.crashlytics.log("DROID-10448,WebViewClientTlsCompat:210, " +
                        "isJsonContent, step 2, JSONException = " + jexc.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Stores form contents for the next shouldInterceptRequest call; a later call before that
     * replaces the earlier one.
     */
    public void nextMessageIsFormRequest(PostInterceptJavascriptInterface.FormRequestContents formRequestContents) {
        nextFormRequestContents = formRequestContents;
    }

    /**
     * Same as for forms, but holds an AJAX body that is written as UTF-8.
     */
    public void nextMessageIsAjaxRequest(PostInterceptJavascriptInterface.AjaxRequestContents ajaxRequestContents) {
        nextAjaxRequestContents = ajaxRequestContents;
    }

    /**
     * Passing null managers to init makes SSLContext use the default key and trust managers, and
     * the resulting factory is wrapped in TlsSocketFactory.
     */
    private static SSLSocketFactory getTLSSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        if (tlsSocketFactory == null) {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.1");
            sslContext.init(null, null, new SecureRandom());
            tlsSocketFactory = new TlsSocketFactory(sslContext.getSocketFactory());
        }
        return tlsSocketFactory;
    }

    /**
     * Only the single-argument checkPage is called here, with the raw HTML of each page loaded
     * below API 21.
     */
    public interface HtmlAnalyzer {

        public void checkPage(String html);

        public void checkPage(String html, String urlStr);
    }
}
