/*
 * Holds an ordered list of PayProduct entries and two flags. One flag allows adding another card
 * inside the list control, the other allows adding a new account. getDefault runs a chain of
 * lookups, each taking the first match, to pick the product to preselect. getPriority and
 * canResolveConflictJustAddingOneTypeOfProduct combine the list size with the two flags. Restoring
 * a null list from a Parcel leaves products null, so readers check for null first.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PayProductsList implements Parcelable {

    public static final Creator<PayProductsList> CREATOR = new Creator<PayProductsList>() {
        @Override
        public PayProductsList createFromParcel(Parcel in) {
            return new PayProductsList(in);
        }

        @Override
        public PayProductsList[] newArray(int size) {
            return new PayProductsList[size];
        }
    };
    private ArrayList<PayProduct> products;
    private boolean canAddOtherCardInControl; // Показывать возможность добавить другую карту внутри списка
    private boolean canAddNewAccountInControl; // Показывать возможность добавить новый счёт в списке

    /**
     * listSize only sets the initial capacity; the list starts empty.
     */
    public PayProductsList(int listSize) {
        products = new ArrayList<PayProduct>(listSize);
    }

    /**
     * Copies the elements of src, which must not be null, into a new list, so later additions here
     * do not touch src.
     */
    public PayProductsList(List<PayProduct> src) {
        products = new ArrayList<PayProduct>();
        products.addAll(src);
    }

    /**
     * A null argument is ignored; the null check on products covers a list restored from a Parcel
     * as null.
     */
    public void addB2pCards(ArrayList<B2PCard> cards) {
        if (cards == null) return;
        if (products == null) {
            products = new ArrayList<PayProduct>(cards.size());
        }
        products.addAll(cards);
    }

    public void addPayProduct(PayProduct payProduct) {
        if (payProduct == null) return;
        if (products == null) {
            products = new ArrayList<>();
        }
        products.add(payProduct);
    }

    /**
     * index must lie between 0 and the current size inclusive, or ArrayList throws.
     */
    public void addPayProduct(int index, PayProduct payProduct) {
        if (payProduct == null) return;
        if (products == null) {
            products = new ArrayList<>();
        }
        products.add(index, payProduct);
    }

    /**
     * Returns null for a position at or past the end; position must not be negative.
     */
    public PayProduct get(int position) {
        return products != null && position < products.size()
                ? products.get(position)
                : null;
    }

    public void setCanAddB2CardInControl(boolean canAddB2CardInControl) {
        canAddOtherCardInControl = canAddB2CardInControl;
    }

    public void setCanAddNewAccountInControl(boolean canAddNewAccountInControl) {
        this.canAddNewAccountInControl = canAddNewAccountInControl;
    }

    /**
     * True when at least one add option is offered; isCanAddMoreThanOneProductInControl requires
     * both.
     */
    public boolean isCanAddNewProductInControl() {
        return canAddOtherCardInControl || canAddNewAccountInControl;
    }

    public boolean isCanAddMoreThanOneProductInControl() {
        return canAddOtherCardInControl && canAddNewAccountInControl;
    }

    public boolean isCanAddOtherCardInControl() {
        return canAddOtherCardInControl;
    }

    public boolean isCanAddNewAccountInControl() {
        return canAddNewAccountInControl;
    }

    /**
     * Keeps the first non-null result of these steps. First, the product whose id equals
     * payCardNumber, when that is set and differs from receiverCardNumber. Next, for accountId >
     * 0, the product with that account id unless it equals fromAccountId. If justAdd is false it
     * falls back to the first account other than fromAccountId, the first OTHER_CARD not equal to
     * receiverCardNumber, the first AdditionalFieldForCombobox, then any product not equal to
     * receiverCardNumber. Example: accounts 5 and 7, accountId 0, fromAccountId 5, justAdd false
     * give account 7.
     */
    public PayProduct getDefault(String payCardNumber, String receiverCardNumber, long accountId, long fromAccountId, boolean justAdd) {

        PayProduct defaultProduct = null;

        if (!TextUtils.isEmpty(payCardNumber) && !payCardNumber.equals(receiverCardNumber)) {
            defaultProduct = getDefaultByValue(payCardNumber);
        }

        if (defaultProduct == null && accountId > 0) {
            defaultProduct = getDefaultAccountOrCard(accountId, fromAccountId);
        }

        if (defaultProduct == null && !justAdd) {
            defaultProduct = getDefaultAccountOrCard(0, fromAccountId);
            if (defaultProduct == null) {
                defaultProduct = getDefaultB2pCard(receiverCardNumber);
            }
            if (defaultProduct == null) {
                defaultProduct = getFirstAdditionalField();
            }
            if (defaultProduct == null) {
                defaultProduct = getDefaultByExcludedValue(receiverCardNumber);
            }
        }
        return defaultProduct;
    }

    /**
     * Skips products without an Account. accountId 0 matches any id, otherwise only an equal id;
     * excludedId never matches.
     */
    private PayProduct getDefaultAccountOrCard(long accountId, long excludedId) {
        PayProduct defaultProduct = null;
        if (products != null && !products.isEmpty()) {
            Account a;
            for (PayProduct p : products) {
                a = p.getAccount();
                if (a == null) {
                    continue;
                }
                long id = a.getId();
                if (id != excludedId && (accountId == 0 || id == accountId)) {
                    defaultProduct = p;
                    break;
                }
            }
        }
        return defaultProduct;
    }

    private PayProduct getDefaultB2pCard(String excludedId) {
        PayProduct defaultProduct = null;
        if (products != null && !products.isEmpty()) {
            for (PayProduct p : products) {
                // Every OTHER_CARD product checked must have a non-null getProductId because
                // equals is called on it; a null excludedId excludes nothing.
                if (p.getPayType() == PayProduct.OTHER_CARD && !p.getProductId().equals(excludedId)) {
                    defaultProduct = p;
                    break;
                }
            }
        }
        return defaultProduct;
    }

    private PayProduct getDefaultByValue(String payCardNumber) {
        PayProduct defaultProduct = null;
        if (products != null && !products.isEmpty()) {
            for (PayProduct p : products) {
                if (payCardNumber.equals(p.getProductId())) {
                    defaultProduct = p;
                    break;
                }
            }
        }
        return defaultProduct;
    }

    private PayProduct getDefaultByExcludedValue(String receiverCardNumber) {
        PayProduct defaultProduct = null;
        if (products != null && !products.isEmpty()) {
            for (PayProduct p : products) {
                // With a null receiverCardNumber this returns the first product; each product id
                // checked must be non-null.
                if (!p.getProductId().equals(receiverCardNumber)) {
                    defaultProduct = p;
                    break;
                }
            }
        }
        return defaultProduct;
    }

    public int getProductsSize() {
        return products == null ? 0 : products.size();
    }

    public boolean isEmptyPayProducts() {
        return products == null || products.size() == 0;
    }

    /**
     * Non-zero only for a single-product list: 5 when another card can be added, else 7, plus 1
     * when a new account cannot be added. Example: card allowed and account not allowed gives 5 +
     * 1 = 6; possible values are 0, 5, 6, 7 and 8.
     */
    public int getPriority() {
        int priority = 0;
        if (products != null && products.size() == 1) {
            priority += canAddOtherCardInControl ? 5 : 7;
            priority += canAddNewAccountInControl ? 0 : 1;
        }
        return priority;
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this object.
     */
    public ArrayList<PayProduct> getProducts() {
        return products;
    }

    public PayProduct getFirstProduct() {
        return products != null && !products.isEmpty() ? products.get(0) : null;
    }

    private PayProduct getFirstAdditionalField() {
        PayProduct defaultProduct = null;
        if (products != null && !products.isEmpty()) {
            for (PayProduct p : products) {
                // Matched by class, not by getPayType.
                if (p instanceof AdditionalFieldForCombobox) {
                    defaultProduct = p;
                    break;
                }
            }
        }
        return defaultProduct;
    }

    /**
     * True only when anotherList has exactly one product and offers no add option, this list has
     * exactly one product and exactly one of the two add options, and both single products report
     * equalIds. A null list or product gives false.
     */
    public boolean canResolveConflictJustAddingOneTypeOfProduct(PayProductsList anotherList) {
        if (anotherList == null) {
            return false;
        }

        if (anotherList.getProductsSize() != 1 || anotherList.isCanAddNewProductInControl()) {
            return false;
        }

        if (this.isCanAddMoreThanOneProductInControl() || this.getProductsSize() != 1 || !this.isCanAddNewProductInControl()) {
            return false;
        }

        PayProduct from = this.getFirstProduct();
        PayProduct product = anotherList.getFirstProduct();

        if (from == null || product == null) {
            return false;
        }

        return from.equalIds(product);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList stores each element through writeValue, which relies on PayProduct being
        // Parcelable. The two flags follow as bytes, in the order the Parcel constructor reads
        // them.
        dest.writeList(products);
        dest.writeByte((byte) (canAddOtherCardInControl ? 1 : 0));
        dest.writeByte((byte) (canAddNewAccountInControl ? 1 : 0));
    }

    protected PayProductsList(Parcel in) {
        // Returns null if a null list was written, which is why the methods guard against a null
        // products.
        this.products = in.readArrayList(PayProduct.class.getClassLoader());
        this.canAddOtherCardInControl = in.readByte() == 1;
        this.canAddNewAccountInControl = in.readByte() == 1;
    }
}
