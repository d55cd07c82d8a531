/*
 * Early loan repayment settings from the server: partial and full repayment options, a mode of
 * AMOUNT, TERM or ANY, and an info block. Each EarlyRepayment keeps amount and date bounds with
 * proposed current values. It clamps those values into range to get form defaults and turns the
 * bounds into Validator lists for the input fields. Every class here is Parcelable, and each
 * parcel constructor reads its fields in the order writeToParcel writes them.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.util.TimeUtils;

public class EarlyRepaymentParams implements Parcelable {

    public static EarlyRepaymentParams parse(JSONObject json) {
        if (json == null) {
            return null;
        }

        EarlyRepaymentParams params = new EarlyRepaymentParams();

        // EarlyRepayment.parse never returns null, so both repayment objects exist even when their
        // keys are absent; in that case every field is null or false.
        params.partialRepayment = EarlyRepayment.parse(json.optJSONObject("partialRepayment"));
        params.fullRepayment = EarlyRepayment.parse(json.optJSONObject("fullRepayment"));
        params.mode = Mode.getMode(JsonParser.getNullableString(json, "mode"));
        params.infoBlock = InfoBlock.parse(json.optJSONObject("infoBlock"));

        return params;
    }

    public static class EarlyRepayment implements Parcelable {

        /**
         * With null JSON the result has every field null or false, including forbiddenDates. With
         * any JSON object, forbiddenDates is a list, which is empty when the array is missing.
         */
        public static EarlyRepayment parse(JSONObject json) {
            EarlyRepayment repayment = new EarlyRepayment();

            if (json != null) {
                repayment.minAmount = JsonParser.getNullableDouble(json, "minAmount");
                repayment.maxAmount = JsonParser.getNullableDouble(json, "maxAmount");
                repayment.currentAmount = JsonParser.getNullableDouble(json, "currentAmount");
                repayment.nextPaymentDate = JsonParser.getNullableString(json, "nextPaymentDate");
                repayment.minPaymentDate = JsonParser.getNullableString(json, "minPaymentDate");
                repayment.maxPaymentDate = JsonParser.getNullableString(json, "maxPaymentDate");
                repayment.comment = JsonParser.getNullableString(json, "comment");
                repayment.dateCanBeChanged = json.optBoolean("dateCanBeChanged");
                repayment.hidePaymentDate = json.optBoolean("hidePaymentDate");


                JSONArray array = json.optJSONArray("forbiddenDates");

                int cnt = array == null ? 0 : array.length();

                // Created even when the array is absent, so getDateValidators can iterate over it
                // without a null check for parsed objects.
                repayment.forbiddenDates = new ArrayList<>();

                for (int i = 0; i < cnt; i++) {
                    // Each array element is added as its optString value, in array order.
                    if (array.optString(i) != null) {
                        repayment.forbiddenDates.add(array.optString(i));
                    }
                }
            }

            return repayment;
        }

        /**
         * Boxed Doubles, so an absent bound or amount stays null and is not mistaken for zero.
         */
        private Double minAmount, maxAmount, currentAmount;

        private String nextPaymentDate, minPaymentDate, maxPaymentDate;
        private String comment;
        private boolean dateCanBeChanged, hidePaymentDate;

        private ArrayList<String> forbiddenDates;

        private EarlyRepayment() {
        }

        public String getMinPaymentDate() {
            return minPaymentDate;
        }

        public String getMaxPaymentDate() {
            return maxPaymentDate;
        }

        protected EarlyRepayment(Parcel in) {
            // readValue pairs with writeValue in writeToParcel, so null amounts survive the
            // parcel.
            minAmount = (Double) in.readValue(Double.class.getClassLoader());
            maxAmount = (Double) in.readValue(Double.class.getClassLoader());
            currentAmount = (Double) in.readValue(Double.class.getClassLoader());
            nextPaymentDate = in.readString();
            minPaymentDate = in.readString();
            maxPaymentDate = in.readString();
            comment = in.readString();
            // The flags are read in the order they are written: dateCanBeChanged first, then
            // hidePaymentDate.
            dateCanBeChanged = in.readByte() == 1;
            hidePaymentDate = in.readByte() == 1;
            forbiddenDates = in.createStringArrayList();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(minAmount);
            dest.writeValue(maxAmount);
            dest.writeValue(currentAmount);
            dest.writeString(nextPaymentDate);
            dest.writeString(minPaymentDate);
            dest.writeString(maxPaymentDate);
            dest.writeString(comment);
            dest.writeByte((byte) (dateCanBeChanged ? 1 : 0));
            dest.writeByte((byte) (hidePaymentDate ? 1 : 0));
            dest.writeStringList(forbiddenDates);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Контроль суммы, минимальное и максимальное значения:
         * <p>
         * Сумма в переданных пределах: подставляется в качестве значения по умолчанию
         * <p>
         * Сумма меньше минимально допустимой: в качестве значения по умолчанию установить минимально допустимое (сообщения нет).
         * <p>
         * Сумма больше максимально допустимой: в качестве значения по умолчанию установить максимально допустимое (сообщения нет)
         */
        public Double chooseCurrentAmount() {

            if (currentAmount == null) {
                return null;

            }
            if (minAmount != null && currentAmount.compareTo(minAmount) < 0) {
                return minAmount;
            }
            if (maxAmount != null && currentAmount.compareTo(maxAmount) > 0) {
                return maxAmount;
            }
            return currentAmount;
        }

        public Double getCurrentAmount() {
            return currentAmount;
        }

        public Double getMinAmount() {
            return minAmount;
        }

        /**
         * Контроль даты, минимальное и максимальное значения:
         * <p>
         * Дата в переданных пределах: подставляется в качестве значения по умолчанию
         * <p>
         * Дата меньше минимально допустимой: в качестве значения по умолчанию установить минимально допустимую (сообщения нет).
         * <p>
         * Дата больше максимально допустимой: в качестве значения по умолчанию установить максимально допустимую (сообщения нет)
         */
        public String chooseCurrentDate() {

            if (nextPaymentDate == null) {
                return null;

            }
            if (minPaymentDate != null && TimeUtils.compare(nextPaymentDate, minPaymentDate) < 0) {
                return minPaymentDate;
            }
            if (maxPaymentDate != null && TimeUtils.compare(nextPaymentDate, maxPaymentDate) > 0) {
                return maxPaymentDate;
            }
            return nextPaymentDate;
        }

        public String getCurrentDate() {
            return nextPaymentDate;
        }

        public String getComment() {
            return comment;
        }

        public boolean isDateCanBeChanged() {
            return dateCanBeChanged;
        }

        public boolean isHidePaymentDate() {
            return hidePaymentDate;
        }

        /**
         * Returns null when neither date bound is set, and then forbidden dates are not turned
         * into validators either. Otherwise it adds the min and max validators that apply,
         * followed by one forbiddenValues validator per forbidden date; the list grows past its
         * initial capacity of 2 as needed.
         */
        public List<Validator> getDateValidators(){
            if(minPaymentDate == null && maxPaymentDate == null){
                return null;
            }
            List<Validator> validatorList = new ArrayList<>(2);
            if(minPaymentDate != null) {
                validatorList.add(Validator.minValue(minPaymentDate));
            }
            if(maxPaymentDate != null) {
                validatorList.add(Validator.maxValue(maxPaymentDate));
            }
            if (forbiddenDates != null && forbiddenDates.size() != 0) {
                for (String s : forbiddenDates) {
                    validatorList.add(Validator.forbiddenValues(s));
                }
            }
            return validatorList;
        }

        /**
         * Same shape as getDateValidators but for amounts, with the bounds unboxed to double. For
         * example, only maxAmount 50000 gives a single maxValue validator.
         */
        public List<Validator> getAmountValidators(){
            if(minAmount == null && maxAmount == null){
                return null;
            }
            List<Validator> validatorList = new ArrayList<>(2);
            if(minAmount != null) {
                validatorList.add(Validator.minValue(minAmount.doubleValue()));
            }
            if(maxAmount != null) {
                validatorList.add(Validator.maxValue(maxAmount.doubleValue()));
            }
            return validatorList;
        }

        public static final Creator<EarlyRepayment> CREATOR = new Creator<EarlyRepayment>() {
            @Override
            public EarlyRepayment createFromParcel(Parcel in) {
                return new EarlyRepayment(in);
            }

            @Override
            public EarlyRepayment[] newArray(int size) {
                return new EarlyRepayment[size];
            }
        };
    }

    private EarlyRepayment partialRepayment, fullRepayment;

    private Mode mode;

    private InfoBlock infoBlock;

    private EarlyRepaymentParams() {
    }

    public EarlyRepayment getPartialRepayment() {
        return partialRepayment;
    }

    public EarlyRepayment getFullRepayment() {
        return fullRepayment;
    }

    public Mode getMode() {
        return mode;
    }

    public InfoBlock getInfoBlock() {
        return infoBlock;
    }

    protected EarlyRepaymentParams(Parcel in) {
        // The nested Parcelables are read with this class's class loader, in the same order
        // writeToParcel writes them.
        this.partialRepayment = in.readParcelable(this.getClass().getClassLoader());
        this.fullRepayment = in.readParcelable(this.getClass().getClassLoader());
        // The mode travels as its name string; null is written as null, which getMode turns back
        // into null.
        this.mode = Mode.getMode(in.readString());
        this.infoBlock = in.readParcelable(this.getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.partialRepayment, flags);
        dest.writeParcelable(this.fullRepayment, flags);
        dest.writeString(this.mode == null ? null : this.mode.name());
        dest.writeParcelable(this.infoBlock, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EarlyRepaymentParams> CREATOR = new Creator<EarlyRepaymentParams>() {
        @Override
        public EarlyRepaymentParams createFromParcel(Parcel in) {
            return new EarlyRepaymentParams(in);
        }

        @Override
        public EarlyRepaymentParams[] newArray(int size) {
            return new EarlyRepaymentParams[size];
        }
    };

    public static enum Mode {
        AMOUNT, TERM, ANY;

        /**
         * Exact, case-sensitive match on the constant name; null, empty or unknown text gives
         * null.
         */
        public static Mode getMode(String name) {
            if (TextUtils.isEmpty(name)) {
                return null;
            }

            for (Mode mode : values()) {
                if (name.equals(mode.name())) {
                    return mode;
                }
            }

            return null;
        }
    }
}
