/*
 * Shows a list of PfmMotion entries in a RecyclerView. Each row uses the shared item_operation
 * layout with a fixed icon, and its extra amount, bonus amount and bonus image views are hidden.
 * Binding stores the entry on the row view under tag_operation. The adapter passes itself to every
 * holder as the click listener, so onClick reads that tag back and forwards the entry to the
 * ClickListener. The ClickListener also supplies the Context for the inflater, so it must be
 * non-null at construction.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.PfmMotion;
import ru.taltavia.faktura.multibank.ui.inner.SwipeRecyclerViewHolder;
import ru.taltavia.faktura.multibank.ui.view.PfmImageView;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class PfmMotionAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private LayoutInflater inflater;
    private List<PfmMotion> motions;
    private ClickListener listener;

    /**
     * The inflater is built from the listener's context once and reused for every row.
     */
    public PfmMotionAdapter(ClickListener listener, List<PfmMotion> motions) {
        this.inflater = LayoutInflater.from(listener.getContext());
        this.listener = listener;
        this.motions = motions;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return motions == null ? 0 : motions.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return MotionHolder.createHolder(inflater, parent, this);
    }

    /**
     * The last flag is true only for the final position; for example, with 3 motions only position
     * 2 hides its divider. The cast holds because onCreateViewHolder only creates MotionHolder
     * instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MotionHolder) holder).setOperation(motions.get(position), position == getItemCount() - 1);
    }

    public interface ClickListener {
        Context getContext();
        void onOperationClick(PfmMotion operation);
    }

    @Override
    public void onClick(View v) {
        PfmMotion o = (PfmMotion) UiUtils.getTagByView(v, R.id.tag_operation);
        // Views with no operation tag are ignored, so no click is forwarded for them.
        if (o != null) {
            listener.onOperationClick(o);
        }
    }

    /**
     * Row holder for the generic operation layout; everything that does not vary per motion is set
     * up once in the constructor.
     */
    protected static class MotionHolder extends SwipeRecyclerViewHolder {
        SumTextView amount;
        TextView top;
        TextView bottom;
        View divider;

        private MotionHolder(View v, android.view.View.OnClickListener listener) {
            super(v, listener);
            this.amount = (SumTextView) v.findViewById(R.id.amount);
            this.top = (TextView) v.findViewById(R.id.top);
            this.bottom = (TextView) v.findViewById(R.id.bottom);
            this.divider = v.findViewById(R.id.divider);
            PfmImageView icon = (PfmImageView) v.findViewById(R.id.icon);
            // Every motion row gets the same white-tinted other icon on the others_bg colour,
            // since nothing here depends on the motion.
            icon.setPrimaryColor(UiUtils.getColor(R.color.others_bg));
            icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            icon.setImageResource(R.drawable.ic_pfm_other);
            v.findViewById(R.id.extra_amount).setVisibility(View.GONE);
            v.findViewById(R.id.bonus_amount).setVisibility(View.GONE);
            v.findViewById(R.id.bonus_image).setVisibility(View.GONE);
            actions = null;
        }

        private static MotionHolder createHolder(LayoutInflater inflater, ViewGroup parent, android.view.View.OnClickListener listener) {
            return new MotionHolder(inflater.inflate(R.layout.item_operation, parent, false), listener);
        }

        protected void setOperation(PfmMotion o, boolean isLast) {
            // The tag must be set on each bind because onClick uses it to find which motion a
            // recycled row currently shows.
            itemView.setTag(R.id.tag_operation, o);
            amount.setSum(o.getAmount(), o.getCurrency());
            top.setText(o.getTopString());
            bottom.setText(o.getBottomString());
            // The second line collapses when the bottom string is null or empty, so the row leaves
            // no blank gap.
            bottom.setVisibility(TextUtils.isEmpty(o.getBottomString()) ? View.GONE : View.VISIBLE);
            divider.setVisibility(isLast ? View.GONE : View.VISIBLE);
        }
    }

}
