/*
 * Holds a budget payment form parsed from JSON: a list of payer fields, a list of payment fields,
 * a purpose prefix and a flag for the house-and-utility section. It is written to and read from a
 * Parcel in the same field order.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class BudgetForm implements Parcelable
{
    private List<Field> payerFields;
    private List<Field> paymentFields;
    private String purposePrefix;
    private boolean houseAndUtilityVisible;

    /**
     * Unlike BillingTable.parse, null input gives an empty form rather than null, so both lists
     * and the prefix may still be null afterwards.
     */
    public static BudgetForm parse(JSONObject json)
    {
        BudgetForm form = new BudgetForm();
        if (json == null) return form;
        form.payerFields = BillingForm.parseFieldsArray(json, "payerFields", true);
        form.paymentFields = BillingForm.parseFieldsArray(json, "paymentFields", true);
        form.purposePrefix = JsonParser.getNullableString(json, "purposePrefix");
        // optBoolean gives false when the key is absent.
        form.houseAndUtilityVisible = json.optBoolean("houseAndUtilityVisible");
        return form;
    }

    private BudgetForm()
    {
    }

    /**
     * Only ever marks fields read-only: passing false returns at once and does not undo a
     * read-only state set earlier.
     */
    public void setReadOnly(boolean isReadOnly)
    {
        if (!isReadOnly) return;
        if (payerFields != null)
            for (Field field : payerFields)
                field.setReadOnly(true);
        if (paymentFields != null)
            for (Field field : paymentFields)
                field.setReadOnly(true);
    }

    public boolean isHouseAndUtilityVisible()
    {
        return houseAndUtilityVisible;
    }

    public List<Field> getPayerFields()
    {
        return payerFields;
    }

    public List<Field> getPaymentFields()
    {
        return paymentFields;
    }

    public String getPurposePrefix()
    {
        return purposePrefix;
    }

    /**
     * Reads in the order writeToParcel writes: payer fields, payment fields, prefix, then flag.
     */
    protected BudgetForm(Parcel in)
    {
        payerFields = in.createTypedArrayList(Field.CREATOR);
        paymentFields = in.createTypedArrayList(Field.CREATOR);
        purposePrefix = in.readString();
        // The flag travels as a byte, 1 for true and 0 for false, matching writeToParcel.
        houseAndUtilityVisible = in.readByte() == 1;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeTypedList(payerFields);
        dest.writeTypedList(paymentFields);
        dest.writeString(purposePrefix);
        dest.writeByte((byte) (houseAndUtilityVisible ? 1 : 0));
    }

    public static final Creator<BudgetForm> CREATOR = new Creator<BudgetForm>()
    {
        @Override
        public BudgetForm createFromParcel(Parcel in)
        {
            return new BudgetForm(in);
        }

        @Override
        public BudgetForm[] newArray(int size)
        {
            return new BudgetForm[size];
        }
    };
}
