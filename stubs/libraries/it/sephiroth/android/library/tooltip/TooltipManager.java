// Stand-in for it.sephiroth.android.library.tooltip (target-tooltip-library), which no registry here serves:
// shows a text in a popup above its anchor view, closed by a touch outside it or after its timeout.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class TooltipManager {
    public enum Gravity { TOP }

    public enum ClosePolicy { TouchOutside }

    private final Context context;

    public TooltipManager(Context context) {
        this.context = context;
    }

    public boolean show(final Builder builder) {
        if (builder.anchor == null || builder.text == null) return false;
        TextView textView = new TextView(context);
        if (builder.styleId != 0) textView.setTextAppearance(builder.styleId);
        textView.setText(Html.fromHtml(builder.text));
        if (builder.maxWidth > 0) textView.setMaxWidth(builder.maxWidth);
        final PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(builder.closePolicy == ClosePolicy.TouchOutside);
        builder.anchor.postDelayed(() -> {
            textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            popup.showAsDropDown(builder.anchor, 0, -(builder.anchor.getHeight() + textView.getMeasuredHeight()));
            if (builder.closeDelay > 0) builder.anchor.postDelayed(popup::dismiss, builder.closeDelay);
        }, builder.showDelay);
        return true;
    }

    public static class Builder {
        private View anchor;
        private ClosePolicy closePolicy;
        private long closeDelay;
        private long showDelay;
        private String text;
        private int maxWidth;
        private int styleId;

        /** The id tells tooltips apart in the library; one at a time is shown here. */
        public Builder(int id) {
        }

        /** Above the anchor: the only gravity the app uses. */
        public Builder anchor(View anchor, Gravity gravity) {
            this.anchor = anchor;
            return this;
        }

        public Builder closePolicy(ClosePolicy closePolicy, long delay) {
            this.closePolicy = closePolicy;
            this.closeDelay = delay;
            return this;
        }

        public Builder showDelay(long delay) {
            this.showDelay = delay;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        /** The popup here has no arrow. */
        public Builder toggleArrow(boolean arrow) {
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder build() {
            return this;
        }
    }
}
