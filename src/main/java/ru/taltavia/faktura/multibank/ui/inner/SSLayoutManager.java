/*
 * LinearLayoutManager that saves a parcelable from an adapter implementing SSAdapter together with
 * its own scroll state, wrapping both in a Bundle. On restore, the value goes straight to the
 * adapter if one is set. Otherwise it is held in current until setAdapter supplies one, so restore
 * and adapter attachment may happen in either order.
 */
package ru.taltavia.faktura.multibank.ui.inner;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SSLayoutManager extends LinearLayoutManager {

    private static final String EXTRA_SS = "extra_ss";
    private static final String EXTRA_POSITION = "extra_position";

    private SSAdapter adapter;
    /**
     * Restored value waiting for an adapter; cleared once it is handed over.
     */
    private Parcelable current;

    public SSLayoutManager(Context context) {
        super(context);
    }

    public SSLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public SSLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * The owner must call this itself. An adapter that does not implement SSAdapter is ignored and
     * leaves any earlier one in place.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        if (adapter instanceof SSAdapter) {
            this.adapter = (SSAdapter) adapter;
            if (current != null) {
                this.adapter.setCurrent(current);
                current = null;
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_SS, super.onSaveInstanceState());
        // Stored as null when no SSAdapter is set.
        bundle.putParcelable(EXTRA_POSITION, adapter == null ? null : adapter.getCurrent());

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state was produced by this class's onSaveInstanceState; any other Parcelable
        // fails the cast.
        Bundle bundle = (Bundle) state;
        Parcelable ss = bundle.getParcelable(EXTRA_SS);
        super.onRestoreInstanceState(ss);
        Parcelable position = bundle.getParcelable(EXTRA_POSITION);
        if (position != null) {
            if (adapter != null) {
                adapter.setCurrent(position);
            } else {
                current = position;
            }
        }
    }

    /**
     * Implemented by adapters whose own state should survive with the layout manager's state.
     */
    public interface SSAdapter {
        Parcelable getCurrent();
        void setCurrent(Parcelable parcelable);
    }
}
