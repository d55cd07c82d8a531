/*
 * Builds lists of payable products, accounts and cards, from account data. validateAccountsInfo
 * first runs validateAccounts. That step drops accounts that fail the checks switched on by
 * letters in the combobox type's filter string, the excluded product id, the currency match and,
 * unless isFull is set, the account's setting mode. It may then append B2P cards, depending on the
 * selected bank's settings. The remaining static methods collect products by id, flatten accounts
 * with their cards, or pick cards that have one capability. No state is kept between calls.
 */
package ru.taltavia.faktura.multibank.datamanager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.AccountSettings;
import ru.taltavia.faktura.multibank.model.AccountsInfo;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.Limit;
import ru.taltavia.faktura.multibank.model.PayProduct;
import ru.taltavia.faktura.multibank.model.PayProductsList;
import ru.taltavia.faktura.multibank.model.Permissions;
import ru.taltavia.faktura.multibank.model.forms.AccountComboboxType;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;

public class AccountsListsHelper {

	/**
	 * Convert AccountsInfo to validate list.
	 * @param info including all accounts and cards of agreement.
	 * @param accountType account type filter.
	 * @param paymentId product should be excluded.
	 * @param isFull need ignore account settings.
	 * @return list contains only valide list products.
	 */
	public static PayProductsList validateAccountsInfo(
			AccountsInfo info, AccountComboboxType accountType, String paymentId, boolean isFull, String currency) {

		PayProductsList pp = validateAccounts(info, accountType, paymentId, isFull, currency);

		// A null result from validateAccounts (missing type, filter or info, or no pay products)
		// becomes an empty list, so B2P cards can still be added below.
		pp = (pp == null) ? new PayProductsList(5) : pp;
		// -1 stands for no B2P setting, and a null type always takes it, so the whole B2P block is
		// skipped.
		int b2pCardSettings = accountType == null ? -1 : accountType.getB2pCardSettings();
		// B2P cards are added only to filtered, non-full lists, only when currency is absent or
		// accepted by Currency.isRu, and only when the bank's MPI settings enable this setting
		// value.
		if (!isFull && b2pCardSettings != -1) {
			if (currency == null || Currency.isRu(currency)) {
				if (BanksHelper.getSelectedBankSettings().getMpiSettings().getSettings(b2pCardSettings)) {
					// Value 100 adds info's B2P cards, 101 adds none, and any other value adds the
					// payer B2P cards; in each case the list is then marked as allowing a card to
					// be added in the control.
					if (b2pCardSettings == 100) {
						pp.addB2pCards(info != null ? info.getB2pCards() : null);
					} else if (b2pCardSettings == 101) {
						// no cards are added for this setting
					} else {
						pp.addB2pCards(info != null ? info.getPayerB2pCards() : null);
					}
					pp.setCanAddB2CardInControl(true);
				}
			}
		}
		return pp;
	}

	/** Преобразует общий лист продуктов в лист, отфильтрованный под требуемый для бизнес-логики тип. */
	private static PayProductsList validateAccounts(
			AccountsInfo info, AccountComboboxType accountType,
			String paymentId, boolean isFull, String currency) {

		if (accountType == null || accountType.getFilter() == null || info == null || info.isEmptyPayProducts()) {
			return null;
		}

		// Each letter present in the filter switches on one check below. For example, filter "pr"
		// keeps only accounts whose permissions allow paying and whose currency Currency.isRu
		// accepts; letters not tested here have no effect.
		String filter = accountType.getFilter();
		final boolean isCanPay = filter.contains("p");
		final boolean isRu = filter.contains("r");
		final boolean isCanPayFSGandZK = filter.contains("f");
		final boolean isCanTransferToOtherClients = filter.contains("c");
		final boolean isCanTransferToOtherBanks = filter.contains("b");
		final boolean isLetter = filter.contains("t");
		final boolean isCanDepositExchange = filter.contains("e");
		final boolean isOnlyCards = filter.contains("n");

		int requiredSetting = accountType.getAccountSettings();
		List<Account> list = info.getAccounts();
		PayProductsList pp = new PayProductsList(list.size() * 2);

		for (Account account : list) {
			// Checks run in order and the first failing one skips the account; accounts with null
			// permissions, closed accounts and the account whose id equals paymentId are always
			// skipped.
			Permissions permissions = (account == null) ? null : account.getPermissions();
			if (permissions == null) {
				continue;
			} else if (account.isClose() || account.getProductId().equals(paymentId)) {
				continue;
			} else if (isCanPay && !permissions.isCanPay()) {
				continue;
			} else if (isCanPayFSGandZK && !permissions.isCanPayFsgAndZk()) {
				continue;
			} else if (isCanTransferToOtherClients && !permissions.isCanTransferToOtherClients()) {
				continue;
			} else if (isCanTransferToOtherBanks && !permissions.isCanTransferToOtherBanks()) {
				continue;
			} else if (isLetter && (!permissions.isCanTransferToOtherClients() && !permissions.isCanTransferToOtherBanks())) {
				continue;
			} else if (currency != null && !currency.equals(account.getCurrencyCode())) {
				continue;
			} else if (isRu && !Currency.isRu(account.getCurrencyCode())) {
				continue;
			} else if (isCanDepositExchange && (!permissions.isCanPay() && !permissions.isCanDepositExchange())) {
				continue;
			}

			// In full mode the account itself is added whatever its settings mode, and its cards
			// are never added.
			if (isFull) {
				pp.addPayProduct(account);
				continue;
			}

			// Accounts without settings are dropped from non-full lists.
			if (account.getSettings() == null) {
				continue;
			}

			// The mode for the type's required setting decides the outcome. DISABLED drops the
			// account. WITHOUT_CARDS adds the account itself unless the filter has n or the
			// account isCRD. WITH_CARDS adds the cards the setting returns for the account's
			// limits instead of the account, skipping the card whose id is paymentId. Any other
			// mode adds nothing.
			AccountSettings.Mode mode = account.getSettings().getSetting(requiredSetting).getMode();

			if (mode == AccountSettings.Mode.DISABLED) {
				continue;
			} else if (mode == AccountSettings.Mode.WITHOUT_CARDS) {
				if (isOnlyCards || account.isCRD()) {
					continue;
				}
				pp.addPayProduct(account);
			} else if (mode == AccountSettings.Mode.WITH_CARDS) {
				for (Card card : account.getSettings().getSetting(requiredSetting).getCards(
						account.getLimits())) {
					if (card.getProductId().equals(paymentId)) {
						continue;
					}
					pp.addPayProduct(card);
				}
			}
		}
		return pp;
	}

	/** @return список объектов, соответствующих переданным productId (счета, карты). */
	public static PayProductsList getProductsByIds(AccountsInfo info, List<SelectItem> productIds) {
		// Empty or missing input returns an empty list, never null.
		if (productIds == null || productIds.isEmpty() || info == null || info.isEmptyPayProducts()) {
			return new PayProductsList(0);
		}

		List<Account> list = info.getAccounts();
		PayProductsList pp = new PayProductsList(list.size() * 2);
		// Items are looked up in the order given, and ids not found in info are skipped.
		for (SelectItem item : productIds) {
			PayProduct pp2 = info.getAccountOrCardById(item.getId());
			if (pp2 == null) {
				continue;
			}
			pp.addPayProduct(pp2);
		}
		return pp;
	}

	/** @return список объектов всех счетов и карт типа PayProduct. */
	public static PayProductsList getAccountsAndCards(ArrayList<Account> accounts) {
		// Each non-null account is followed directly by the cards of all its limits, so accounts
		// and their cards interleave; the accounts list itself must not be null.
		PayProductsList pp = new PayProductsList(accounts.size() * 2);
		for (Account account : accounts) {
			if (account == null) continue;
			pp.addPayProduct(account);
			for (Limit limit : account.getLimits()) {
				for (Card card : limit.getCards()) {
					pp.addPayProduct(card);
				}
			}
		}

		return pp;
	}

	/**
	 * @return cards which can be added to android pay
	 */
	public static List<Card> getAndroidPayCards(List<Account> accounts) {
		// A null account list yields an empty list; otherwise cards are gathered across every
		// limit of every account, in order.
		ArrayList<Card> list = new ArrayList<>();
		if (accounts == null) {
			return list;
		}
		for (Account item : accounts) {
			for (Limit limit : item.getLimits()) {
				for (Card card : limit.getCards()) {
					if (card.isCanAddToAndroidPay()) {
						list.add(card);
					}
				}
			}
		}
		return list;
	}

	/**
	 * @return cards which can be used for cash withdrawal by QR code.
	 */
	public static List<SelectItem> getCashWithdrawalCards(List<Account> accounts) {
		// Only the product ids of matching cards are returned, each wrapped by
		// SelectItem.fromOnlyId; a null account list gives an empty list.
		ArrayList<SelectItem> list = new ArrayList<>();
		if (accounts == null) {
			return list;
		}
		for (Account item : accounts) {
			for (Limit limit : item.getLimits()) {
				for (Card card : limit.getCards()) {
					if (card.isCashWithdrawalByQrCode()) {
						list.add(SelectItem.fromOnlyId(card.getProductId()));
					}
				}
			}
		}
		return list;
	}
}
