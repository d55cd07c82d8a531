/*
 * Status badge that shows a state name in coloured text, an icon and, depending on the layout, a
 * date or comment, plus an optional dp_state line. detailMode picks the inflated layout, and
 * listMode shrinks the name and changes which icon is used; both are read from attributes before
 * init runs. Each setState overload fills the views from a different state model and then calls
 * checkVisibility, which hides the whole view when neither the name nor the dp_state text is
 * visible. setStates also makes the view open a StatesDialog and syncs the item with the newest
 * state.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.CreditState;
import ru.taltavia.faktura.multibank.model.PaymentStatus;
import ru.taltavia.faktura.multibank.model.State;
import ru.taltavia.faktura.multibank.ui.dialog.StatesDialog;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class StateView extends RelativeLayout {
    private boolean detailMode = true;
    private boolean listMode = false;
    private ImageView image;
    private TextView name;
    private TextView dpStateView;

    public StateView(Context context) {
        super(context);
        init();
    }

    public StateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Index 0 is detailMode (default true) and index 1 is listMode (default false). They must
        // be read before init, because init inflates the layout that detailMode chooses; the
        // one-argument constructor keeps the defaults.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StateView, defStyle, 0);
        detailMode = ta.getBoolean(0, true);
        listMode = ta.getBoolean(1, false);
        ta.recycle();
        init();
    }

    private void init() {
        LayoutInflater.from(getContext())
                .inflate(detailMode ? R.layout.state_view_detail : R.layout.state_view, this);
        image = (ImageView) findViewById(R.id.image);
        name = (TextView) findViewById(R.id.name);
        dpStateView = (TextView) findViewById(R.id.dp_state);
        if (listMode) {
            // The dimension resource is already in pixels, hence COMPLEX_UNIT_PX.
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_14));
        }
    }

    private void checkVisibility() {
        if (name.getVisibility() == VISIBLE || dpStateView.getVisibility() == VISIBLE) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Adds EDGE_MARGIN on top of the current padding, so each call grows it again.
     */
    public void addPadding() {
        int padding = Metrics.EDGE_MARGIN;
        setPadding(getPaddingLeft() + padding, getPaddingTop() + padding, getPaddingRight() + padding, getPaddingBottom() + padding);
    }

    public void setDpState(String title) {
        // dpStateView is null when the inflated layout has no dp_state view, and the call then
        // does nothing.
        if (dpStateView != null) {
            dpStateView.setText(title);
            checkVisibility();
        }
    }

    public StateView setState(CreditState state) {
        if (state == null) {
            name.setVisibility(GONE);
        } else {
            name.setVisibility(VISIBLE);
            name.setText(state.getName());
            CreditState.ApplicationStateCode code = state.getCode();
            // A missing code falls back to the primary text colour and to image resource 0, which
            // clears the icon.
            name.setTextColor(code == null ? UiUtils.PRIMARY_TEXT
                    : ContextCompat.getColor(getContext(), code.getColor()));
            if (listMode) {
                image.setVisibility(GONE);
            } else {
                image.setImageResource(code != null ? code.getRes() : 0);
                // Here the comment view shows the state's date, not a comment.
                TextView comment = (TextView) findViewById(R.id.comment);
                comment.setText(state.getDate());
            }
        }
        checkVisibility();
        return this;
    }

    public StateView setState(IState state) {
        if (state == null) {
            name.setVisibility(GONE);
        } else {
            name.setVisibility(VISIBLE);
            name.setText(state.getComment());
            IStateCode code = state.getStateCode();
            name.setTextColor(code == null ? UiUtils.PRIMARY_TEXT
                    : ContextCompat.getColor(getContext(), code.getColor()));
            image.setImageResource(code != null ? code.getRes() : 0);
        }
        checkVisibility();
        return this;
    }

    public StateView setState(State state) {
        if (state == null) {
            name.setVisibility(GONE);
        } else {
            name.setVisibility(VISIBLE);
            name.setText(state.getName());

            PaymentStatus code = state.getCode();
            // The code is used without a null check, so a State passed here needs a code.
            int color = ContextCompat.getColor(getContext(), code.getColor());
            // In detail mode the name keeps its layout colour and the date view is filled;
            // otherwise the name takes the status colour.
            if (detailMode) {
                TextView date = (TextView) findViewById(R.id.date);
                date.setText(state.getDate());
            } else {
                name.setTextColor(color);
            }
            image.setImageResource(listMode ? code.getIcon() : code.getDetailIcon());
            if (!listMode) {
                // The comment view changes only for a non-empty comment, so an earlier comment
                // stays when the new state has none.
                if (!TextUtils.isEmpty(state.getComment())) {
                    TextView comment = (TextView) findViewById(R.id.comment);
                    comment.setTextColor(color);
                    comment.setText(state.getComment());
                }
            }
        }
        checkVisibility();
        return this;
    }

    /**
     * The first list element is taken as the latest state. When it differs from the item's state
     * by equals, the item is updated, and a local status_changed broadcast is sent if an activity
     * is given. The view itself is filled from the item's state as read before that update.
     */
    public void setStates(final StateChangeable item, final ArrayList<State> states, final FragmentActivity ctx) {
        setState(item.getState());
        setStates(states, ctx);
        State lastState = states != null && !states.isEmpty() ? states.get(0) : null;
        if (lastState != null && !lastState.equals(item.getState())) {
            item.setState(lastState);
            if (ctx != null) {
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("status_changed"));
            }
        }
    }

    private void setStates(final ArrayList<State> states, final FragmentActivity ctx) {
        // The click handler is set only when both the activity and the list are present.
        if (ctx != null && states != null) {
            setOnClickListener(v -> StatesDialog.newInstance(states)
                    .show(ctx.getSupportFragmentManager(), "up"));
        }
    }

    public interface StateChangeable {
        void setState(State value);

        State getState();
    }

    public interface IStateCode {
        int getColor();

        int getRes();
    }

    public interface IState {
        String getComment();

        IStateCode getStateCode();
    }
}
