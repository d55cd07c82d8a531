/*
 * A URL span whose tap passes its URL to ActionUtils.actionView with the clicked widget's context,
 * in place of URLSpan's own click handling; its Parcelable creator rebuilds parcelled copies as
 * this subclass.
 */
package ru.taltavia.faktura.multibank.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.style.URLSpan;
import android.view.View;

import ru.taltavia.faktura.multibank.util.ActionUtils;

public class UrlClickableSpan extends URLSpan {

    public UrlClickableSpan(String url) {
        super(url);
    }

    protected UrlClickableSpan(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds instances from a parcel through the protected constructor.
     */
    public static final Parcelable.Creator<UrlClickableSpan> CREATOR = new Parcelable.Creator<UrlClickableSpan>() {
        @Override
        public UrlClickableSpan createFromParcel(Parcel in) {
            return new UrlClickableSpan(in);
        }

        @Override
        public UrlClickableSpan[] newArray(int size) {
            return new UrlClickableSpan[size];
        }
    };

    @Override
    public void onClick(View widget) {
        ActionUtils.actionView(widget.getContext(), getURL());
    }
}
