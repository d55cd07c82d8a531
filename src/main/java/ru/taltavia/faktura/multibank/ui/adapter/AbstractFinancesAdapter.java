/*
 * Builds the rows of a sectioned RecyclerView of accounts with their cards and B2P cards, loans
 * and deposits. Rows run from an optional header through one titled block per section, each
 * optionally ending in a hidden-products row, to an optional footer. init computes each section's
 * start row from the filtered product lists, and getItemViewType, getProduct, getTile and
 * getHiddenType map a row position back onto those boundaries, so init must run again whenever the
 * lists change. Product rows are bound through the nested holders, which store the product and its
 * index as view tags for click handling. The adapter keeps the returned image workers and passes
 * them into the next bind.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.ProductsFilterHelper;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.B2PCard;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.Deposit;
import ru.taltavia.faktura.multibank.model.DepositContractAccount;
import ru.taltavia.faktura.multibank.model.Limit;
import ru.taltavia.faktura.multibank.model.Loan;
import ru.taltavia.faktura.multibank.model.LoyaltySettings;
import ru.taltavia.faktura.multibank.model.Product;
import ru.taltavia.faktura.multibank.model.ProductsInfo;
import ru.taltavia.faktura.multibank.ui.dialog.ObjectsFilterDialog;
import ru.taltavia.faktura.multibank.ui.inner.SwipeRecyclerViewHolder;
import ru.taltavia.faktura.multibank.ui.view.HideEmptyImageView;
import ru.taltavia.faktura.multibank.ui.view.RobotoTextView;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

/**
 * Implements View.OnClickListener so it can be handed to the holders it creates as their click
 * listener; being abstract, it leaves the onClick body to subclasses.
 */
public abstract class AbstractFinancesAdapter extends RecyclerView.Adapter implements View.OnClickListener {
	/**
	 * Row view types returned by getItemViewType; the negative ones mark rows backed by a supplied
	 * View rather than a product, and getProductType also returns Integer.MAX_VALUE for accounts
	 * whose isCRD is true.
	 */
	protected static final int TYPE_TITLE = 0;
	protected static final int TYPE_SINGLE = 1;
	protected static final int TYPE_MULTI_DEPOSIT = 3;
	
	protected static final int TYPE_LITE_CARD = 4;
	protected static final int TYPE_CARD_IN_LIMIT = 2;
	protected static final int TYPE_VIEW_STATE = -1;
	protected static final int TYPE_HIDDEN_SECTION = 5;
	protected static final int TYPE_HEADER = -3;
	protected static final int TYPE_FOOTER = -2;
	
	/**
	 * Account rows and the visible cards under them, in display order, so row accountsStartPos + 1
	 * + i shows element i; it is also the list searched when counting cards in a limit for
	 * TYPE_CARD_IN_LIMIT.
	 */
	protected List<Product> accountsAndCards;
	private List<? extends Product> loans;
	private List<? extends Product> deposits;
	private List<B2PCard> b2pCards;
	private boolean hasHiddenAC;
	private boolean hasHiddenLoans;
	private boolean hasHiddenDeposits;
	private View header;
	private View footer;
	private ProductsInfo.TypeMode typeMode;
	
	protected ImageWorker loyaltyImageWorker;
	protected ImageWorker bankLogoImageWorker;
	/**
	 * Row positions set by init: accountsStartPos, loansStartPos and depositsStartPos are section
	 * title rows, and b2pCardsPos is the row just before the first B2P card, so B2P card i sits at
	 * b2pCardsPos + 1 + i.
	 */
	private int accountsStartPos;
	private int loansStartPos;
	private int depositsStartPos;
	private int b2pCardsPos;
	
	/**
	 * Режим отображения скрытых продуктов, передаётся в ProductsFilterHelper.
	 */
	private int hiddenMode;
	
	/**
	 * Количество всех объектов кроме футера, учитывая заголовки
	 */
	private int totalCountWithoutFooter;
	
	/**
	 * Определяет с каким смещением рисовать следующий элемент. Снизу находится линия, поэтому если этого элемента нет в
	 * списке, к его следующему отрисовать без отступа снизу
	 */
	public ArrayList<Integer> noNeedOffset = new ArrayList<>();
	
	/**
	 * Если false, то счета с отображаемыми картами не добавляются в список
	 */
	private boolean showAccountsWithCards;
	/**
	 * Read once when the adapter is created, before either constructor body runs, and passed to
	 * the bonus display so loyalty settings are looked up for that bank.
	 */
	protected long currentBankId = BanksHelper.getSelectedBankId();
	protected ClickListener listener;
	protected LayoutInflater inflater;
	
	/**
	 * Accounts-only layout with no header, footer or hidden-product rows, all accounts unfiltered
	 * and the title at row 0; a null context leaves every field at its default.
	 */
	public AbstractFinancesAdapter(Context context, List<Account> list) {
		if (context == null) {
			return;
		}
		inflater = LayoutInflater.from(context);
		
		typeMode = ProductsInfo.TypeMode.ACCOUNTS;
		showAccountsWithCards = true;
		hiddenMode = 0;
		init(0, list, true);
		// All later boundaries are placed just past the last account, so loans and deposits are
		// empty; with 3 entries they all become 4 and getItemCount returns 4.
		depositsStartPos = loansStartPos = totalCountWithoutFooter = accountsAndCards.size() + 1;
	}
	
	/**
	 * The display options are stored before init because init reads typeMode, hiddenMode, header
	 * and showAccountsWithCards; a null listener or context returns before any of this, leaving
	 * inflater unset.
	 */
	public AbstractFinancesAdapter(ClickListener listener, ProductsInfo productsInfo, boolean showAccountsWithCards, ProductsInfo.TypeMode typeMode, int hiddenMode, View header, View footer) {
		this.listener = listener;
		if (listener == null) {
			return;
		}
		Context context = listener.getContext();
		if (context == null) {
			return;
		}
		inflater = LayoutInflater.from(context);
		
		this.showAccountsWithCards = showAccountsWithCards;
		this.header = header;
		this.typeMode = typeMode;
		this.hiddenMode = hiddenMode;
		init(productsInfo, footer);
	}
	
	/**
	 * Can be called again with new data; sections outside typeMode count as empty. A section takes
	 * a title row plus its items plus one hidden-products row when its filter helper reports
	 * hidden products, and takes no rows at all when that count is zero.
	 */
	public void init(ProductsInfo productsInfo, View footer) {
		this.footer = footer;
		noNeedOffset.clear();
		
		// Without product data the section positions keep their previous values and noNeedOffset
		// stays empty.
		if (productsInfo == null || productsInfo.getAccounts() == null) {
			return;
		}
		
		int acCount = 0;
		// Row 0 belongs to the header when there is one.
		accountsStartPos = header == null ? 0 : 1;
		if (typeMode == ProductsInfo.TypeMode.ALL || typeMode == ProductsInfo.TypeMode.ACCOUNTS) {
			// This overload refills accountsAndCards and records card-preceding rows in
			// noNeedOffset, so it has to run before the section positions are appended below.
			ProductsFilterHelper<Account> helper = init(accountsStartPos, productsInfo.getAccounts(), false);
			acCount = accountsAndCards == null ? 0 : accountsAndCards.size();
			b2pCards = new ProductsFilterHelper<B2PCard>(hiddenMode).getVisibleProducts(
					productsInfo.getB2pCards(), true);
			int b2pSize = b2pCards == null ? 0 : b2pCards.size();
			FakturaApp.crashlytics.log("DROID-10744 b2pSize - " + b2pSize);
			FakturaApp.crashlytics.log("DROID-10744 accountsStartPos - " + accountsStartPos);
			FakturaApp.crashlytics.log("DROID-10744 accountsAndCardsCount - " + acCount);
			// B2P cards continue the accounts section right after the last account or card row,
			// which b2pCardsPos records for getProduct.
			if (b2pSize > 0) {
				b2pCardsPos = accountsStartPos + acCount;
				acCount += b2pSize;
			}
			hasHiddenAC = helper != null && helper.hasHiddenProducts();
			if (hasHiddenAC) {
				acCount++;
			}
			FakturaApp.crashlytics.log("DROID-10744 119");
		}
		
		// Example: with a header, 3 accounts and cards, 2 B2P cards and hidden accounts, acCount
		// is 3 + 2 + 1 = 6 and loansStartPos is 1 + 6 + 1 = 8. That puts the title at 1, rows 2 to
		// 4, B2P cards at 5 and 6, and the hidden row at 7. With acCount 0 the loans title takes
		// the accounts title row.
		loansStartPos = accountsStartPos + (acCount > 0 ? acCount + 1 : 0);
		FakturaApp.crashlytics.log("DROID-10744 loansStartPos - " + loansStartPos);
		
		ProductsFilterHelper helper;
		int loansSize = 0;
		if (typeMode == ProductsInfo.TypeMode.ALL || typeMode == ProductsInfo.TypeMode.LOANS) {
			helper = new ProductsFilterHelper<>(hiddenMode);
			loans = helper.getVisibleProducts(productsInfo.getLoans(), ObjectsFilterDialog.LOANS);
			loansSize = loans == null ? 0 : loans.size();
			
			hasHiddenLoans = helper.hasHiddenProducts();
			if (hasHiddenLoans) {
				loansSize++;
			}
		}
		
		// Same rule for loans: title at loansStartPos, loans on the following rows, and the
		// hidden-loans row at depositsStartPos - 1.
		depositsStartPos = loansStartPos + (loansSize > 0 ? loansSize + 1 : 0);
		
		int depositsSize = 0;
		if (typeMode == ProductsInfo.TypeMode.ALL || typeMode == ProductsInfo.TypeMode.DEPOSITS) {
			helper = new ProductsFilterHelper<>(hiddenMode);
			deposits = helper.getVisibleProducts(productsInfo.getDeposits(), ObjectsFilterDialog.DEPOSITS);
			depositsSize = deposits == null ? 0 : deposits.size();
			
			hasHiddenDeposits = helper.hasHiddenProducts();
			if (hasHiddenDeposits) {
				depositsSize++;
			}
		}
		
		// Row index of the footer when there is one; it equals accountsStartPos when all three
		// sections are empty, which emptyList tests.
		totalCountWithoutFooter = depositsStartPos + (depositsSize > 0 ? depositsSize + 1 : 0);
		
		// loansStartPos is skipped at 0 because it then coincides with the accounts title row, and
		// depositsStartPos is skipped when no loan rows separate it from loansStartPos.
		noNeedOffset.add(accountsStartPos);
		
		if (loansStartPos > 0) {
			noNeedOffset.add(loansStartPos);
		}
		if (depositsStartPos > loansStartPos) {
			noNeedOffset.add(depositsStartPos);
		}
		
		if (footer != null) {
			noNeedOffset.add(totalCountWithoutFooter);
		}
	}
	
	/**
	 * Returns the filter helper so the caller can ask whether accounts were hidden, or null for a
	 * null list. A true showHidden skips account filtering and makes showHiddenCards false.
	 */
	protected ProductsFilterHelper<Account> init(final int startPos, List<Account> accounts, boolean showHidden) {
		noNeedOffset.clear();
		if (accounts == null) {
			return null;
		}
		
		// pos is the row of the last entry added, starting on the section title row.
		int pos = startPos;
		boolean showHiddenCards = !showHidden && ObjectsFilterDialog.getValueOfCheckbox(ObjectsFilterDialog.CARDS);
		// Runs on every account before filtering, so the hidden-card state is set even on accounts
		// that filtering then drops.
		for (Account account : accounts) {
			account.defineExistenceHiddenCards(showHiddenCards);
		}
		final ProductsFilterHelper<Account> helper = new ProductsFilterHelper<>(hiddenMode);
		
		if (!showHidden) {
			accounts = helper.getVisibleProducts(accounts, ObjectsFilterDialog.ACCOUNTS);
		}
		
		int accountsCount = accounts == null ? 0 : accounts.size();
		accountsAndCards = new ArrayList<>(accountsCount * 2);
		
		if (accounts != null) {
			for (Account account : accounts) {
				// Accounts flagged isCRD never get a row of their own; other accounts are skipped
				// only when showAccountsWithCards is false and they have shown cards, leaving
				// their cards in their place.
				if (!account.isCRD() && (showAccountsWithCards || !account.hasShowedCards(showHiddenCards, showHidden))) {
					accountsAndCards.add(account);
					pos++;
				}
				
				boolean hasAccountCard = false;
				for (Limit limit : account.getLimits()) {
					List<Card> cards = limit.getCards();
					for (Card card : cards) {
						if (helper.isShowCard(card, showHiddenCards, showHidden)) {
							// скрыть перед картой нельзя
							// но иначе оставляется отступ снизу (белая полоса)
							if (showAccountsWithCards) {
								// The first shown card of an isCRD account stands where the
								// account row would be and marks nothing; every other shown card
								// marks the row above it in noNeedOffset. Example: an isCRD
								// account with two cards after row 5 puts cards at rows 6 and 7,
								// adding only 6.
								if (account.isCRD() && !hasAccountCard) {
									hasAccountCard = true;
								} else {
									noNeedOffset.add(pos);
								}
							}
							
							accountsAndCards.add(card);
							pos++;
						}
					}
				}
			}
		}
		
		return helper;
	}
	
	/**
	 * Определяет тип элемента для списка.
	 *
	 * @param product продукт
	 * @return тип продукта из списка TYPE_...
	 */
	protected int getProductType(Product product) {
		// Integer.MAX_VALUE matches no case in this class's onCreateViewHolder, which answers it
		// with a blank View.
		if (product instanceof Account) {
			Account account = (Account) product;
			if (account.isCRD()) {
				return Integer.MAX_VALUE;
			} else {
				return TYPE_SINGLE;
			}
		} else if (product instanceof Deposit) {
			Deposit deposit = (Deposit) product;
			// Closed multi-currency deposits and single-currency ones fall through to TYPE_SINGLE.
			if (deposit.isMultiCurrency() && !product.isClose()) {
				return TYPE_MULTI_DEPOSIT;
			}
		} else if (product instanceof Card) {
			Card card = (Card) product;
			// Counts cards of the same limit among accountsAndCards, hidden ones included; a
			// second card switches the row to TYPE_CARD_IN_LIMIT.
			if (getVisibleCardCountInLimit(card, true) > 1) {
				return TYPE_CARD_IN_LIMIT;
			}
		}
		
		return TYPE_SINGLE;
	}
	
	public int getVisibleCardCountInLimit(Card card, boolean showHidden) {
		return ProductsFilterHelper.getVisibleCardCountInLimit(accountsAndCards, card, showHidden);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		int layout;
		// onBindViewHolder casts title and product rows to TitleHolder, MultiDepositHolder and
		// SingleHolder, so whatever creates holders for those types has to return those classes.
		switch (type) {
			case TYPE_VIEW_STATE:
				// This type only occurs with a header and an empty list, where the listener's
				// view-state container fills row 1.
				return new FakeHolder(listener.getViewState().getContainer());
			case TYPE_FOOTER:
				return new FakeHolder(footer);
			case TYPE_HEADER:
				return new FakeHolder(header);
			case TYPE_HIDDEN_SECTION:
				layout = R.layout.finance_hidden_section;
				return new HiddenSectionHolder(inflater.inflate(layout, parent, false), this);
		}
		return new FakeHolder(new View(parent.getContext()));
	}
	
	@Override
	public int getItemCount() {
		if (header != null) {
			// With a header and no products there are exactly two rows, the header and the
			// view-state row, and the footer is left out.
			return emptyList() ? 2 : totalCountWithoutFooter + (footer == null ? 0 : 1);
		} else {
			return totalCountWithoutFooter + (footer == null ? 0 : 1);
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		if (header != null) {
			if (position == 0) {
				return TYPE_HEADER;
			} else if (position == 1 && emptyList()) {
				return TYPE_VIEW_STATE;
			}
		}
		
		if (footer != null && position == totalCountWithoutFooter) {
			return TYPE_FOOTER;
		}
		
		// Hidden rows are matched before titles and products because getProduct would map such a
		// row into the preceding section's list, past its last element.
		if (position == loansStartPos - 1 && hasHiddenAC ||
				position == depositsStartPos - 1 && hasHiddenLoans ||
				position == totalCountWithoutFooter - 1 && hasHiddenDeposits) {
			return TYPE_HIDDEN_SECTION;
		}
		
		FakturaApp.crashlytics.log("DROID-10744 getItemViewType(int position) ");
		if (position == accountsStartPos || position == loansStartPos || position == depositsStartPos) {
			return TYPE_TITLE;
		}
		
		return getProductType(getProduct(position));
	}
	
	public boolean emptyList() {
		// True only when all sections are empty, since any non-empty section moves
		// totalCountWithoutFooter past accountsStartPos.
		return accountsStartPos == totalCountWithoutFooter;
	}
	
	/**
	 * With no account rows loansStartPos equals accountsStartPos; that shared title reads loans
	 * only if loans occupy rows, deposits if only deposits follow, and accounts otherwise.
	 */
	protected int getTile(int position) {
		if (position == loansStartPos && depositsStartPos > loansStartPos) {
			return R.string.loans;
		} else if (position == depositsStartPos) {
			return R.string.deposits;
		}
		return R.string.accounts;
	}
	
	private ProductsInfo.TypeMode getHiddenType(int position) {
		// Mirrors the hidden-row conditions in getItemViewType, checking from the last section
		// backwards.
		if (position == totalCountWithoutFooter - 1 && hasHiddenDeposits) {
			return ProductsInfo.TypeMode.DEPOSITS;
		} else if (position == depositsStartPos - 1 && hasHiddenLoans) {
			return ProductsInfo.TypeMode.LOANS;
		}
		return ProductsInfo.TypeMode.ACCOUNTS;
	}
	
	/**
	 * Resolves a row from the last section backwards, so the highest section start below the
	 * position wins; title rows and rows at or before accountsStartPos return null.
	 */
	protected Product getProduct(int pos) {
		if (pos > depositsStartPos) {
			return deposits.get(pos - depositsStartPos - 1);
		}
		
		if (pos > loansStartPos) {
			return loans.get(pos - loansStartPos - 1);
		}
		// B2P cards are tried before accountsAndCards because they follow them in the same
		// section.
		if (pos > b2pCardsPos && b2pCards != null && !b2pCards.isEmpty()) {
			try {
				return b2pCards.get(pos - b2pCardsPos - 1);
			} catch (IndexOutOfBoundsException e) {
				// An index past the B2P list is recorded as an exception, and resolution then
				// falls through to accountsAndCards.
				FakturaApp.crashlytics.recordException(new RuntimeException("DROID-10744: Crsh began!!"));
			}
			
		}
		if (pos > accountsStartPos) {
			return accountsAndCards.get(pos - accountsStartPos - 1);
		}
		
		return null;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		switch (getItemViewType(position)) {
			case TYPE_TITLE:
				TitleHolder tHolder = (TitleHolder) holder;
				tHolder.title.setText(getTile(position));
				break;
			case TYPE_HIDDEN_SECTION:
				((HiddenSectionHolder) holder).setMode(getHiddenType(position));
				break;
			case TYPE_MULTI_DEPOSIT:
				MultiDepositHolder dHolder = (MultiDepositHolder) holder;
				Deposit deposit = (Deposit) getProduct(position);
				FakturaApp.crashlytics.log("DROID-10744 onBindViewHolder TYPE_MULTI_DEPOSIT");
				dHolder.setProduct(deposit);
				
				// Currency rows are reused by index: existing children are rebound, missing ones
				// are inflated and appended, then surplus children are removed from the end so
				// indices stay valid. For example, 3 old rows and 2 contract accounts rebind rows
				// 0 and 1 and remove row 2.
				int count = deposit.getContractAccounts().size();
				for (int i = 0; i < count; i++) {
					getDepositCurrency(dHolder.listView.getChildAt(i), deposit, i, dHolder.listView);
				}
				for (int i = dHolder.listView.getChildCount() - 1; i >= count; --i) {
					dHolder.listView.removeViewAt(i);
				}
				break;
			case TYPE_SINGLE:
				FakturaApp.crashlytics.log("DROID-10744 onBindViewHolder TYPE_SINGLE");
				Product product = getProduct(position);
				SingleHolder sHolder = (SingleHolder) holder;
				// The returned workers are stored and passed to the next bind, so one worker of
				// each kind is carried across rows.
				bankLogoImageWorker = sHolder.setProduct(product, bankLogoImageWorker);
				loyaltyImageWorker = sHolder.setBonusInfo(product, loyaltyImageWorker, currentBankId);
				break;
		}
	}
	
	/**
	 * A null view is inflated and appended to parent here, which is why the caller can pass
	 * getChildAt results past the current child count.
	 */
	private void getDepositCurrency(View view, Deposit deposit, int pos, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(getDepositCurrencyLayout(), parent, false);
			parent.addView(view);
		}
		
		// The holder's constructor stores it as the view's tag, so reused rows skip the view
		// lookups; rows are lite when accounts with cards are not shown.
		CurrencyDepositHolder holder = (CurrencyDepositHolder) view.getTag();
		if (holder == null) {
			holder = new CurrencyDepositHolder(view, this, !showAccountsWithCards);
		}
		holder.setProduct(deposit, pos);
		if (holder.divider != null) {
			// Only the last currency row hides its divider.
			holder.divider.setVisibility(deposit.getContractAccounts().size() - 1 == pos ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Reads what BaseHolder.setProduct stored on the row; hidden-section rows store a TypeMode
	 * under the same key instead of a product.
	 */
	protected Product getProductByView(View view) {
		return (Product) UiUtils.getTagByView(view, R.id.tag_req_key);
	}
	
	protected int getPositionByView(View view) {
		// Rows without a stored position count as position 0.
		Integer position = (Integer) UiUtils.getTagByView(view, R.id.tag_position);
		return position == null ? 0 : position;
	}
	
	/**
	 * Layout inflated for each currency row inside a multi-currency deposit.
	 */
	protected abstract int getDepositCurrencyLayout();
	
	/**
	 * Supplies the context and the empty-state view the adapter needs, besides receiving product
	 * clicks.
	 */
	public interface ClickListener {
		void onAccountClick(Account account);
		
		void onDepositClick(Deposit deposit, int index);
		
		void onLoanClick(Loan loan);
		
		void onCardClick(Card card);
		
		ViewState getViewState();
		
		Context getContext();
	}
	
	/**
	 * Wraps a view the adapter never binds: header, footer, view state or a blank placeholder.
	 */
	protected static class FakeHolder extends RecyclerView.ViewHolder {
		FakeHolder(View itemView) {
			super(itemView);
		}
	}
	
	protected static class TitleHolder extends RecyclerView.ViewHolder {
		TextView title;
		
		TitleHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.header_name);
		}
	}
	
	protected static class HiddenSectionHolder extends RecyclerView.ViewHolder {
		TextView name;
		
		/**
		 * Clicks go to the adapter's onClick, and setMode stores the section's TypeMode on the row
		 * so the handler can tell which section was clicked.
		 */
		HiddenSectionHolder(View itemView, View.OnClickListener listener) {
			super(itemView);
			itemView.setOnClickListener(listener);
			
			name = itemView.findViewById(R.id.name);
		}
		
		protected void setMode(ProductsInfo.TypeMode mode) {
			itemView.setTag(R.id.tag_req_key, mode);
			name.setText(mode.getHiddenTitle());
		}
	}
	
	protected abstract static class BaseHolder extends SwipeRecyclerViewHolder {
		View showBtn, hideBtn;
		View renameBtn, deleteBtn;
		
		BaseHolder(View itemView, View.OnClickListener listener) {
			super(itemView, listener);
			// actions comes from SwipeRecyclerViewHolder; when it is not null the layout has to
			// contain all four buttons, as each is used without a null check.
			if (actions != null) {
				showBtn = actions.findViewById(R.id.show_btn);
				showBtn.setOnClickListener(listener);
				hideBtn = actions.findViewById(R.id.hide_btn);
				hideBtn.setOnClickListener(listener);
				renameBtn = actions.findViewById(R.id.rename_btn);
				renameBtn.setOnClickListener(listener);
				deleteBtn = actions.findViewById(R.id.delete_btn);
				deleteBtn.setOnClickListener(listener);
			}
		}
		
		protected void setProduct(Product product, int position) {
			// These tags are read back by getProductByView and getPositionByView when handling
			// clicks.
			itemView.setTag(R.id.tag_req_key, product);
			itemView.setTag(R.id.tag_position, position);
			if (actions != null) {
				// For products whose visibility can change, exactly one of show and hide appears,
				// chosen by the current hidden state.
				if (product.canChangeVisibility()) {
					showBtn.setVisibility(product.isHidden() ? View.VISIBLE : View.GONE);
					hideBtn.setVisibility(product.isHidden() ? View.GONE : View.VISIBLE);
				} else {
					showBtn.setVisibility(View.GONE);
					hideBtn.setVisibility(View.GONE);
				}
				renameBtn.setVisibility(product.canRename() ? View.VISIBLE : View.GONE);
				deleteBtn.setVisibility(product.canDelete() ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	protected static class CurrencyDepositHolder extends BaseHolder {
		SumTextView sum;
		TextView secondary;
		SumTextView secondarySum;
		View divider;
		boolean liteVersion;
		
		/**
		 * Lite rows show only the main sum.
		 */
		CurrencyDepositHolder(View itemView, View.OnClickListener listener, boolean liteVersion) {
			super(itemView, listener);
			sum = itemView.findViewById(R.id.right_top);
			secondary = itemView.findViewById(R.id.left_bottom);
			secondarySum = itemView.findViewById(R.id.right_bottom);
			divider = itemView.findViewById(R.id.divider);
			this.liteVersion = liteVersion;
			itemView.setTag(this);
		}
		
		@Override
		protected void setProduct(Product product, int position) {
			super.setProduct(product, position);
			
			// position selects the contract account and currency for deposits; single rows pass 0.
			sum.setSum(product.getListSum(position), product.getCurrency(position));
			
			if (liteVersion) {
				return;
			}
			
			Double nextListSum = product.getNextListSum(position);
			if (nextListSum == null) {
				secondarySum.setVisibility(View.GONE);
			} else {
				secondarySum.setTextColor(UiUtils.ACCENT_COLOR);
				secondarySum.setSum(nextListSum, product.getCurrency(position));
				secondarySum.setVisibility(View.VISIBLE);
			}
			
			String nextDate = product.getNextDate(secondary.getContext(), nextListSum);
			if (nextDate == null || nextDate.isEmpty()) {
				secondary.setVisibility(View.GONE);
			} else {
				secondary.setVisibility(View.VISIBLE);
				secondary.setText(nextDate);
			}
			// For deposits the secondary amount's visibility is decided again from the contract
			// account's next interest amount, replacing the choice made from nextListSum while
			// keeping the text set there.
			if (product instanceof Deposit) {
				List<DepositContractAccount> contractAccounts = ((Deposit) product).getContractAccounts();
				DepositContractAccount contractAccount = contractAccounts.get(position);
				String nextInterestAmount = product.getNextDate(
						secondarySum.getContext(),
						contractAccount.getNextInterestAmount());
				if (nextInterestAmount != null) {
					secondarySum.setVisibility(View.VISIBLE);
				} else {
					secondarySum.setVisibility(View.GONE);
				}
			}
		}
	}
	
	protected static class MultiDepositHolder extends BaseHolder {
		LinearLayout listView;
		TextView name;
		
		MultiDepositHolder(View itemView, View.OnClickListener listener) {
			super(itemView, listener);
			listView = itemView.findViewById(R.id.currency_list);
			name = itemView.findViewById(R.id.name);
		}
		
		protected void setProduct(Product product) {
			// The deposit row as a whole is tagged with position 0, while each currency row
			// carries its own index.
			super.setProduct(product, 0);
			name.setText(product.getProductName());
		}
	}
	
	public static class SingleHolder extends CurrencyDepositHolder {
		HideEmptyImageView logo;
		RobotoTextView name;
		ImageView bonusImage;
		
		public SingleHolder(View itemView, View.OnClickListener listener, boolean liteVersion) {
			super(itemView, listener, liteVersion);
			
			logo = itemView.findViewById(R.id.logo);
			name = itemView.findViewById(R.id.left_top);
			
			// Only these layouts look up bonusImage, so for other layouts setBonusInfoForView
			// finds it null and leaves the bonus display alone.
			if (secondarySum == null) { //lite version
				secondarySum = itemView.findViewById(R.id.bonus_amount);
				bonusImage = itemView.findViewById(R.id.bonus_image);
			}
		}
		
		/**
		 * Returns the logo worker from setProductIcon for the adapter to pass to the next bind;
		 * lite rows stop after the name and icon.
		 */
		protected ImageWorker setProduct(Product product, ImageWorker bankLogoWorker) {
			super.setProduct(product, 0);
			
			name.setText(product.getProductName());
			
			ImageWorker result = setProductIcon(logo, product, bankLogoWorker);
			
			if (liteVersion) {
				return result;
			}
			
			int productType = product.getProductType();
			// Product type 0 gets the light fonts and the account backgrounds. Type 5 always gets
			// the flat account colour, even when the row is clickable. The background goes on the
			// swipeable content when the holder has one.
			boolean mainAccount = productType == 0;
			
			name.setFontFamily(mainAccount ? RobotoTextView.ROBOTO_LIGHT : RobotoTextView.ROBOTO_REGULAR);
			sum.setFontFamily(mainAccount ? RobotoTextView.ROBOTO_LIGHT : RobotoTextView.ROBOTO_REGULAR);
			
			View view = swipeableContent != null ? swipeableContent : itemView;
			
			if (productType == 5) {
				view.setBackgroundColor(UiUtils.getColor(R.color.account_bg));
			} else if (view.hasOnClickListeners()) {
				view.setBackgroundResource(mainAccount ? R.drawable.selectable_account_bg : R.drawable.selectable_item_bg);
			} else {
				view.setBackgroundColor(UiUtils.getColor(
						mainAccount ? R.color.account_bg : R.color.item_bg));
			}
			
			// Types 1 and 5 get the secondary text colour; all others get the accent colour.
			secondary.setTextColor(productType == 1 || productType == 5 ? UiUtils.SECONDARY_TEXT : UiUtils.ACCENT_TEXT);
			
			return result;
		}
		
		protected ImageWorker setBonusInfo(Product product, ImageWorker aLoyaltyImageWorker, long bankId) {
			// Only full rows for cards show bonuses; otherwise the bonus image, if the layout has
			// one, is hidden and the worker is returned untouched.
			if (!liteVersion && product instanceof Card) {
				Card card = (Card) product;
				aLoyaltyImageWorker = setBonusInfoForView(itemView.getContext(),
						aLoyaltyImageWorker, secondarySum, bonusImage, card, bankId);
			} else {
				if (bonusImage != null) {
					bonusImage.setVisibility(View.GONE);
				}
			}
			return aLoyaltyImageWorker;
		}
		
		/**
		 * Fills the row directly from a card; no worker is passed in and the returned one is
		 * discarded, so nothing is reused between calls.
		 */
		public void setCard(Card card, long bankId) {
			itemView.setBackgroundResource(R.drawable.account_border_bg);
			
			secondary.setTextColor(UiUtils.SECONDARY_TEXT);
			
			logo.setImageResource(card.getIcon());
			
			name.setText(card.getName());
			
			secondary.setText(card.getNextDate(itemView.getContext(), null));
			sum.setSum(card.getTotalSum(), card.getCurrency());
			
			setBonusInfoForView(itemView.getContext(), null, secondarySum, bonusImage, card, bankId);
		}
	}
	
	/**
	 * B2P cards load their logo through the worker, and its result is returned for reuse; other
	 * products use an icon resource and get the worker back unchanged.
	 */
	public static ImageWorker setProductIcon(ImageView view, Product product, ImageWorker worker) {
		if (product instanceof B2PCard) {
			B2PCard card = ((B2PCard) product);
			worker = ImageWorker.loadBankLogo(worker, view, card.getBankIcon(), card.getPayLogo());
		} else {
			view.setImageResource(product.getIcon());
		}
		return worker;
	}
	
	protected static ImageWorker setBonusInfoForView(Context context, ImageWorker loyaltyImageWorker,
	                                                 SumTextView secondarySum, ImageView bonusImage,
	                                                 Card card, long bankId) {
		Double bonusBalance = card.getBonusBalanceOnList();
		boolean hasBonuses = card.isBonusAvailable();
		LoyaltySettings loyaltySettings = card.getLoyaltySettings(bankId);
		
		// Nothing changes unless both views exist. The bonus views then show only when the card
		// has loyalty settings for bankId and a list balance. They are tinted with the active
		// colour when bonuses are available and the inactive one otherwise, and the sum is shown
		// without a currency.
		if (secondarySum != null && bonusImage != null) {
			if (loyaltySettings != null && bonusBalance != null) {
				secondarySum.setVisibility(View.VISIBLE);
				bonusImage.setVisibility(View.VISIBLE);
				
				int colorRes = hasBonuses ?
						loyaltySettings.getActiveColor(context)
						: loyaltySettings.getInactiveColor(context);
				secondarySum.setTextColor(colorRes);
				secondarySum.setSum(bonusBalance, null);
				bonusImage.setColorFilter(colorRes, PorterDuff.Mode.SRC_IN);
				
				loyaltyImageWorker = ImageWorker.loadLoyaltyIcon(
						loyaltyImageWorker, loyaltySettings.getListIcon(), bonusImage);
			} else {
				secondarySum.setVisibility(View.GONE);
				bonusImage.setVisibility(View.GONE);
			}
		}
		
		return loyaltyImageWorker;
	}
}
