/*
 * Holds the settings a payment form is built from, read from a server JSON object and passed
 * between Android components as a Parcelable. parse chooses between an empty instance and the JSON
 * constructor. The JSON constructor hands each nested block (order, billing, budget, currency
 * transfer, info) to that block's own parse method. writeToParcel and the Parcel constructor must
 * handle the fields in the same order, because a Parcel is read back by position.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.BillingForm;
import ru.taltavia.faktura.multibank.model.forms.BudgetForm;
import ru.taltavia.faktura.multibank.model.forms.CurrencyTransferForm;

public class FormParams implements Parcelable {
    private boolean canChangePfmCategory;
    private OrderForm orderForm;
    private String pfmCategory;
    private BillingForm billingForm;
    private BudgetForm budgetForm;
    private CurrencyTransferForm currencyTransferForm;
    private boolean canSaveTemplate;
    private InfoBlock infoBlock;
    private List<CrossService> crossServices;

    /**
     * Each key is read on its own. Nested objects come from optJSONObject, so a missing or
     * non-object key passes null to the nested parse method, and whatever that returns is stored.
     * crossServices stays null when the key is missing or is not an array. When it is an array,
     * the list is sized to its length and each parsed item is added as returned, with no
     * filtering.
     */
    public FormParams(JSONObject json) {
        pfmCategory = JsonParser.getNullableString(json, "pfmCategory");
        canChangePfmCategory = JsonParser.getBoolean(json, "canChangePfmCategory");
        orderForm = OrderForm.parse(json.optJSONObject("orderForm"));
        billingForm = BillingForm.parse(json.optJSONObject("billingForm"));
        budgetForm = BudgetForm.parse(json.optJSONObject("budgetForm"));
        currencyTransferForm = CurrencyTransferForm.parse(json.optJSONObject("currencyTransferForm"));
        canSaveTemplate = JsonParser.getBoolean(json, "canSaveTemplate");
        infoBlock = InfoBlock.parse(json.optJSONObject("infoBlock"));
        JSONArray array = json.optJSONArray("crossServices");
        if (array != null) {
            int length = array.length();
            crossServices = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                CrossService service = CrossService.parse(array.optJSONObject(i));
                crossServices.add(service);
            }
        }
    }

    /**
     * Leaves every field at its Java default: both flags are false and all references, including
     * crossServices, are null.
     */
    protected FormParams() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: category, change flag, the four
     * forms, save flag, info block, then cross services. Each boolean travels as one byte, and any
     * non-zero value reads back as true.
     */
    protected FormParams(Parcel in) {
        pfmCategory = in.readString();
        canChangePfmCategory = in.readByte() != 0;
        orderForm = in.readParcelable(OrderForm.class.getClassLoader());
        billingForm = in.readParcelable(BillingForm.class.getClassLoader());
        budgetForm = in.readParcelable(BudgetForm.class.getClassLoader());
        currencyTransferForm = in.readParcelable(CurrencyTransferForm.class.getClassLoader());
        canSaveTemplate = in.readByte() != 0;
        infoBlock = in.readParcelable(InfoBlock.class.getClassLoader());
        crossServices = in.createTypedArrayList(CrossService.CREATOR);
    }

    /**
     * A null JSON object gives an empty instance rather than null, so callers always get an object
     * they can query.
     */
    public static FormParams parse(JSONObject json) {
        if (json == null) {
            return new FormParams();
        } else {
            return new FormParams(json);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pfmCategory);
        dest.writeByte((byte) (canChangePfmCategory ? 1 : 0));
        dest.writeParcelable(orderForm, flags);
        dest.writeParcelable(billingForm, flags);
        dest.writeParcelable(budgetForm, flags);
        dest.writeParcelable(currencyTransferForm, flags);
        dest.writeByte((byte) (canSaveTemplate ? 1 : 0));
        dest.writeParcelable(infoBlock, flags);
        // writeTypedList records a null list differently from an empty one, so a null
        // crossServices comes back as null after unparceling.
        dest.writeTypedList(crossServices);
    }

    public static final Creator<FormParams> CREATOR = new Creator<FormParams>() {
        @Override
        public FormParams createFromParcel(Parcel in) {
            return new FormParams(in);
        }

        @Override
        public FormParams[] newArray(int size) {
            return new FormParams[size];
        }
    };

    public boolean isCanChangePfmCategory() {
        return canChangePfmCategory;
    }

    public OrderForm getOrderForm() {
        return orderForm;
    }

    /**
     * The method names say code, but the value is the raw pfmCategory string taken from JSON or
     * set through setPfmCategoryCode.
     */
    public String getPfmCategoryCode() {
        return pfmCategory;
    }

    public void setPfmCategoryCode(String pfmCategory) {
        this.pfmCategory = pfmCategory;
    }

    public BillingForm getBillingForm() {
        return billingForm;
    }

    public CurrencyTransferForm getCurrencyTransferForm() {
        return currencyTransferForm;
    }

    public void setBillingForm(BillingForm billingForm) {
        this.billingForm = billingForm;
    }

    public BudgetForm getBudgetForm() {
        return budgetForm;
    }

    public void setBudgetForm(BudgetForm budgetForm) {
        this.budgetForm = budgetForm;
    }

    public boolean isCanSaveTemplate() {
        return canSaveTemplate;
    }

    public InfoBlock getInfoBlock() {
        return infoBlock;
    }

    public List<CrossService> getCrossServices() {
        return crossServices;
    }

    public void setCrossServices(List<CrossService> crossServices) {
        this.crossServices = crossServices;
    }
}
