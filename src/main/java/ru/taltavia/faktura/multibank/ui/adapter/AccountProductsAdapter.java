/*
 * Shows account products in a RecyclerView, one row per product with its name and the currency
 * codes of its terms. Each row is tagged with its product when bound, and the adapter itself is
 * the click listener for every row. A tap reads that tag back and passes the product to
 * ClickListener.onAccountProductClick with byLogo false. The ClickListener also supplies the
 * Context used for inflating rows and measuring the screen, so the adapter holds data only when
 * that context is present.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.AccountProduct;
import ru.taltavia.faktura.multibank.model.AccountProductTerm;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.Metrics;

public class AccountProductsAdapter extends RecyclerView.Adapter implements View.OnClickListener{

	private LayoutInflater inflater;
	private List<AccountProduct> products;
	private ClickListener listener;
	private int maxWidth;

	public AccountProductsAdapter(ClickListener listener,  List<AccountProduct> products) {
		this.listener = listener;

		// If the listener or its context is null the constructor stops here, so products stays
		// null and getItemCount reports zero rows.
		if (listener == null || listener.getContext() == null)
			return;

		inflater = LayoutInflater.from(listener.getContext());
		this.products = products;
		// Currency lists are capped at half the app screen width using integer division; a width
		// of 1080 gives 540.
		maxWidth = Metrics.getAppScreenWidth(listener.getContext()) / 2;
	}

	@Override
	public int getItemCount() {
		return products == null ? 0 : products.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ProductHolder(inflater.inflate(R.layout.account_product_for_open, parent, false), this, maxWidth);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((ProductHolder)holder).setProduct(products.get(position));
	}

	@Override
	public void onClick(View v) {
		// The tag is written in setProduct, so a row that was never bound yields null and the
		// click is ignored.
		AccountProduct product = (AccountProduct)v.getTag(R.id.tag_req_key);
		if (product != null)
			listener.onAccountProductClick(product, false);
	}

	protected static class ProductHolder extends RecyclerView.ViewHolder {

		TextView name;
		SumTextView currencies;

		ProductHolder(View itemView, View.OnClickListener listener, int maxWidth) {
			super(itemView);
			itemView.setOnClickListener(listener);
			name = (TextView)itemView.findViewById(R.id.name);
			currencies = (SumTextView)itemView.findViewById(R.id.currencies_list);
			currencies.setMaxWidth(maxWidth);
		}

		void setProduct(AccountProduct product){
			itemView.setTag(R.id.tag_req_key, product);
			name.setText(product.getName());

			// Holders are recycled, so the text is reset before this product's codes are added,
			// one per term in term order; a product with null terms shows only the reset text.
			currencies.setText(null);
			final List<AccountProductTerm> accountProductTerms = product.getTerms();
			if (accountProductTerms != null) {
				for (AccountProductTerm term : accountProductTerms)
					currencies.addCode(term.getCurrency());
			}
		}
	}

	public interface ClickListener {
		void onAccountProductClick(AccountProduct product, boolean byLogo);
		Context getContext();
	}
}
