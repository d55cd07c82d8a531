/*
 * Filters lists of accounts, cards, loans and deposits for display and counts neighbouring cards
 * that share a limit. The constructor fixes a hidden mode: ALL keeps every product that passes the
 * common checks, HIDDEN keeps only those marked for the hidden list, and VISIBLE keeps non-hidden
 * ones. Either getVisibleProducts overload rebuilds the instance's products list through
 * checkVisibleProducts and returns it. The hasHiddenProducts flag is shared by the list filter and
 * isShowCard: it is set whenever VISIBLE mode drops a hidden item and is never cleared. The static
 * limit helpers locate neighbours with indexOf and compare their getLimit values.
 */
package ru.taltavia.faktura.multibank.datamanager;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.Product;
import ru.taltavia.faktura.multibank.ui.dialog.ObjectsFilterDialog;

/**
 * Хелпер для работы с сортировками и фильтрами счетов, карт, кредитов, вкладов.
 *
 */
public class ProductsFilterHelper<E extends Product> {

    @IntDef({ALL, VISIBLE, HIDDEN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface HiddenMode {}

    public static final int ALL = 0;
    public static final int VISIBLE = 1;
    public static final int HIDDEN = 2;

    @HiddenMode
    private int mode;
    private List<E> products;
    private boolean hasHiddenProducts;

    public ProductsFilterHelper(@HiddenMode int mode) {
        this.mode = mode;
    }

    /**
     * The int is turned into the isActive flag by ObjectsFilterDialog.getValueOfCheckbox, then
     * filtering is the same as in the boolean overload.
     */
    public List<E> getVisibleProducts(List<E> products, int value) {
        boolean isActive = ObjectsFilterDialog.getValueOfCheckbox(value);
        checkVisibleProducts(products, isActive);
        return this.products;
    }

    public List<E> getVisibleProducts(List<E> products, boolean isActive) {
        checkVisibleProducts(products, isActive);
        return this.products;
    }

    private void checkVisibleProducts(List<E> results, boolean isActive) {
        // A null or empty input is stored as it is, so the caller gets that same reference back
        // rather than a new list.
        if (results == null || results.isEmpty()) {
            products = results;
            return;
        }

        products = new ArrayList<>(results.size());
        for (E product : results) {
            // Products not shown on the finances page are always dropped. Closed ones are dropped
            // unless isActive is true.
            if (!product.isShowAtFinancesPage()) continue;

            if (!isActive && product.isClose()) {
                continue;
            }

            // && binds tighter than ||, so ALL adds every remaining product and HIDDEN adds only
            // those with isShowInHiddenProducts.
            if (mode == ALL || mode == HIDDEN && product.isShowInHiddenProducts()) {
                products.add(product);
            } else if (mode == VISIBLE) {
                if (product.isHidden()) {
                    hasHiddenProducts = true;
                } else {
                    products.add(product);
                }
            }

        }

    }

    public boolean hasHiddenProducts() {
        return hasHiddenProducts;
    }

    /**
     * A card passes the first check if isActive is set or the card itself is active, or if isClose
     * is set and its status is not CLOSE. For example, isActive false, an inactive card, isClose
     * true and status CLOSE returns false.
     */
    public boolean isShowCard(Card card, boolean isActive, boolean isClose) {
        boolean active = isActive || card.isActive();
        boolean close = isClose && card.getStatus() != Card.Status.CLOSE;

        if (!active && !close) {
            return false;
        }

        // Unlike the list filter, HIDDEN mode here checks isHidden.
        if (mode == ALL || mode == HIDDEN && card.isHidden()) {
            return true;
        }

        if (mode == VISIBLE) {
            if (card.isHidden()) {
                hasHiddenProducts = true;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * @param withNext true если учитывать саму карту, для которой проверяем, и карты после неё
     * @return кол-во доступных показываемых карт с учетом лимита кредитных
     */
    public static int getVisibleCardCountInLimit(List<Product> products, @NonNull Card card,
                                                 boolean withNext) {
        // Example: for [A, B, card, C] where B and C share the card's limit and A does not, one
        // previous match (B) and one next match (C) plus the card itself give 3.
        int ignoreCards = withNext ? 1 : 0;
        for (int i = 1; hasPreviousInLimit(products, card, i); i++) {
            ignoreCards++;
        }
        for (int i = 1; withNext && hasNextInLimit(products, card, i); i++) {
            ignoreCards++;
        }
        return ignoreCards;
    }

    /**
     * @return есть карты с тем же лимитом до этой карты?
     */
    public static boolean hasPreviousInLimit(List<Product> products, Card card, int offset) {
        // If the card is not in the list, indexOf gives -1, the position is negative and the
        // result is false.
        int previousPos = products.indexOf(card) - offset;
        if (previousPos >= 0) {
            Product previousProduct = products.get(previousPos);
            return previousProduct instanceof Card &&
                    card.getLimit() == ((Card) previousProduct).getLimit();
        }
        return false;
    }

    /**
     * @return есть карты с тем же лимитом после этой карты?
     */
    private static boolean hasNextInLimit(List<Product> products, Card card, int offset) {
        int nextPos = products.indexOf(card) + offset;
        // The upper bound check stops the walk at the list's end. The loop in
        // getVisibleCardCountInLimit stops at the first neighbour with a different limit.
        if (nextPos <= products.size() - 1) {
            Product nextProduct = products.get(nextPos);
            return nextProduct instanceof Card &&
                    card.getLimit() == ((Card) nextProduct).getLimit();
        }
        return false;
    }
}
