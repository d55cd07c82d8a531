/*
 * Shows credit applications as RecyclerView rows and reports taps to a ClickListener. Binding a
 * row stores its application as the item view's tag, and the adapter's single click handler reads
 * that tag back to find which application was tapped. The holder's bind method takes the wider
 * CreditApplicationOnMain type plus a latest-application flag. It switches between a PPR layout
 * and a state-icon layout, then styles the hint and formats the title from amount and currency.
 * This adapter always passes false for that flag.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.CreditApplication;
import ru.taltavia.faktura.multibank.model.CreditApplicationOnMain;
import ru.taltavia.faktura.multibank.model.CreditState;
import ru.taltavia.faktura.multibank.ui.view.StateView;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.NumberUtils;

public class CreditApplicationsAdapter extends RecyclerView.Adapter<CreditApplicationsAdapter.DocHolder>
        implements View.OnClickListener {

    private LayoutInflater inflater;
    private List<CreditApplication> applications;
    private ClickListener listener;

    public interface ClickListener {

        void onApplicationClick(CreditApplication document, boolean ppr);

        Context getContext();

    }

    public CreditApplicationsAdapter(ClickListener listener, List<CreditApplication> data) {
        // The inflater comes from the listener's context, so the listener and its context must be
        // ready before the adapter is built.
        inflater = LayoutInflater.from(listener.getContext());
        this.listener = listener;
        applications = data;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are created and onBindViewHolder is never
        // reached with it.
        return applications == null ? 0 : applications.size();
    }

    @NonNull
    @Override
    public DocHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        DocHolder holder = DocHolder.createHolder(inflater, parent);
        // One listener serves every row; the row is told apart only by the tag that setData puts
        // on the item view.
        holder.itemView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull DocHolder holder, int position) {
        holder.setData(applications.get(position));
    }

    @Override
    public void onClick(View view) {
        CreditApplication application = (CreditApplication) view.getTag();
        // The ppr argument is always false from this adapter, since its rows are bound with the
        // latest flag off.
        listener.onApplicationClick(application, false);
    }

    public static class DocHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView date;
        TextView title;
        StateView state;
        TextView hint;

        static DocHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
            return new DocHolder(inflater.inflate(R.layout.item_credit_doc, parent, false));
        }

        public DocHolder(View v) {
            super(v);

            image = v.findViewById(R.id.answered);
            date = v.findViewById(R.id.date);
            title = v.findViewById(R.id.title);
            state = v.findViewById(R.id.state);
            hint = v.findViewById(R.id.hint);
        }

        public void setData(CreditApplication application) {
            // The tag is replaced on every bind, so a recycled row reports the application it
            // shows now, not an earlier one.
            itemView.setTag(application);
            date.setText(application.getDate());
            bind(application, false);
        }

        public void bind(CreditApplicationOnMain application, boolean latestApplication) {

            // A null application hides the row and returns before any field is touched, so the
            // other views keep their old contents.
            if (application == null) {
                itemView.setVisibility(View.GONE);
                return;
            }

            itemView.setVisibility(View.VISIBLE);

            int titleId;
            // The PPR layout is used only when both the flag is set and a PPR id exists; it shows
            // the approved icon, hides the state view and forces the hint visible.
            if (latestApplication && application.getPprId() != null) {
                image.setPadding(0, 0, 0, 0);
                image.setImageResource(R.drawable.ic_approved);
                state.setVisibility(View.GONE);
                hint.setVisibility(View.VISIBLE);
                titleId = R.string.application_ppr;
            } else {
                //set icon
                if (application.getState() != null && application.getState().getCode() != null) {
                    // The icon drawable comes from the state code's own resource, and the state
                    // view is filled from the same state.
                    image.setVisibility(View.VISIBLE);
                    CreditState state1 = application.getState();
                    image.setImageResource(state1.getCode().getRes());
                    state.setState(state1);
                } else {
                    // Without a state code, both the icon and the state view are hidden.
                    image.setVisibility(View.GONE);
                    state.setVisibility(View.GONE);
                }

                titleId = R.string.application_for_loan;
            }

            //set hint
            if (application instanceof CreditApplication) {
                // A non-empty comment is shown as the hint in primary colour with the sans-serif
                // face.
                CreditApplication creditApplication = (CreditApplication) application;
                if (creditApplication.getComment() != null && !creditApplication.getComment().isEmpty()) {
                    hint.setText(creditApplication.getComment());
                    hint.setVisibility(View.VISIBLE);
                    hint.setTextColor(hint.getResources().getColor(R.color.primary_text));
                    hint.setTypeface(Typeface.SANS_SERIF);
                } else {
                    // PPR rows keep their hint visible with its current text; other rows clear and
                    // hide it.
                    if (!(latestApplication && application.getPprId() != null)) {
                        hint.setText(null);
                        hint.setVisibility(View.GONE);
                    }
                    hint.setTypeface(Typeface.createFromAsset(hint.getResources().getAssets(), "fonts/Roboto-Light.ttf"));
                    hint.setTextColor(hint.getResources().getColor(R.color.secondary_text));
                }
            } else {
                // Objects that are not a CreditApplication keep their hint text and visibility and
                // only get the light, secondary style.
                hint.setTypeface(Typeface.createFromAsset(hint.getResources().getAssets(), "fonts/Roboto-Light.ttf"));
                hint.setTextColor(hint.getResources().getColor(R.color.secondary_text));
            }

            // The title format takes the formatted amount and the currency. A null currency
            // becomes an empty string, so the literal text null is never printed.
            String currency = SumTextView.formatCurrency(application.getAnyCurrency(), false);
            title.setText(itemView.getContext().getString(titleId,
                    NumberUtils.formatSum(application.getAnyAmount()),
                    currency == null ? "" : currency));

        }
    }
}
