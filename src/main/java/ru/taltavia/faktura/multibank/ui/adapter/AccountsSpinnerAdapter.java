/*
 * Shows a list of pay products from a PayProductsList in a RecyclerView, followed by up to two
 * action rows for opening an account and adding another card. Products take the first positions
 * and the action rows take the last ones. Each row's holder tags its view while binding. The
 * adapter's single click handler reads those tags and reports either a product click or an action
 * click to the ClickListener. The product holder also supports a bonus-balance mode and a
 * masked-number mode, and it hands one ImageWorker from bind to bind.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.B2PCard;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.LoyaltySettings;
import ru.taltavia.faktura.multibank.model.PayProduct;
import ru.taltavia.faktura.multibank.model.PayProductsList;
import ru.taltavia.faktura.multibank.ui.view.HideEmptyImageView;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.ui.view.UtilsKt;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class AccountsSpinnerAdapter extends RecyclerView.Adapter implements View.OnClickListener {

	/**
	 * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and
	 * onBindViewHolder.
	 */
	private static final int TYPE_ADD_PRODUCT = 1;
	private static final int TYPE_PAY_PRODUCT = 0;
	private static final int TYPE_ADDITIONAL_FIELD = 2;
	private LayoutInflater inflater;
	private PayProductsList productsList;
	private ArrayList<Integer> newProducts;
	private ClickListener listener;
	/**
	 * Starts null and is replaced by whatever the last product bind returned, so each later logo
	 * load gets the previous worker.
	 */
	private ImageWorker bankLogoImageWorker;
	/**
	 * Passed to each product row as the write-off account when computing the sum it can pay.
	 */
	private PayProduct relatedProduct;
	private boolean writeOff;
	private boolean isHideAllProductLogo;
	private int totalCount;
	private boolean isBonusCard;
	private boolean isFps;

	public AccountsSpinnerAdapter(ClickListener listener, PayProductsList productsList, PayProduct relatedProduct,
	                              boolean writeOff, boolean isHideAllProductLogo, boolean isBonusCard,
	                              boolean isFps) {
		this.listener = listener;
		inflater = LayoutInflater.from(listener.getContext());
		this.productsList = productsList;
		this.relatedProduct = relatedProduct;
		this.writeOff = writeOff;
		this.isHideAllProductLogo = isHideAllProductLogo;
		this.isBonusCard = isBonusCard;
		this.isFps = isFps;

		// With no list, totalCount stays 0 and newProducts stays null, so the adapter reports no
		// rows.
		if (productsList == null)
			return;

		totalCount = productsList.getProductsSize();
		// At most two action rows can be added, one per check below.
		newProducts = new ArrayList<>(2);
		if (productsList.isCanAddNewAccountInControl())
			newProducts.add(R.string.open_account);
		if (productsList.isCanAddOtherCardInControl())
			newProducts.add(R.string.add_other_card);
		totalCount += newProducts.size();
	}

	@Override
	public int getItemCount() {
		return totalCount;
	}

	@Override
	public int getItemViewType(int position) {
		// Action rows fill the tail. For example, with 3 products and both actions, totalCount is
		// 5, positions 3 and 4 are action rows, and positions 0 to 2 are looked up in
		// productsList.
		if (position >= totalCount - newProducts.size())
			return TYPE_ADD_PRODUCT;
		return getProduct(position).getPayType() == PayProduct.ADDITIONAL_FIELD ? TYPE_ADDITIONAL_FIELD
				: TYPE_PAY_PRODUCT;
	}

	private PayProduct getProduct(int position) {
		return productsList.get(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case TYPE_ADDITIONAL_FIELD:
				View vField = inflater.inflate(R.layout.item_additional_field, parent, false);
				vField.setOnClickListener(this);
				return new FieldHolder(vField);

			case TYPE_ADD_PRODUCT:
				View newProduct = inflater.inflate(R.layout.add_new_product, parent, false);
				UiUtils.setBackgroundResource(newProduct, R.drawable.border_gray_bg);
				newProduct.setOnClickListener(this);
				return new NewHolder(newProduct);

			case TYPE_PAY_PRODUCT:
			default:
				View productV = inflater.inflate(R.layout.item_account, parent, false);
				productV.setOnClickListener(this);
				return new ViewHolder(productV);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int viewType = getItemViewType(position);
		switch (viewType) {
			case TYPE_PAY_PRODUCT:
				ViewHolder productH = (ViewHolder) holder;
				productH.setBonusCard(isBonusCard);
				productH.setFps(isFps);
				// The returned worker is kept so the next product bind can pass it back to
				// ImageWorker.loadBankLogo.
				bankLogoImageWorker = productH.setData(getProduct(position), relatedProduct, false, writeOff,
						bankLogoImageWorker, isHideAllProductLogo);
				break;
			case TYPE_ADD_PRODUCT:
				((NewHolder) holder).setData(newProducts.get(totalCount - position - 1));
				break;
			case TYPE_ADDITIONAL_FIELD:
				((FieldHolder) holder).setData(getProduct(position));
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// Product and field rows tag their view with the PayProduct. Action rows tag only
		// tag_position with a string resource id, which is unboxed and passed on as the action
		// type.
		PayProduct product = (PayProduct) v.getTag(R.id.tag_req_key);
		if (product == null) {
			int idType = (int) v.getTag(R.id.tag_position);
			listener.onNewProductClick(idType);
		} else
			listener.onProductClick(product);
	}

	/**
	 * Row for ADDITIONAL_FIELD products showing only the name. Its tag makes a click arrive as
	 * onProductClick.
	 */
	protected static class FieldHolder extends RecyclerView.ViewHolder {
		TextView name;

		FieldHolder(View itemView) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.name);
		}

		public void setData(PayProduct product) {
			itemView.setTag(R.id.tag_req_key, product);
			name.setText(product.getPayName());
		}
	}

	/**
	 * The string resource id shown in this row also serves as the id given to onNewProductClick.
	 * The divider is forced visible for every action row.
	 */
	protected static class NewHolder extends RecyclerView.ViewHolder {

		TextView name;

		NewHolder(View itemView) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.text);
			itemView.findViewById(R.id.new_product_divider).setVisibility(View.VISIBLE);
		}

		public void setData(int nameResId) {
			itemView.setTag(R.id.tag_position, nameResId);
			name.setText(nameResId);
		}
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		protected HideEmptyImageView logo;
		protected TextView name;
		protected TextView number;
		protected SumTextView sum;
		protected View divider;
		private boolean isBonusCard;
		protected ImageView bonusImage;
		private boolean isFps;

		/**
		 * Cached from the first holder's context and shared by all product holders from then on.
		 */
		protected static String available, total;

		public ViewHolder(View itemView) {
			super(itemView);
			logo = (HideEmptyImageView) itemView.findViewById(R.id.logo);
			name = (TextView) itemView.findViewById(R.id.name);
			number = (TextView) itemView.findViewById(R.id.number);
			sum = (SumTextView) itemView.findViewById(R.id.sum);
			divider = itemView.findViewById(R.id.acc_divider);
			bonusImage = (ImageView) itemView.findViewById(R.id.bonus_image);

			if (available == null) {
				available = itemView.getContext().getString(R.string.available_when_pay);
				total = itemView.getContext().getString(R.string.available_total);
			}
		}

		/**
		 * Binds one product and tags the view for clicks. isDivider set to true hides the divider.
		 * The result is the image worker to reuse next time, which is the one passed in unless a
		 * bank logo load returned another.
		 */
		public ImageWorker setData(PayProduct product, PayProduct writeOffAccount, boolean isDivider,
		                           boolean writeOffSubtitle, ImageWorker imageWorker, boolean isHideAllProductLogo) {
			itemView.setTag(R.id.tag_req_key, product);
			name.setText(product.getPayName());
			String number = product.getNumber();
			// In FPS mode, card numbers are masked so that only the last four digits stay visible.
			if (product instanceof Card && isFps) {
				number = UtilsKt.maskNumberExceptLastFourDigit(number);
			}
			this.number.setText(number);

			// Bonus mode casts every product to Card, so the list must hold only cards when this
			// flag is set.
			if (isBonusCard) {
				Card card = (Card) product;
				Double actualBonusBalance = card.getActualBonusBalance();
				Long loyaltyId = card.getLoyaltyId();
				if (loyaltyId != null && actualBonusBalance != null) {
					BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
					LoyaltySettings settings = bankSettings == null ? null
							: bankSettings.getLoyaltySettingsById(loyaltyId);
					// The loyalty icon and the sum text both take the loyalty program's active
					// color.
					if (settings != null) {
						bonusImage.setVisibility(View.VISIBLE);
						int color = settings.getActiveColor(FakturaApp.getContext());
						bonusImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
						ImageWorker.loadLoyaltyIcon(null, settings.getListIcon(), bonusImage);
						sum.setTextColor(color);
					}
				} else {
					bonusImage.setVisibility(View.GONE);
				}
				// The bonus balance is shown with no caption, even when it is null.
				sum.setSum(actualBonusBalance, null);
			} else {
				// With a write-off subtitle, the sum is what this product can pay against
				// writeOffAccount. Otherwise it is the product's total sum.
				if (writeOffSubtitle)
					sum.setSum(available, product.getPaySum(writeOffAccount), product.getCurrency());
				else
					sum.setSum(total, product.getTotalSum(), product.getCurrency());
			}
			divider.setVisibility(isDivider ? View.GONE : View.VISIBLE);
			// Bank cards load their logo through the image worker using the bank icon and pay
			// logo. Other products use a local logo resource. With isHideAllProductLogo set, the
			// logo is not touched.
			if (product instanceof B2PCard && !isHideAllProductLogo) {
				B2PCard card = (B2PCard) product;
				imageWorker = ImageWorker.loadBankLogo(imageWorker, logo, card.getBankIcon(), card.getPayLogo());
			} else if (!isHideAllProductLogo)
				logo.setImageResource(product.getPayLogo());
			return imageWorker;
		}

		public void setBonusCard(boolean isBonusCard) {
			this.isBonusCard = isBonusCard;
		}

		public void setFps(boolean fps) {
			isFps = fps;
		}
	}

	/**
	 * Receives row clicks. getContext is read once, in the adapter constructor, to create the
	 * inflater.
	 */
	public interface ClickListener {
		void onProductClick(PayProduct product);

		void onNewProductClick(int idType);

		Context getContext();
	}
}
