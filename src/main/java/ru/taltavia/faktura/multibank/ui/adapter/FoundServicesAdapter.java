/*
 * Shows found services and then templates in one RecyclerView list, each section led by a title
 * row, with an optional footer view at the end, and counts how many services the user has
 * selected. Rows are laid out around templatesStartPos: position 0 is the services title, 1..n are
 * services, n+1 is the templates title, and the rows after it are templates. Tapping or
 * long-pressing a service row toggles its select flag, and the title button selects or clears all
 * of them. After each change selectCount is updated, passed to
 * SelectionListener.onSelectionChange, and the title row is redrawn.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.FoundService;
import ru.taltavia.faktura.multibank.model.FoundServiceList;
import ru.taltavia.faktura.multibank.model.PfmIcon;
import ru.taltavia.faktura.multibank.model.Template;
import ru.taltavia.faktura.multibank.ui.view.PaymentImageView;
import ru.taltavia.faktura.multibank.ui.view.PfmImageView;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class FoundServicesAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Row kinds returned by getItemViewType; the footer test runs first there, so it wins over the
     * position ranges.
     */
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_SERVICE = 1;
    private static final int TYPE_TEMPLATE = 2;
    private static final int TYPE_FOOTER = 3;

    private SelectionListener listener;
    private LayoutInflater inflater;
    private List<FoundService> services;
    private List<Template> templates;
    private ImageWorker pfmImageWorker;
    /**
     * Adapter position of the templates title: services.size() + 1 when there are services (the
     * title at 0 plus n rows), else 0. For example, 3 services give 4; with no services the only
     * title, at 0, is the templates one.
     */
    private int templatesStartPos;
    /**
     * Number of selected services; seeded from getSelectServices() and then adjusted by onClick
     * and unselectAll rather than recounted from the list.
     */
    private int selectCount;
    private View footer;

    public int getSelectCount() {
        return selectCount;
    }

    /**
     * With a null context nothing is stored, so the lists and footer stay null and getItemCount is
     * 0, but the listener still receives the initial count.
     */
    public FoundServicesAdapter(SelectionListener listener, FoundServiceList servicesList, View footer) {
        this.listener = listener;
        Context context = listener.getContext();
        if (context != null) {
            inflater = LayoutInflater.from(context);
            services = servicesList.getServices();
            templates = servicesList.getTemplates();
            templatesStartPos = services != null && !services.isEmpty() ? services.size() + 1 : 0;
            List<FoundService> select = servicesList.getSelectServices();
            selectCount = select != null ? select.size() : 0;
            this.footer = footer;
        }
        listener.onSelectionChange(selectCount);
    }

    @Override
    public int getItemCount() {
        // Templates add a title row only when non-empty. Example: 3 services, 2 templates and a
        // footer give 4 + 3 + 1 = 8 rows.
        return templatesStartPos + (templates == null || templates.isEmpty() ? 0 : templates.size() + 1)
                + (footer == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 services: 0 title, 1–3 services, 4 title, 5 and up templates, footer last. With
        // no services templatesStartPos is 0, so position 0 is the templates title and every later
        // row is a template.
        if (footer != null && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        } else if (position == 0 || position == templatesStartPos) {
            return TYPE_TITLE;
        } else if (position > templatesStartPos) {
            return TYPE_TEMPLATE;
        } else {
            return TYPE_SERVICE;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only service rows get click listeners; template rows share the layout but ignore taps,
        // and the footer is wrapped as supplied.
        switch (viewType) {
            case TYPE_TITLE:
                View view = inflater.inflate(R.layout.header_for_found_service, parent, false);
                // The header gets this adapter as its click listener, so its button reaches
                // onClick through the all_btn_text id.
                return new HeaderHolder(view, this);

            case TYPE_SERVICE:
                view = inflater.inflate(R.layout.service_found_by_address, parent, false);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
                return new ProductHolder(view, false);

            case TYPE_FOOTER:
                return new FakeHolder(footer);

            case TYPE_TEMPLATE:
            default:
                view = inflater.inflate(R.layout.service_found_by_address, parent, false);
                return new ProductHolder(view, true);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_TITLE:
                HeaderHolder headerHolder = (HeaderHolder) holder;
                // The title at templatesStartPos is the templates one. The services title shows
                // cancel when selectCount equals the service count, which is templatesStartPos -
                // 1.
                headerHolder.setData(position == templatesStartPos,
                        selectCount == templatesStartPos - 1);
                break;

            case TYPE_SERVICE:
                ProductHolder productHolder = (ProductHolder) holder;
                // Services start at position 1, hence index position - 1; the returned ImageWorker
                // is kept and passed to the next bind.
                pfmImageWorker = productHolder.setProduct(services.get(position - 1), pfmImageWorker);
                // The last service, just above the templates title, hides its divider.
                productHolder.divider.setVisibility(position == templatesStartPos - 1 ?
                        View.GONE : View.VISIBLE);
                break;

            case TYPE_TEMPLATE:
                productHolder = (ProductHolder) holder;
                // With templatesStartPos 4, position 5 maps to template 0.
                productHolder.setProduct(templates.get(position - templatesStartPos - 1));
                // The divider is hidden only on the very last row, so when a footer follows, every
                // template keeps its divider.
                productHolder.divider.setVisibility(position == getItemCount() - 1 ?
                        View.GONE : View.VISIBLE);
                break;
        }
    }

    /**
     * Requires a non-null services list. Clears every selected service and redraws its row at i +
     * 1, then zeroes the count, reports it and redraws the services title.
     */
    public void unselectAll() {
        FoundService foundService;
        for (int i = 0; i < services.size(); i++) {
            foundService = services.get(i);
            if (foundService.isSelect()) {
                foundService.setSelect(false);
                notifyItemChanged(i + 1);
            }
        }
        selectCount = 0;
        listener.onSelectionChange(0);
        notifyItemChanged(0);
    }

    @Override
    public void onClick(View v) {
        // Title button: if not every service is selected, select all, otherwise clear all.
        // Example: 2 of 5 selected gives select = true, 3 rows change and the count becomes 5.
        if (v.getId() == R.id.all_btn_text) {
            int size = services == null ? 0 : services.size();
            boolean select = selectCount != size;
            FoundService foundService;
            for (int i = 0; i < size; i++) {
                foundService = services.get(i);
                if (foundService.isSelect() != select) {
                    foundService.setSelect(select);
                    notifyItemChanged(i + 1);
                }
            }
            selectCount = select ? size : 0;
        } else {
            // Any other click comes from a service row tagged by setProduct; the row is toggled
            // and the count moves by one, up or down.
            FoundService tag = (FoundService) v.getTag(R.id.tag_req_key);
            tag.setSelect(!tag.isSelect());
            notifyItemChanged(((RecyclerView.LayoutParams) v.getLayoutParams()).getViewAdapterPosition());
            selectCount += tag.isSelect() ? 1 : -1;
        }
        listener.onSelectionChange(selectCount);
        // Redraws the services title so its button text follows the new count.
        notifyItemChanged(0);
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press acts like a tap and consumes the event.
        v.callOnClick();
        return true;
    }

    /**
     * Template holders look up only templateImage (made visible), service holders only pfmImage
     * and select, so each setProduct overload must be used with the matching kind.
     */
    protected static class ProductHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView provider;
        TextView account;
        SumTextView debt;
        SumTextView toPayment;
        PaymentImageView templateImage;
        PfmImageView pfmImage;
        View select;
        View divider;

        ProductHolder(View itemView, boolean isTemplate) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            provider = itemView.findViewById(R.id.provider);
            account = itemView.findViewById(R.id.account);
            debt = itemView.findViewById(R.id.debt);
            toPayment = itemView.findViewById(R.id.to_payment);
            if (isTemplate) {
                templateImage = itemView.findViewById(R.id.template_image);
                templateImage.setVisibility(View.VISIBLE);
            } else {
                pfmImage = itemView.findViewById(R.id.pfm_image);
                select = itemView.findViewById(R.id.select);
            }
            divider = itemView.findViewById(R.id.divider);
        }

        /**
         * Account and provider are cleared because the layout is shared with service rows; sums
         * are shown in RUB.
         */
        void setProduct(Template template) {
            name.setText(template.getName());
            account.setText(null);
            provider.setText(null);
            debt.setSum(template.getDebtSum(), Currency.RUB);
            toPayment.setSum(template.getOrderSum(), Currency.RUB);
            templateImage.setImageResource(template.getIconId());
            templateImage.setPrimaryColor(template.getColor());
        }

        /**
         * Tags the row with the service so onClick can find it. A selected row shows the select
         * mark instead of the icon, only unselected rows load the icon, and the worker is returned
         * for reuse.
         */
        ImageWorker setProduct(FoundService service, ImageWorker pfmImageWorker) {
            itemView.setTag(R.id.tag_req_key, service);
            name.setText(service.getName());
            account.setText(service.getAccount());
            provider.setText(service.getProviderName());
            debt.setSum(service.getDebtSum(), Currency.RUB);
            toPayment.setSum(service.getOrderSum(), Currency.RUB);
            if (service.isSelect()) {
                itemView.setActivated(true);
                select.setVisibility(View.VISIBLE);
                pfmImage.setVisibility(View.GONE);
            } else {
                itemView.setActivated(false);
                pfmImage.setVisibility(View.VISIBLE);
                select.setVisibility(View.GONE);

                PfmIcon icon = service.getIcon();
                pfmImage.updateBg(icon);
                pfmImageWorker = ImageWorker.loadPfmIcon(pfmImageWorker, icon == null ? null : icon.getIcon(),
                        pfmImage);
            }
            return pfmImageWorker;
        }
    }

    protected static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView btn;

        HeaderHolder(View view, View.OnClickListener listener) {
            super(view);

            name = view.findViewById(R.id.all_header_text);
            btn = view.findViewById(R.id.all_btn_text);
            btn.setOnClickListener(listener);
        }

        /**
         * The templates title hides the button; the services title switches it between cancel and
         * select all.
         */
        void setData(boolean templates, boolean allSelected) {
            name.setText(templates ? R.string.templates : R.string.services);
            if (templates) {
                btn.setVisibility(View.GONE);
            } else {
                btn.setVisibility(View.VISIBLE);
                btn.setText(allSelected ? R.string.text_cancel : R.string.select_all);
            }
        }
    }

    /**
     * Wraps an externally supplied view, such as the footer, with no binding.
     */
    protected static class FakeHolder extends RecyclerView.ViewHolder {

        FakeHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The host supplies the context used for inflation and receives the selection count after
     * construction and after every change.
     */
    public interface SelectionListener {
        void onSelectionChange(int selectCount);

        Context getContext();
    }
}
