/*
 * Shows a form field's default value as styled HTML in a WebView, a read-only display that always
 * validates. setField wraps the text in a page whose text and link colours come from UiUtils, and
 * getValue returns that text unchanged. Link taps are handed to ActionUtils.actionView instead of
 * loading inside the view.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class WikiTextControl extends ValidateControl {

    private WebView value;
    /**
     * The field's default value as received; shown as the HTML body and returned by getValue.
     */
    private String result;

    public WikiTextControl(Context context) {
        super(context);
    }

    public WikiTextControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void findViews() {
        value = findViewById(R.id.value);
        value.setWebViewClient(new WikiViewClient());
        // inverse comes from the superclass and switches to a rounded padded background.
        if (inverse) {
            findViewById(R.id.container).setBackgroundResource(R.drawable.item_bg_rounded_padding);
        }
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        // value must already be bound by findViews, since it is loaded below. A null default
        // leaves the WebView with nothing loaded, but the tooltip is still set.
        result = field.getDefValue();
        if (result != null) {
            // Masking with 0xffffff drops the alpha byte so only the RGB part goes into the CSS
            // colour.
            String color = "#" + Integer.toHexString(UiUtils.PRIMARY_TEXT & 0xffffff);
            String linkColor = "#" + Integer.toHexString(UiUtils.EMPTY_TEXT_COLOR & 0xffffff);

            String html = "<html>\n<head>\n"
                    + "<style>\n"
                    + "body, html {font-size:16px; color:" + color + ";}\n"
                    + "a {color:" + linkColor + ";}\n"
                    + "</style>\n"
                    + "</head>\n"
                    + "<body>" + result + "</body>\n"
                    + "</html>";
            // A null base URL with explicit MIME type and encoding lets the UTF-8 markup render as
            // given.
            value.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
        setTooltip(field.getHint());
    }

    @Override
    public String getValue() {
        return result;
    }

    @Override
    protected int getLayout() {
        return R.layout.form_text_in_webview;
    }

    @Override
    protected boolean isReadOnly() {
        return true;
    }

    @Override
    protected void setReadOnly(boolean readOnly) {
        // Do nothing;
    }

    @Override
    public void setDefValue(String string) {
        // Do nothing;
    }

    @Override
    public boolean validate() {
        // The content is fixed display text, so there is nothing the user can make invalid.
        return true; // This text field always is OK
    }

    public static class WikiViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL itself; the link is opened
            // through ActionUtils instead.
            ActionUtils.actionView(view.getContext(), url);
            return true;
        }

    }
}
