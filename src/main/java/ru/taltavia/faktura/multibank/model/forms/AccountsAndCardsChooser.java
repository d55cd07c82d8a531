/*
 * Keeps the product (account or card) chosen in one account control and keeps it consistent with a
 * related control, the other side of a transfer. A selection is resolved only after both the
 * products list and the default value have arrived: setAccountsInfo and setDefaultValue share the
 * oneHalfLoaded flag, so whichever comes second runs chooseCurrentSelected. Each new selection is
 * pushed to the host, the currency is recomputed and the related control is refreshed. The chooser
 * also builds the picker dialog or add-product fragment the host shows.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.PayProduct;
import ru.taltavia.faktura.multibank.model.PayProductsList;
import ru.taltavia.faktura.multibank.ui.dialog.AccountsDialog;
import ru.taltavia.faktura.multibank.ui.fragment.AccountProductsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.card_webview.CardWebViewFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;

class AccountsAndCardsChooser {

	/**
	 * The host's relatedControl and its chooser are read directly, so both sides must be wired
	 * before selections are made.
	 */
	private AccountsControl host;

	AccountsAndCardsChooser(AccountsControl host) {
		this.host = host;
	}

	protected List<SelectItem> ids;
	protected PayProductsList productsList;
	private boolean emptyIfNoDefaultValue;
	/**
	 * Set once the first of the two inputs (products list or default value) has arrived; the
	 * second input then triggers selection.
	 */
	private boolean oneHalfLoaded;
	protected AccountComboboxType type;
	protected PayProduct selectedProduct;
	private boolean isShowCheckBoxSaveCard = false;

	public String getValue() {
		return selectedProduct == null ? null : selectedProduct.getProductId();
	}

	/**
	 * Both sides may not hold the same product. If this side is empty, the related side is cleared
	 * and this side takes an alternative to the product. Otherwise both sides are re-picked with
	 * animation: the related side against this side's previous product, and this side against the
	 * requested one.
	 */
	protected void setChosenProduct(PayProduct product) {
		if (isCanSelect(product)) {
			setCurrentSelected(product);
		} else {
			AccountsControl relatedControl = host.relatedControl;
			AccountsAndCardsChooser chooser = relatedControl.chooser;
			PayProduct product1 = selectedProduct;
			if (product1 == null) {
				chooser.setCurrentSelected(null);
				setCurrentSelected(getSelectForInnerTransfer(product));
			} else {
				relatedControl.setSelectedWithAnimation(chooser.getSelectForInnerTransfer(product1));
				host.setSelectedWithAnimation(getSelectForInnerTransfer(product));
			}

		}
	}

	/**
	 * Allowed when there is no related control, the product is null, or its ids differ from the
	 * related selection.
	 */
	private boolean isCanSelect(PayProduct product) {
		AccountsControl relatedControl = host.relatedControl;
		return (relatedControl == null || product == null
				|| !product.equalIds(relatedControl.chooser.selectedProduct));
	}

	/**
	 * The item's product id and account id (0 when it has no account) are passed to getDefault
	 * along with this side's current product and account id, with the empty-if-no-default option
	 * off.
	 */
	private PayProduct getSelectForInnerTransfer(PayProduct item) {
		long accountId = getAccountId();
		String productId = getValue();
		long productAccountId = item.getAccount() == null ? 0 : item.getAccount().getId();
		String itemProductId = item.getProductId();

		return productsList.getDefault(itemProductId, productId, productAccountId, accountId, false);
	}

	private void chooseCurrentSelected() {

		// For the not-saved-cards types (b2pCardSettings 101), an existing choice is kept when the
		// host has no default value.
		if (host.defValue == null && type != null && type.getB2pCardSettings() == 101 && selectedProduct != null)
			return;
		if (productsList.isEmptyPayProducts()) {
			setCurrentSelectedEnforce(null);// form with empty account
			// productsList
			return;
		}
		String productId;

		long thisAccountId;
		long relatedAccountId = host.relatedControl == null ? 0 : host.relatedControl.getAccountId();
		productId = host.relatedControl == null ? null : host.relatedControl.chooser.getValue();

		// The default value is split on '#'. With a "BC" prefix the second part becomes the cvv
		// default and no account id is used; otherwise an "AC" prefix is cut by three characters,
		// the rest is parsed (0 if unparseable) and a third part becomes the cvv default.
		if(!TextUtils.isEmpty(host.defValue)) {
			String[] split = host.defValue.split("#");
			String accountId = split[0];
			if(accountId.startsWith("BC"))
			{
				if (split.length > 1)
					host.cvv.setDefValue(split[1]);
				thisAccountId = 0;
			} else {
				if(accountId.startsWith("AC"))
					accountId = accountId.substring(3);
				thisAccountId = NumberUtils.parseLong(accountId, 0);
				if (split.length > 2)
					host.cvv.setDefValue(split[2]);
			}
		} else {
			thisAccountId = 0;
		}
		// The default value, the related side's product id and both account ids drive the choice
		// of the product to select.
		setCurrentSelectedEnforce(productsList.getDefault(host.defValue,
				productId, thisAccountId, relatedAccountId,
				emptyIfNoDefaultValue));

	}

	protected void setCurrentSelected(PayProduct cardOld) {

		// Compares references, so re-selecting the same instance does no work;
		// setCurrentSelectedEnforce always notifies.
		if (cardOld == selectedProduct)
			return;

		setCurrentSelectedEnforce(cardOld);
	}

	private void setCurrentSelectedEnforce(PayProduct productIdNew) {
		boolean isProductChanged = selectedProduct != productIdNew;
		selectedProduct = productIdNew;
		// isProductChanged is computed by identity before the field is overwritten, so the host
		// can tell a real change from a refresh.
		host.updateData(selectedProduct, productsList, isProductChanged);

		boolean hasCardWithEnteredCvv = containsOtherCardInThisOrRelated();

		// When either side holds an OTHER_CARD product, the currency is forced to RUB.
		Currency toSet = selectedProduct == null ? null : hasCardWithEnteredCvv ?
				Currency.RUB : selectedProduct.getCurrency();
		Currency current = selectedProduct == null ? null : selectedProduct.getCurrency();

		// In effect the host currency is set whenever toSet is non-null; a null selection leaves
		// the host's currency as it was.
		if ((toSet != null && !toSet.equals(current)) || (current != null && current.equals(toSet)))
			host.setCurrency(toSet);
		host.setHasCardWithCvv(hasCardWithEnteredCvv);
		// The related side gets the same cvv flag and re-reads its product, because this selection
		// can change its currency and choices.
		if (host.relatedControl != null) {
			host.relatedControl.setHasCardWithCvv(hasCardWithEnteredCvv);
			host.relatedControl.updateProduct();
		}
	}

	private boolean containsOtherCardInThisOrRelated(){
		AccountsControl relatedControl = host.relatedControl;
		return containsOtherCard() || (relatedControl != null && relatedControl.chooser.containsOtherCard());
	}

	/**
	 * The not-saved-cards types (101) never count as holding another card.
	 */
	private boolean containsOtherCard() {
		return type != null && selectedProduct != null
				&& type.getB2pCardSettings() != 101
				&& selectedProduct.getPayType() == PayProduct.OTHER_CARD;
	}

	protected void setAccountsInfo(PayProductsList productsList) {

		this.productsList = productsList;

		if (oneHalfLoaded) {
			chooseCurrentSelected();
		} else {
			oneHalfLoaded = true;
		}

	}

	protected void setDefaultValue() {
		if (oneHalfLoaded) {
			chooseCurrentSelected();
		} else {
			oneHalfLoaded = true;
		}
	}

	/**
	 * Clears the flag and sets it again without selecting, so selection waits for the next
	 * setAccountsInfo or setDefaultValue call.
	 */
	protected void setNewDefaultValue() {
		oneHalfLoaded = false;
		setDefaultValue();
	}

	protected Fragment getAccountChooserUi(int linked_id, int resId, boolean hidePayClosedAccounts, boolean addEmptyToTop,
										   boolean isLoyalty, boolean asExtraAccountEnabled, boolean asCardEnabled) {
		if (productsList == null)
			return null;

		// When a resource id is given and the list cannot hold more products, the add-product UI
		// is returned instead of the list; that may be null.
		if(resId != 0 && !productsList.isCanAddMoreThanOneProductInControl()) {
			return getAddOtherProductUi(linked_id, resId);
		}

		DialogFragment productListDialog;

		productListDialog = AccountsDialog.newInstance(getPayProductList(isLoyalty, asCardEnabled),
				host.relatedControl == null ? null : host.relatedControl.getPayProduct(),
				hidePayClosedAccounts, addEmptyToTop, asExtraAccountEnabled, asCardEnabled);

		// The dialog's result returns to the host fragment with linked_id as the request code.
		productListDialog.setTargetFragment(host.fragment, linked_id);
		return productListDialog;
	}

	private PayProductsList getPayProductList(boolean isLoyalty, boolean asCardEnabled) {
		// For loyalty lists: with asCardEnabled keep products whose account differs from the
		// related one; otherwise keep products that differ from the related product and whose
		// first limit's first card has a loyalty id. Any item that throws is logged and skipped.
		if (isLoyalty) {
			PayProductsList loyalty_list = new PayProductsList(productsList.getProductsSize());
			for (int i = 0; i < productsList.getProductsSize(); i++) {
				try {
					if (asCardEnabled) {
						if (productsList.get(i).getAccount() != null && !productsList.get(i).getAccount().equals(host.relatedControl.getPayProduct().getAccount()))
							loyalty_list.addPayProduct(productsList.get(i));
					} else {
						if (!productsList.get(i).equalIds(host.relatedControl.getPayProduct())
								&& productsList.get(i).getAccount().getLimits().get(0).getCards().get(0).getLoyaltyId() != null)
							loyalty_list.addPayProduct(productsList.get(i));
					}
				} catch (Exception e) {
                    FakturaApp.crashlytics.recordException(e);
                    e.printStackTrace();
				}
			}
			return loyalty_list;
		}
		return productsList;
	}

	protected Fragment getAddOtherProductUi(int linked_id, int resId) {
		Fragment ui = null;
		// Resource ids other than the two cases, or unmet conditions, give null.
		switch (resId) {
			case R.string.open_account:
				if (productsList.isCanAddNewAccountInControl())
					ui = new AccountProductsFragment();
				break;
			case R.string.add_other_card:
				BankSettings selectedBankSettings = BanksHelper.getSelectedBankSettings();
				if (selectedBankSettings != null && type != null) {
					CardWebViewFragment.AddCardImpl cardToAdd = null;
					if (productsList.isCanAddOtherCardInControl()) {
						// The write-on C2C types pick their own-bank or other-bank card settings;
						// all other types use the MPI settings.
						switch (type) {
							case C2C_INNER_WRITE_ON:
							case C2C_INNER_WRITE_ON_NOT_SAVED_CARDS:
								cardToAdd = selectedBankSettings.getOwnBankC2CSettings();
								break;
							case C2C_OTHER_WRITE_ON:
							case C2C_OTHER_WRITE_ON_ONLY_CARD:
							case C2C_OTHER_WRITE_ON_NOT_SAVED_CARDS:
								cardToAdd = selectedBankSettings.getOtherBankC2CSettings();
								break;
							default:
								cardToAdd = selectedBankSettings.getMpiSettings();
								break;
						}

						ui = CardWebViewFragment.newInstance(cardToAdd, linked_id, isShowCheckBoxSaveCard);
					}
				}
				break;
		}
		return ui;
	}

	protected boolean hasAtLeastTwoDifferentProducts() {
		PayProductsList list1 = null;
		if (host.relatedControl != null) {
			list1 = host.relatedControl.chooser.productsList;
		}
		
		if (list1 == null)
			return false;
		PayProductsList list2 = productsList;

		// A list that can still add products counts as 100. Example: one product on each side with
		// equal ids gives false, different ids give true, and an empty side gives false.
		int productsSize1 = list1.isCanAddNewProductInControl() ? 100 : list1.getProductsSize();
		int productsSize2 = list2.isCanAddNewProductInControl() ? 100 : list2.getProductsSize();
		if (productsSize1 == 0 || productsSize2 == 0) {
			return false;
		}
		if (productsSize1 > 1 || productsSize2 > 1)
			return true;
		PayProduct product1 = list1.getFirstProduct();
		PayProduct product2 = list2.getFirstProduct();

		return product1 != null && product2 != null && !product2.equalIds(product1);
	}

	public long getAccountId() {
		Account account = getAccount();
		return account == null ? 0 : account.getId();
	}

	public long getBankId() {
		Account account = getAccount();
		return account == null ? 0 : account.getBankId();
	}

	public Account getAccount() {
		return selectedProduct == null ? null : selectedProduct.getAccount();
	}

	public Currency getCurrency() {
		// Uses the same RUB rule as setCurrentSelectedEnforce, so the value matches what was
		// pushed to the host.
		return selectedProduct == null ? null : containsOtherCardInThisOrRelated() ? Currency.RUB : selectedProduct.getCurrency();
	}

	protected void setEmptyIfNoDefaultValue(boolean emptyIfNoDefaultValue) {
		this.emptyIfNoDefaultValue = emptyIfNoDefaultValue;
	}

	protected void setType(AccountComboboxType type) {
		this.type = type;
	}

	protected void setIds(List<SelectItem> ids) {
		this.ids = ids;
	}

	/**
	 * Passed on to CardWebViewFragment when the add-card UI is built; it is never reset.
	 */
	void showCheckBoxSaveCard() {
		this.isShowCheckBoxSaveCard = true;
	}

}
