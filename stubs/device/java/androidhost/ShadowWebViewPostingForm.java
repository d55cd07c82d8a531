// Stand-in for the device's WebView posting a form to a page (a Robolectric shadow of android.webkit.WebView, named in a
// test's @Config): Robolectric's WebView loads no page, so this one keeps the address and the form the app posted (as a
// bank's 3-D Secure page would get them), for the host's part to answer as the page would.
package androidhost;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewPostingForm extends ShadowWebView {
    private String postedUrl;
    private String postedForm;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedForm = postData == null ? "" : new String(postData, StandardCharsets.UTF_8);
    }

    /** The address the WebView posted its last form to. */
    public static String postedUrl(WebView webView) {
        return ((ShadowWebViewPostingForm) Shadow.extract(webView)).postedUrl;
    }

    /** The last form the WebView posted, URL-encoded (name=value&...). */
    public static String postedForm(WebView webView) {
        return ((ShadowWebViewPostingForm) Shadow.extract(webView)).postedForm;
    }
}
