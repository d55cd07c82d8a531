/*
 * Builds a confirmation alert whose message comes either from an HTML string in the fragment
 * arguments or from a target fragment implementing Host. The host can also supply a substring of
 * its message that becomes tappable and calls back into the host. The OK button dismisses the
 * dialog, then presses back on the activity as many times as the host asks, or once when there is
 * no host.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.OtpClickableSpan;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class ConfirmedDialog extends DialogFragment {

    public interface Host {
        String getConfirmMessage();

        String getClickableSpanText();

        void onSpanClick();

        int getBackStepCountAfterConfirm();
    }

    public static final String HTML_TEXT = "confirmHtml"; // NON-NLS

    protected Host target;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A target fragment that does not implement Host makes this cast throw; with no target
        // set, target is null and the defaults below apply.
        target = (Host) getTargetFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.ab_title);
        View v = View.inflate(getActivity(), R.layout.dialog_confirmed, null);
        final TextView messageView = (TextView) v.findViewById(R.id.message);
        Bundle extras = getArguments();
        String html;
        // Non-empty HTML in the arguments takes precedence over the host, so the host's message
        // and span are ignored in that case.
        if (extras != null && !TextUtils.isEmpty(html = extras.getString(HTML_TEXT))) {
            messageView.setText(UiUtils.getHtmlFromString(html));
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            final String originText;
            final String clickableSpanText;
            if (target == null) {
                originText = getString(R.string.doc_complete);
                clickableSpanText = null;
            } else {
                originText = target.getConfirmMessage();
                clickableSpanText = target.getClickableSpanText();
            }
            if (TextUtils.isEmpty(clickableSpanText)) {
                messageView.setText(originText);
            } else {
                messageView.setText(originText, TextView.BufferType.SPANNABLE);
                Spannable spans = (Spannable) messageView.getText();
                // The clickable span covers the first occurrence of the span text within the
                // message.
                final int clickPosition = originText.indexOf(clickableSpanText);
                OtpClickableSpan clickSpan = new OtpClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (target != null) {
                            target.onSpanClick();
                        }
                    }
                };
                // LinkMovementMethod is what routes taps on the TextView to the span's onClick.
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
                spans.setSpan(clickSpan,
                        clickPosition,
                        clickPosition + clickableSpanText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A transparent highlight stops the tapped span from showing a coloured selection
                // background.
                messageView.setHighlightColor(Color.TRANSPARENT);
            }
        }
        builder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity is read before dismiss() so the back presses below can still reach
                // it once the fragment is removed.
                FragmentActivity activity = getActivity();
                dismiss();
                // With a step count of 2, back is pressed twice; zero or a negative count presses
                // nothing.
                for (int i = target == null ? 1 : target.getBackStepCountAfterConfirm(); i > 0; i--) {
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                }
            }
        });
        builder.setView(v);
        return builder.create();
    }

}
