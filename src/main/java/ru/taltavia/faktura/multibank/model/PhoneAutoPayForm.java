package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.util.StringUtils;

/**
 * Форма создания/редактирования автоплатежа за мобильную связь
 */
public class PhoneAutoPayForm implements Parcelable {

    private String from;
    private Field amount;
    private Field thresholdAmount;
    private Field monthlyLimitAmount;

    public static PhoneAutoPayForm parse(JSONObject json) {
        if (json == null) return null;
        PhoneAutoPayForm form = new PhoneAutoPayForm();
        form.from = JsonParser.getNullableString(json, "from", null);
        form.amount = Field.parse(json.optJSONObject("amount"));
        form.thresholdAmount = Field.parse(json.optJSONObject("thresholdAmount"));
        form.monthlyLimitAmount = Field.parse(json.optJSONObject("monthlyLimitAmount"));
        return form;
    }

    private PhoneAutoPayForm() {
    }

    /**
     * Счёт списания по умолчанию
     */
    public String getFrom() {
        return from;
    }

    /**
     * Сумма пополнения
     */
    public Field getAmount() {
        return amount;
    }

    /**
     * Порог баланса, при котором выполняется пополнение
     */
    public Field getThresholdAmount() {
        return thresholdAmount;
    }

    /**
     * Лимит пополнений в месяц
     */
    public Field getMonthlyLimitAmount() {
        return monthlyLimitAmount;
    }

    private PhoneAutoPayForm(Parcel in) {
        from = in.readString();
        amount = in.readParcelable(Field.class.getClassLoader());
        thresholdAmount = in.readParcelable(Field.class.getClassLoader());
        monthlyLimitAmount = in.readParcelable(Field.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeParcelable(amount, flags);
        dest.writeParcelable(thresholdAmount, flags);
        dest.writeParcelable(monthlyLimitAmount, flags);
    }

    public static final Creator<PhoneAutoPayForm> CREATOR = new Creator<PhoneAutoPayForm>() {
        @Override
        public PhoneAutoPayForm createFromParcel(Parcel in) {
            return new PhoneAutoPayForm(in);
        }

        @Override
        public PhoneAutoPayForm[] newArray(int size) {
            return new PhoneAutoPayForm[size];
        }
    };

    /**
     * Поле суммы: значение по умолчанию, допустимый диапазон или список допустимых сумм
     */
    public static class Field implements Parcelable {

        private String amount;
        private Double minAmount;
        private Double maxAmount;
        private ArrayList<SelectItem> amountList;

        static Field parse(JSONObject json) {
            if (json == null) return null;
            Field field = new Field();
            field.amount = JsonParser.getNullableString(json, "amount", null);
            field.minAmount = JsonParser.getNullableDouble(json, "minAmount");
            field.maxAmount = JsonParser.getNullableDouble(json, "maxAmount");
            field.amountList = SelectItem.parseFreeDocValues(json, "amountList", null, false);
            return field;
        }

        private Field() {
        }

        public String getAmount() {
            return amount;
        }

        public ArrayList<SelectItem> getAmountList() {
            return amountList;
        }

        public List<Validator> createAmountValidators() {
            List<Validator> validators = new ArrayList<>(3);
            validators.add(Validator.SUM_VALIDATOR);
            if (minAmount != null) {
                validators.add(Validator.minValue(minAmount));
            }
            if (maxAmount != null) {
                validators.add(Validator.maxValue(maxAmount));
            }
            return validators;
        }

        public String createAmountHint(int textRes, Context context) {
            String range = StringUtils.generateFromTo(context, minAmount, maxAmount);
            return range == null ? context.getString(textRes) : context.getString(textRes) + " " + range;
        }

        private Field(Parcel in) {
            amount = in.readString();
            minAmount = (Double) in.readValue(null);
            maxAmount = (Double) in.readValue(null);
            amountList = in.createTypedArrayList(SelectItem.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(amount);
            dest.writeValue(minAmount);
            dest.writeValue(maxAmount);
            dest.writeTypedList(amountList);
        }

        public static final Creator<Field> CREATOR = new Creator<Field>() {
            @Override
            public Field createFromParcel(Parcel in) {
                return new Field(in);
            }

            @Override
            public Field[] newArray(int size) {
                return new Field[size];
            }
        };
    }
}
