/*
 * Lists transfer categories first, then one new-payment button, then the templates, or a fixed
 * number of placeholder rows when there are none. The constructor builds the transfer list once
 * and fixes the row height from Metrics. getItemViewType splits positions into those blocks, and
 * onBindViewHolder dispatches to the matching bind method of
 * TemplatesRecyclerAdapter.TemplateHolder. onClick tells the button (null tag) apart from a
 * category or template click.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.db.ServicesDbHelper;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.CategoryType;
import ru.taltavia.faktura.multibank.model.Template;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.Metrics;

public class TemplatesWithCategoriesRecyclerAdapter extends RecyclerView.Adapter<TemplatesRecyclerAdapter.TemplateHolder> implements View.OnClickListener {

	private static final int TYPE_TRANSFER = 0;
	private static final int TYPE_BUTTON = 1;
	private static final int TYPE_TEMPLATE = 2;
	private static final int TYPE_GHOST_TEMPLATE = 3;

	/**
	 * Placeholders shown when there are no templates: zero when either FakturaApp check is true,
	 * otherwise ten.
	 */
	private static final int GHOST_COUNT = FakturaApp.isAlefbank() || FakturaApp.isPksb() ? 0 : 10;

	private final int height;
	private final LayoutInflater inflater;
	private final List<Template> templates;
	private final List<CategoryType> transfers;
	private final OnTemplateClickListener clickListener;

	public TemplatesWithCategoriesRecyclerAdapter(OnTemplateClickListener clickListener, List<Template> data) {
		this.clickListener = clickListener;
		Context context = clickListener.getContext();
		if (context == null) {
			inflater = null;
			transfers = null;
			height = 0;
		} else {
			inflater = LayoutInflater.from(context);
			// When isAbsolut is true, transfers stay null and the list starts with the button.
			// Otherwise the list returned by getAvailableTransfers is reversed and extended in
			// place.
			transfers = FakturaApp.isAbsolut()? null : CategoryType.getAvailableTransfers(ServicesDbHelper.getCategories());
			if (transfers != null) {
				Collections.reverse(transfers);
				BankSettings settings = BanksHelper.getSelectedBankSettings();
				// QR_PAY is added after the reversal, so it comes last, when the selected bank
				// enables either QR pay or QR transfers through FPS.
				if (settings != null && (settings.isQrPayEnabled() || settings.isTransferQrFpsEnabled())) {
					transfers.add(CategoryType.QR_PAY);
				}
			}

			height = Metrics.getTemplateHeight(context);
		}
		this.templates = data;
	}

	public int getTransfersCount() {
		return transfers == null? 0: transfers.size();
	}

	public int getOffset() {
		// One third of the row height; zero when there was no context.
		return height / 3;
	}

	@Override public int getItemCount() {
		// One button row plus the transfers plus either the templates or GHOST_COUNT placeholders.
		// For example, 4 transfers and no templates with GHOST_COUNT 10 give 1 + 4 + 10 = 15 rows.
		return inflater == null? 0: (1 + (transfers == null? 0: transfers.size()) +
				(templates == null || templates.isEmpty()? GHOST_COUNT: templates.size()));
	}

	@Override public int getItemViewType(int position) {
		int size = transfers == null? 0: transfers.size();
		if (position < size) {
			return TYPE_TRANSFER;
		} else if (position == size) {
			return TYPE_BUTTON;
		} else {
			// Every position after the button is a template, or a placeholder when the template
			// list is null or empty.
			return templates == null || templates.isEmpty() ? TYPE_GHOST_TEMPLATE: TYPE_TEMPLATE;
		}
	}

	@Override
	public TemplatesRecyclerAdapter.TemplateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View res = inflater.inflate(R.layout.item_template, parent, false);
		res.getLayoutParams().height = height;
		// Placeholders get no click listener, so tapping them does nothing.
		if (viewType != TYPE_GHOST_TEMPLATE) {
			res.setOnClickListener(this);
		}
		return new TemplatesRecyclerAdapter.TemplateHolder(res);
	}

	@Override
	public void onBindViewHolder(TemplatesRecyclerAdapter.TemplateHolder holder, int position) {
		switch (getItemViewType(position)) {
			case TYPE_TEMPLATE:
				int offset = transfers == null? 0: transfers.size();
				// Subtracting the transfers and the button row gives the template index; with 4
				// transfers, position 5 becomes template 0.
				int index = position - offset - 1;
				holder.bindTemplate(templates.get(index));
				break;
			case TYPE_TRANSFER:
				holder.bindTransfer(transfers.get(position));
				break;
			case TYPE_BUTTON:
				holder.bindButton();
				break;
			case TYPE_GHOST_TEMPLATE:
				holder.bindGhostTemplate();
				break;
		}
	}

	@Override public void onClick(View view) {
		final Object holder = view.getTag();
		// Among clickable rows only the button binds a null tag, so a null tag means a new
		// payment. Transfers pass their CategoryType and templates their Template as holder.
		if (holder == null) {
			clickListener.onNewPaymentClick();
		} else {
			clickListener.onCategoryOrTemplateClick(holder, view);
		}
	}

	public interface OnTemplateClickListener {
		Context getContext();

		void onNewPaymentClick();

		void onCategoryOrTemplateClick(Object holder, View v);
	}
}
