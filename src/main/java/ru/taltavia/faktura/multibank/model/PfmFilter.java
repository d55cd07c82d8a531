/*
 * Describes an operations filter: a period with a display name, an optional product, a sum range,
 * an operation type and a spending category, which starts as PfmCategoriesHelper.ALL_CATEGORY.
 * Instances are parcelled and cloned. equals and hashCode compare the period bounds, product,
 * sums, type and category code, but leave out name, canChangeProduct and extendParameters. Type,
 * category and sums count toward hasFilter only when extendParameters is set.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.PfmCategoriesHelper;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.utils.FakturaLog;

public class PfmFilter implements Parcelable, Cloneable {
    private String from;
    private String to;
    private String name;
    /**
     * Defaults to true, so a product set without going through setProductId counts as a chosen
     * filter. setProductId can turn this off.
     */
    private boolean canChangeProduct = true;
    private String productId;
    private boolean extendParameters;
    private Double sumBegin;
    private Double sumEnd;
    private OperationType type;
    private PfmCategory pfmCategory = PfmCategoriesHelper.ALL_CATEGORY;

    /**
     * A non-empty from date, or a product the user may change, counts as a filter straight away; a
     * fixed product does not. The extended fields count only when extendParameters is true: a type
     * other than ALL, a category with a non-null code, or either sum bound. Example: with
     * extendParameters false and sumBegin 100.0 the result is false; with it true the result is
     * true.
     */
    public boolean hasFilter() {
        if (!TextUtils.isEmpty(from) || (productId != null && canChangeProduct)) return true;
        if (extendParameters) {
            if (getType() != null) return true;
            if (pfmCategory != null && pfmCategory.getCode() != null || sumBegin != null
                    || sumEnd != null) return true;
        }
        return false;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. The sums go through readValue so
     * that null survives, and the type comes back from its stored name through getType.
     */
    protected PfmFilter(Parcel in) {
        from = in.readString();
        to = in.readString();
        name = in.readString();
        canChangeProduct = in.readByte() != 0;
        productId = in.readString();
        extendParameters = in.readByte() != 0;
        sumBegin = (Double) in.readValue(null);
        sumEnd = (Double) in.readValue(null);
        type = OperationType.getType(in.readString());
        pfmCategory = in.readParcelable(PfmCategory.class.getClassLoader());
    }

    public static final Creator<PfmFilter> CREATOR = new Creator<PfmFilter>() {
        @Override
        public PfmFilter createFromParcel(Parcel in) {
            return new PfmFilter(in);
        }

        @Override
        public PfmFilter[] newArray(int size) {
            return new PfmFilter[size];
        }
    };

    public PfmFilter(boolean extendParameters) {
        this.extendParameters = extendParameters;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getName() {
        return name;
    }

    public void setPeriod(String from, String to, String name) {
        this.from = from;
        this.to = to;
        this.name = name;
    }

    /**
     * Reports ALL as null, so "all types" reads the same as no type. equals and hashCode go
     * through this getter, so ALL and null compare equal.
     */
    public OperationType getType() {
        return type == OperationType.ALL ? null : type;
    }

    public boolean isExtendParameters() {
        return extendParameters;
    }

    public void setSumRange(Double sumBegin, Double sumEnd) {
        this.sumBegin = sumBegin;
        this.sumEnd = sumEnd;
    }

    public Double getSumBegin() {
        return sumBegin;
    }

    public Double getSumEnd() {
        return sumEnd;
    }

    /**
     * An empty or unknown name sets the type to null.
     */
    public void setType(String type) {
        this.type = OperationType.getType(type);
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId, boolean canChangeProduct) {
        this.productId = productId;
        this.canChangeProduct = canChangeProduct;
    }

    public boolean isCanChangeProduct() {
        return canChangeProduct;
    }

    public String getPfmCategoryCode() {
        return pfmCategory == null ? null : pfmCategory.getCode();
    }

    public void setPfmCategory(PfmCategory pfmCategory) {
        this.pfmCategory = pfmCategory;
    }

    /**
     * Makes a shallow copy, so the clone shares the same PfmCategory instance. It returns null
     * only if super.clone throws.
     */
    @Override
    public PfmFilter clone() {
        try {
            return (PfmFilter) super.clone();
        } catch (CloneNotSupportedException e) {
            FakturaApp.crashlytics.recordException(e);
            FakturaLog.e(PfmFilter.class.getSimpleName(), e.getMessage());
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PfmFilter pfmFilter = (PfmFilter) o;
        if (from != null ? !from.equals(pfmFilter.from) : pfmFilter.from != null) return false;
        if (to != null ? !to.equals(pfmFilter.to) : pfmFilter.to != null) return false;
        if (productId != null ? !productId.equals(pfmFilter.productId) : pfmFilter.productId != null)
            return false;
        if (sumBegin != null ? !sumBegin.equals(pfmFilter.sumBegin) : pfmFilter.sumBegin != null)
            return false;
        if (sumEnd != null ? !sumEnd.equals(pfmFilter.sumEnd) : pfmFilter.sumEnd != null)
            return false;
        // Compares through getType so that ALL on one side and null on the other still match.
        if (getType() != pfmFilter.getType()) return false;
        // Categories are equal when their codes are equal, as defined in PfmCategory.
        return pfmCategory != null ? pfmCategory.equals(pfmFilter.pfmCategory) : pfmFilter.pfmCategory == null;
    }

    @Override
    public int hashCode() {
        int result = from != null ? from.hashCode() : 0;
        result = 31 * result + (to != null ? to.hashCode() : 0);
        result = 31 * result + (productId != null ? productId.hashCode() : 0);
        result = 31 * result + (sumBegin != null ? sumBegin.hashCode() : 0);
        result = 31 * result + (sumEnd != null ? sumEnd.hashCode() : 0);
        // Hashes the type name rather than the enum, which gives the same value in every process,
        // unlike the identity-based Enum.hashCode.
        result = 31 * result + (getType() != null ? getType().name().hashCode() : 0);
        result = 31 * result + (pfmCategory != null ? pfmCategory.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(name);
        dest.writeByte((byte) (canChangeProduct ? 1 : 0));
        dest.writeString(productId);
        dest.writeByte((byte) (extendParameters ? 1 : 0));
        dest.writeValue(sumBegin);
        dest.writeValue(sumEnd);
        // Stores the raw type by name, including ALL. A null type is written as a null string, and
        // the reader's getType turns that back into null.
        dest.writeString(type == null ? null : type.name());
        dest.writeParcelable(pfmCategory, flags);
    }

    /**
     * ALL means no type restriction. mapTypeToOperationType treats INTERNET_BANKING,
     * CASH_WITHDRAWALS and CARD_PURCHASES as kinds of EXPENSES.
     */
    public enum OperationType {
        ALL,
        INCOMES,
        EXPENSES,
        INTERNET_BANKING,
        CASH_WITHDRAWALS,
        CARD_PURCHASES;

        public static OperationType getType(String name) {
            if (TextUtils.isEmpty(name)) return null;
            for (OperationType type : OperationType.values()) {
                if (name.equals(type.toString())) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Collapses the three expense subtypes to EXPENSES and passes every other value through,
         * including null. Example: CASH_WITHDRAWALS gives EXPENSES, and INCOMES stays INCOMES.
         */
        public static OperationType mapTypeToOperationType(OperationType type) {
            if (type == INTERNET_BANKING || type == CASH_WITHDRAWALS || type == CARD_PURCHASES) {
                type = EXPENSES;
            }
            return type;
        }

        /**
         * Keys the choices by enum name, so a selected key can go back through setType.
         */
        public static List<SelectItem> getOperationTypes() {
            List<SelectItem> types = new ArrayList<>(3);
            types.add(new SelectItem(ALL.name(), R.string.type_of_operation_all));
            types.add(new SelectItem(INCOMES.name(), R.string.type_of_operation_incomes));
            types.add(new SelectItem(EXPENSES.name(), R.string.type_of_operation_expenses));
            return types;
        }

        /**
         * EXPENSES comes first as the "all expenses" choice, followed by the three subtypes.
         */
        public static List<SelectItem> getExpensesTypes() {
            List<SelectItem> types = new ArrayList<>(4);
            types.add(new SelectItem(EXPENSES.name(), R.string.type_of_expenses_all));
            types.add(new SelectItem(CARD_PURCHASES.name(), R.string.type_of_expenses_by_card));
            types.add(new SelectItem(CASH_WITHDRAWALS.name(), R.string.type_of_expenses_cashwithdrawal));
            types.add(new SelectItem(INTERNET_BANKING.name(), R.string.type_of_expenses_online));
            return types;
        }
    }
}
