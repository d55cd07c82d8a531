/*
 * A RecyclerView adapter that shows a user's financial products (accounts, cards, loans, deposits)
 * with per-item actions such as show, hide, rename and delete. The factories choose view mode 1,
 * with show and hide buttons, or view mode 2, without them. The adapter itself is the click
 * listener for every holder it creates, and onClick routes each tap by view id either to an action
 * on ClickListenerWithProductActions or to a per-type open callback. Cards in a common limit get
 * CommonLimitHolder, which hides its own sums and reports opening and closing so the listener can
 * redraw the limit decoration.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.ProductsFilterHelper;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.Deposit;
import ru.taltavia.faktura.multibank.model.Loan;
import ru.taltavia.faktura.multibank.model.Product;
import ru.taltavia.faktura.multibank.model.ProductsInfo;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;

public class FinancesAdapter extends AbstractFinancesAdapter implements View.OnClickListener {

	/**
	 * True only when typeMode is ALL; the single-account constructor leaves it false.
	 */
	private boolean showTitle;

	public static FinancesAdapter newVisibleProducts(ClickListenerWithProductActions listener, ProductsInfo accountsAndCards, ProductsInfo.TypeMode typeMode, View showBtn, View hideBtn) {
		return new FinancesAdapter(listener, accountsAndCards, typeMode, 1, showBtn, hideBtn);
	}

	public static FinancesAdapter newHiddenProducts(ClickListenerWithProductActions listener, ProductsInfo accountsAndCards, ProductsInfo.TypeMode typeMode) {
		return new FinancesAdapter(listener, accountsAndCards, typeMode, 2, null, null);
	}

	public FinancesAdapter(Context context, Account account) {
		// Wraps the one account in a singleton list; showTitle stays false, so getTile returns the
		// empty string resource.
		super(context, Collections.singletonList(account));
	}

	private FinancesAdapter(ClickListenerWithProductActions listener, ProductsInfo accountsAndCards, ProductsInfo.TypeMode typeMode, int viewMode, View showBtn, View hideBtn) {
		super(listener, accountsAndCards, true, typeMode, viewMode, showBtn, hideBtn);
		showTitle = typeMode == ProductsInfo.TypeMode.ALL;
	}

	@SuppressWarnings("unchecked")
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Without a listener, holders get null instead of this adapter, because onClick
		// dereferences listener.
		View.OnClickListener clickListener = listener == null ? null : this;

		switch (viewType) {
			case TYPE_TITLE:
				return new TitleHolder(inflater.inflate(R.layout.finance_header, parent, false));
			case TYPE_SINGLE:
				return new SingleHolder(inflater.inflate(R.layout.item_single_with_actions, parent, false), clickListener, false);
			case TYPE_CARD_IN_LIMIT:
				// Limit cards reuse the single-item layout but get a holder that also tracks open
				// state.
				return new CommonLimitHolder(inflater.inflate(R.layout.item_single_with_actions, parent, false), clickListener, false);
			case TYPE_MULTI_DEPOSIT:
				return new MultiDepositHolder(inflater.inflate(R.layout.item_multi_deposit_with_actions, parent, false), clickListener);
			default:
				return super.onCreateViewHolder(parent, viewType);
		}
	}

	@Override
	protected int getTile(int position) {
		// Section titles appear only when all product types are listed together.
		if (!showTitle) {
			return R.string.empty;
		}

		return super.getTile(position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int type = getItemViewType(position);
		// CommonLimitHolder is bound by its own setProduct, which adds limit-specific hiding and
		// divider rules to the base binding.
		if (type == TYPE_CARD_IN_LIMIT) {
			((CommonLimitHolder) holder).setProduct(getProduct(position));
		} else {
			super.onBindViewHolder(holder, position);
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// The hidden-products button is tied to no product, so it is handled before the product
		// lookup; its TypeMode comes from the tag_req_key tag.
		if (viewId == R.id.hidden_products) {
			ProductsInfo.TypeMode typeModeTag = (ProductsInfo.TypeMode) v.getTag(R.id.tag_req_key);
			((ClickListenerWithProductActions) listener).onHiddenProductsClick(v, typeModeTag);
			return;
		}

		Product product = getProductByView(v);

		// Views that map to no product are ignored.
		if (product == null) {
			return;
		}

		switch (viewId) {
			case R.id.show_btn:
			case R.id.hide_btn: {
				((ClickListenerWithProductActions) listener).changeProductVisibility(product);

				// The CommonLimitHolder constructor tags its show and hide buttons with itself, so
				// a visibility change marks that holder closed. Setting the field directly skips
				// updateLimitDecoration.
				CommonLimitHolder limitHolder = (CommonLimitHolder) v.getTag(R.id.tag_limit_holder);
				if (limitHolder != null) {
					limitHolder.isOpen = false;
				}
				break;
			}
			case R.id.rename_btn: {
				((ClickListenerWithProductActions) listener).changeProductName(product, null);
				break;
			}
			case R.id.delete_btn: {
				((ClickListenerWithProductActions) listener).deleteProduct(product);
				break;
			}
			// Any other tap opens the product by its type code. For example, a deposit (4) also
			// passes its adapter position, and unlisted codes do nothing.
			default: {
				// product types: 0 account, 1 card, 3 loan, 4 deposit
				switch (product.getProductType()) {
					case 3:
						listener.onLoanClick((Loan) product);
						break;
					case 0:
						listener.onAccountClick((Account) product);
						break;
					case 1:
						listener.onCardClick((Card) product);
						break;
					case 4:
						listener.onDepositClick((Deposit) product, getPositionByView(v));
						break;
					default:
						break;
				}
				break;
			}

		}
	}

	/**
	 * onClick casts listener to this type for the action buttons, so such adapters need a listener
	 * that implements it.
	 */
	public interface ClickListenerWithProductActions extends ClickListener {
		void changeProductName(Product product, String hint);
		void changeProductVisibility(Product product);
		void deleteProduct(Product product);
		void onHiddenProductsClick(View v, ProductsInfo.TypeMode previousTypeMode);
		void updateLimitDecoration();
	}

	/**
	 * Gives the layout resource for deposit currency rows, so a subclass can override it.
	 */
	protected int getDepositCurrencyLayout() {
		return R.layout.deposit_currency;
	}
	
	/**
	 * Caches the views of a sum group and stores itself as that group's tag, so findViewById runs
	 * only once per group.
	 */
	protected class LimitHolderSum {
		SumTextView limit;
		SumTextView bonusAmount;
		ImageView bonusImage;

		LimitHolderSum(View sumGroup) {
			limit = (SumTextView) sumGroup.findViewById(R.id.limit);
			bonusAmount = (SumTextView) sumGroup.findViewById(R.id.bonus_amount);
			bonusImage = (ImageView) sumGroup.findViewById(R.id.bonus_image);
			sumGroup.setTag(this);
		}
	}

	public class CommonLimitHolder extends SingleHolder {
		/**
		 * True between notifyStartOpening and notifyEndClosing, or until a show or hide click
		 * resets it.
		 */
		private boolean isOpen;
		private View topDivider;

		CommonLimitHolder(View parent, View.OnClickListener listener, boolean ignoreSecondarySum) {
			super(parent, listener, ignoreSecondarySum);
			topDivider = parent.findViewById(R.id.top_divider);
			showBtn.setTag(R.id.tag_limit_holder, this);
			hideBtn.setTag(R.id.tag_limit_holder, this);
		}

		public boolean isOpen() {
			return isOpen;
		}

		/**
		 * Reads the item view's tag_req_key tag and casts it to Card.
		 */
		public Card getCard() {
			return (Card) itemView.getTag(R.id.tag_req_key);
		}

		@SuppressWarnings("unchecked")
		void setProduct(Product product) {
			// The returned image workers are stored so the next bind reuses them.
			bankLogoImageWorker = super.setProduct(product, bankLogoImageWorker);
			loyaltyImageWorker = super.setBonusInfo(product, loyaltyImageWorker, currentBankId);

			// INVISIBLE keeps the sums' layout space. The sum text is still set and is later
			// copied into the external group by setSum.
			sum.setVisibility(View.INVISIBLE);
			if (secondarySum.getVisibility() == View.VISIBLE) {
				secondarySum.setVisibility(View.INVISIBLE);
				bonusImage.setVisibility(View.INVISIBLE);
			}

			Card card = (Card) product;

			RelativeLayout.LayoutParams dividerLayoutParams = (RelativeLayout.LayoutParams) topDivider.getLayoutParams();
			// Holders are recycled, so the rule is set on every bind. When an earlier card shares
			// the limit, the divider stops left of R.id.right; otherwise anchor 0 clears the rule.
			if (ProductsFilterHelper.hasPreviousInLimit(accountsAndCards, card, 1)) {
				dividerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.right);
			} else {
				dividerLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
			}
		}

		/**
		 * Fills an external sum group with this card's sum text and bonus info, creating its
		 * LimitHolderSum on first use.
		 */
		public void setSum(View sumGroup) {
			LimitHolderSum limitHolderSum = (LimitHolderSum) sumGroup.getTag();
			if (limitHolderSum == null) {
				limitHolderSum = new LimitHolderSum(sumGroup);
			}
			limitHolderSum.limit.setText(sum.getText());
			loyaltyImageWorker = setBonusInfoForView(sumGroup.getContext(), loyaltyImageWorker, limitHolderSum.bonusAmount, limitHolderSum.bonusImage, (Card) itemView.getTag(R.id.tag_req_key), currentBankId);
		}

		@Override
		public void notifyStartOpening() {
			// The flag is set before notifying so the decoration update sees the new state.
			isOpen = true;
			if (FinancesAdapter.this.listener instanceof ClickListenerWithProductActions) {
				((ClickListenerWithProductActions) FinancesAdapter.this.listener).updateLimitDecoration();
			}
		}

		@Override
		public void notifyEndClosing() {
			isOpen = false;
			if (FinancesAdapter.this.listener instanceof ClickListenerWithProductActions) {
				((ClickListenerWithProductActions) FinancesAdapter.this.listener).updateLimitDecoration();
			}
		}
	}

}
