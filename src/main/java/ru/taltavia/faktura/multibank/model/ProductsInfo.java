/*
 * Builds one bank's finance snapshot from a server JSON response. The inherited parse fills the
 * accounts first. Loans and deposits are then read only when the bank settings enable them and the
 * requested TypeMode covers them; otherwise they become empty lists. Two values are derived from
 * the final lists: the filter codes for closed products and the index of a single open product to
 * forward to. getProductById resolves a prefixed string id back to an item in these lists.
 * forwardingPos is not written to the parcel, so a restored instance reports -1.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.util.NumberUtils;

public class ProductsInfo extends AccountsInfo {

	/**
	 * Список кредитов
	 */
	private ArrayList<Loan> loans;
	/**
	 * Список вкладов
	 */
	private ArrayList<Deposit> deposits;

	/**
	 * Codes for product kinds that have at least one closed or inactive item, in fixed order: 0
	 * for an inactive card, 4 for a closed account, 2 for a closed loan, 1 for a closed deposit.
	 * Each kind adds at most one code, so the length is 0 to 4.
	 */
	private int[] closeProducts;

	/**
	 * Index, in the list chosen by the TypeMode, of the only open product shown on the finances
	 * page; -1 when there is no single one or the mode is ALL.
	 */
	private int forwardingPos = -1;

	protected ProductsInfo() {

	}

	public static ProductsInfo parse(JSONObject data, long bankId, TypeMode typeMode) throws JSONException {
		ProductsInfo info = new ProductsInfo();
		// A null response returns an instance whose loans, deposits and closeProducts stay null,
		// while the parsed path always sets all three.
		if (data == null) {
			return info;
		}
		// An unknown bankId gives null settings, and then both loans and deposits become empty
		// lists.
		BankSettings bank = BanksHelper.getBankSettings(bankId);

		// Runs before the product lists are built because defineCloseProducts and
		// defineForwardingPos read info.accounts.
		parse(info, data, typeMode, bank);

		JSONObject loanList;
		JSONArray loans;
		// The assignments inside the condition capture the nested objects; if any link is missing,
		// the else branch is taken. getJSONObject throws JSONException for a non-object element,
		// which aborts the whole parse.
		if (bank != null && bank.isShowCredits()
				&& (typeMode == TypeMode.ALL || typeMode == TypeMode.LOANS)
				&& null != (loanList = data.optJSONObject("loanList"))
				&& null != (loans = loanList.optJSONArray("loans"))
				) {
			info.loans = new ArrayList<Loan>(loans.length());
			for (int i = 0; i < loans.length(); i++) {
				info.loans.add(Loan.parse(loans.getJSONObject(i)));
			}
		} else {
			// to avoid check for null if this is not supported
			info.loans = new ArrayList<Loan>(0);
		}
		JSONObject depositList;
		JSONArray deposits;
		if (bank != null && bank.isShowDeposits()
				&& (typeMode == TypeMode.ALL || typeMode == TypeMode.DEPOSITS)
				&& null != (depositList = data.optJSONObject("depositList"))
				&& null != (deposits = depositList.optJSONArray("deposits"))
				) {
			info.deposits = new ArrayList<Deposit>(deposits.length());
			for (int i = 0; i < deposits.length(); i++) {
				Deposit deposit = Deposit.parse(deposits.getJSONObject(i));
				// Deposits without a term or without contract accounts are dropped, so the list
				// can be shorter than the JSON array.
				if (deposit.getTerm() != null && !deposit.getContractAccounts().isEmpty()) {
					info.deposits.add(deposit);
				}
			}
		} else {
			info.deposits = new ArrayList<>(0);
		}

		// Both derived values are computed only after the loan and deposit lists are final.
		defineCloseProducts(info);
		defineForwardingPos(info, typeMode);

		return info;
	}

	/**
	 * Example: one inactive card plus one closed loan gives the codes [0, 2]. The array is then
	 * trimmed to the number of codes written.
	 */
	private static void defineCloseProducts(ProductsInfo info) {
		info.closeProducts = new int[4];

		int c = 0;
		// карты с неактивной картой
		loop1: for (Account account : info.accounts) {
			for (Limit limit : account.getLimits()) {
				boolean hasInactiveCard = false;
				for (Card card : limit.getCards()) {
					if (!card.isActive()) {
						hasInactiveCard = true;
						break;
					}
				}
				if (hasInactiveCard)
				{
					info.closeProducts[c++] = 0;
					break loop1;
				}
			}
		}
		for (Account account : info.accounts) {
			// Only accounts shown on the finances page can add code 4.
			if (account.isShowAtFinancesPage()) {
				if (account.isClose()) {
					info.closeProducts[c++] = 4;
					break;
				}
			}
		}
		for (Loan loan : info.loans) {
			if (loan.isClose()) {
				info.closeProducts[c++] = 2;
				break;
			}
		}
		for (Deposit deposit : info.deposits) {
			if (deposit.isClose()) {
				info.closeProducts[c++] = 1;
				break;
			}
		}
		info.closeProducts = Arrays.copyOf(info.closeProducts, c);
	}

	/**
	 * Example: deposits [closed, open and visible, closed] give 1, two open visible deposits give
	 * -1, and a single product gives 0 whatever its state.
	 */
	private static void defineForwardingPos(ProductsInfo info, TypeMode typeMode) {
		List<? extends Product> products;
		if (typeMode == ProductsInfo.TypeMode.ALL) {
			// для всех продуктов позиция не определяется
			return;
		}
		switch (typeMode) {
		case LOANS:
			products = info.loans;
			break;
		case DEPOSITS:
			products = info.deposits;
			break;
		case ACCOUNTS:
		default:
			products = info.accounts;
			break;
		}

		// A null list is treated as empty and leaves forwardingPos at -1.
		int count = products == null ? 0 : products.size();
		if (count == 0) {
			// ничего не нашли
			return;
		}

		if (count == 1) {
			// продукт один
			info.forwardingPos = 0;
			return;
		}

		// запоминаем единственный открытый продукт
		for (int i = 0; i < count; i++) {
			final Product p = products.get(i);
			if (!p.isClose() && p.isShowAtFinancesPage()) {
				// A second open visible product resets the position to -1 and ends the scan.
				if (info.forwardingPos != -1 && info.forwardingPos != i) {
					// если их больше одного - ничего не делаем
					info.forwardingPos = -1;
					return;
				}
				info.forwardingPos = i;
			}
		}
	}

	public ArrayList<Loan> getLoans() {
		return loans;
	}

	public List<Deposit> getDeposits() {
		return deposits;
	}

	public boolean hasCloseProducts() {
		return closeProducts != null && closeProducts.length > 0;
	}

	/**
	 * Returns the internal array itself, with the codes described at the field.
	 */
	public int[] getFilterTypes() {
		return closeProducts;
	}

	public int getForwardingPos() {
		return forwardingPos;
	}

	/**
	 * The cached copy keeps only accounts and b2pCards; loans, deposits and the derived values are
	 * not carried over.
	 */
	@Override
	public AccountsInfo optimizeForCache() {
		return new AccountsInfo(accounts, b2pCards);
	}

	/**
	 * The id is split on '_' or '#'. The first part picks the list and the second is the numeric
	 * id, with 0 passed as the fallback. Example: "LN_15" finds the loan with id 15. "AC_3"
	 * returns account 3. "AC_3_1234" returns the card of account 3 whose aux info code equals
	 * "1234", ignoring case. An unknown prefix gives null.
	 */
	public Product getProductById(String id) {
		if (TextUtils.isEmpty(id)) {
			return null;
		}
        String[] parts = id.split("[_#]");
        long dbId = 0;
        if (parts.length >= 2) {
            dbId = NumberUtils.parseLong(parts[1], 0);
        }
		List<? extends Product> products = null;
		switch (parts[0]) {
            case "BC":
                products = b2pCards;
                break;
            case "LN":
                products = loans;
                break;
            case "DP":
                products = deposits;
                break;
            case "AC":
			    if (accounts != null) {
                    for (Account account : accounts) {
                        if (dbId == account.getId()) {
                            String number = parts.length < 3 ? null : parts[2];
                            if (TextUtils.isEmpty(number)) {
                                return account;
                            }
                            for (Limit limit : account.getLimits()) {
                                for (Card card : limit.getCards()) {
                                    if (number.equalsIgnoreCase(card.getAuxInfoCode())) {
                                        return card;
                                    }
                                }
                            }
                        }
                    }
                }
                // An unmatched account or card leaves products null, so the method returns null.
                break;
			default:
				break;
		}
		if (products != null) {
			for (Product product : products) {
				if (dbId == product.getId()) {
					return product;
				}
			}
		}
		return null;
	}

	/**
	 * Типы продуктов для фильтрации
	 */
	public enum TypeMode {

		/**
		 * Each constant holds three string resource ids: the title, the title for the full list
		 * and the title for hidden products.
		 */
		ALL(R.string.finances, R.string.finances, R.string.hidden_products),
		ACCOUNTS(R.string.accounts, R.string.all_accounts_and_cards, R.string.hidden_accounts),
		LOANS(R.string.loans, R.string.all_loans, R.string.hidden_loans),
		DEPOSITS(R.string.deposits, R.string.all_deposits, R.string.hidden_deposits);

		private int title;
		private int allTitle;
		private int hiddenTitle;

		public int getTitle() {
			return title;
		}

		public int getAllTitle() {
			return allTitle;
		}

		public int getHiddenTitle() {
			return hiddenTitle;
		}

		TypeMode(int title, int allTitle, int hiddenTitle) {
			this.title = title;
			this.allTitle = allTitle;
			this.hiddenTitle = hiddenTitle;
		}

		/**
		 * Matches the exact, case-sensitive constant name; an empty or unknown name falls back to
		 * ALL.
		 */
		public static TypeMode getTypeMode(String name) {
			if (TextUtils.isEmpty(name)) {
				return ALL;
			}
			for (TypeMode typeMode : values()) {
				if (name.equals(typeMode.toString())) {
					return typeMode;
				}
			}
			return ALL;
		}
	}

	/**
	 * Write order must match the Parcel constructor: parent fields, loans, deposits, then
	 * closeProducts.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeTypedList(loans);
		dest.writeTypedList(deposits);
		dest.writeIntArray(closeProducts);
	}

	protected ProductsInfo(Parcel in) {
		super(in);
		loans = in.createTypedArrayList(Loan.CREATOR);
		deposits = in.createTypedArrayList(Deposit.CREATOR);
		closeProducts = in.createIntArray();
	}

	public static final Parcelable.Creator<ProductsInfo> CREATOR = new Parcelable.Creator<ProductsInfo>() {
		public ProductsInfo createFromParcel(Parcel in) {
			return new ProductsInfo(in);
		}

		public ProductsInfo[] newArray(int size) {
			return new ProductsInfo[size];
		}
	};
}
