/*
 * Models a credit application received from the API, together with the decision terms and
 * insurance details, and lets it move between Android components as a Parcelable. Instances come
 * from three places: parse on a JSON object, a CreditApplicationVariantTO plus a list position, or
 * the full constructor. The nested DecisionInfo, InsuranceInfo, SchedulePayment and MaxPayment
 * classes each have their own parse and parcel methods, and the outer ones call them in turn. The
 * state, currency and amount fields belong to the CreditApplicationOnMain superclass and are
 * filled here directly. Every writeToParcel must write its fields in the same order as the
 * matching Parcel constructor reads them.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.creditvariants.CreditApplicationVariantTO;

/**
 * Класс заявки на кредит. Расширяет заявку, отображаемую на стартовом экране
 */
public class CreditApplication extends CreditApplicationOnMain implements Parcelable {

    private String id;
    private String date;
    private String productName;
    private String requestedPeriod;
    /**
     * Action codes from the API, upper-cased by parse; null rather than an empty list when the
     * JSON array is missing or empty.
     */
    private List<String> actions;

    private boolean card;
    private boolean docsAvailable;
    private String docsAvailableTextHint;
    private String attachmentName;

    /**
     * Null when the JSON has no decisionInfo object; getAnyAmount and getAnyCurrency then fall
     * back to the requested amount and currency.
     */
    private DecisionInfo decisionInfo;
    private InsuranceInfo insuranceInfo;

    /**
     * Позиция в списке
     */
    private int position;

    /**
     * Комментарий к продукту
     */
    private String comment;

    /**
     * The actions list holds strings, not these constants; parse upper-cases each string so that a
     * value such as "sign_doc" becomes "SIGN_DOC", the same spelling as a constant here.
     */
    public enum Action {
        CANCEL,
        GET_CREDIT,
        SIGN_DOC,
        CONTINUE,
    }

    /**
     * card and docsAvailable arrive as boxed Boolean but go into primitive fields, so passing null
     * for either throws NullPointerException on unboxing. comment is not a parameter and stays
     * null.
     */
    public CreditApplication(String id, CreditState state, Currency currency, Double amount, int position,
                             String productName, String requestedPeriod, DecisionInfo decisionInfo,
                             InsuranceInfo insuranceInfo, Boolean docsAvailable,
                             String docsAvailableTextHint, List<String> actions, Boolean card, String attachmentName, String date) {
        this.id = id;
        this.state = state;
        this.currency = currency;
        this.amount = amount;
        this.position = position;
        this.productName = productName;
        this.requestedPeriod = requestedPeriod;
        this.decisionInfo = decisionInfo;
        this.insuranceInfo = insuranceInfo;
        this.docsAvailable = docsAvailable;
        this.docsAvailableTextHint = docsAvailableTextHint;
        this.actions = actions;
        this.card = card;
        this.attachmentName = attachmentName;
        this.date = date;
    }

    /**
     * Конструктор для преобразования из base объекта
     */
    public CreditApplication(CreditApplicationVariantTO base, int position) {
        // Copies every field from the variant object, including comment, which the full
        // constructor leaves null; position comes from the caller rather than from base.
        this.id = base.getId();
        this.state = base.getState();
        this.currency = base.getCurrency();
        this.amount = base.getAmount();
        this.position = position;
        this.productName = base.getProductName();
        this.requestedPeriod = base.getRequestedPeriod();
        this.decisionInfo = base.getDecisionInfo();
        this.insuranceInfo = base.getInsuranceInfo();
        this.docsAvailable = base.getDocsAvailable();
        this.docsAvailableTextHint = base.getDocsAvailableTextHint();
        this.actions = base.getActions();
        this.card = base.getCard();
        this.attachmentName = base.getAttachmentName();
        this.date = base.getDate();
        this.comment = base.getComment();
    }

    /**
     * @param json объект получаемый с API
     * @return модель, либо null, если json равен null
     */
    public static CreditApplication parse(JSONObject json) {
        // A missing object yields null instead of an empty model, so callers must null-check the
        // result.
        if (json == null) {
            return null;
        }

        // The private no-arg constructor leaves position at 0 and comment at null; parse reads
        // neither from JSON.
        CreditApplication model = new CreditApplication();
        model.id = JsonParser.getNullableString(json, "id");
        model.date = JsonParser.getNullableString(json, "date");
        model.productName = JsonParser.getNullableString(json, "productName");

        // These fill the state, amount and currency fields inherited from CreditApplicationOnMain.
        model.state = CreditState.parse(json.optJSONObject("state"));
        model.amount = JsonParser.getNullableDouble(json, "amount");
        model.currency = Currency.parseAllowNull(json.optJSONObject("currency"));
        model.requestedPeriod = JsonParser.getNullableString(json, "requestedPeriod");

        // Each action string is upper-cased before it is stored; for example ["cancel","sign_doc"]
        // becomes ["CANCEL","SIGN_DOC"]. When the array is absent or has length 0 the size check
        // skips the allocation, so actions stays null.
        JSONArray jsonActions = json.optJSONArray("actions");
        int size = jsonActions == null ? 0 : jsonActions.length();
        if (size > 0) {
            model.actions = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                model.actions.add(jsonActions.optString(i).toUpperCase());
            }
        }

        // optBoolean returns false when the key is missing, so absent flags read as false.
        model.card = json.optBoolean("card");
        model.docsAvailable = json.optBoolean("docsAvailable");
        model.docsAvailableTextHint = JsonParser.getNullableString(json, "docsAvailableTextHint");
        model.attachmentName = JsonParser.getNullableString(json, "attachmentName");

        // Nested objects go through their own parse, which returns null for a missing object, so
        // both fields may be null.
        model.decisionInfo = DecisionInfo.parse(json.optJSONObject("decisionInfo"));
        model.insuranceInfo = InsuranceInfo.parse(json.optJSONObject("insuranceInfo"));

        return model;
    }

    private CreditApplication() {
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getProductName() {
        return productName;
    }

    @Override
    public Double getAnyAmount() {
        // Prefers the decision amount over the requested one. Example: a request for 500000 with a
        // decision amount of 400000 returns 400000; with no decisionInfo, or a decision whose
        // amount is null, it returns 500000.
        return decisionInfo != null && decisionInfo.getAmount() != null ? decisionInfo.getAmount() : amount;
    }

    @Override
    public Currency getAnyCurrency() {
        // The choice is keyed on the decision amount, not the decision currency, so the currency
        // comes from the same source as getAnyAmount. If the decision has an amount but no
        // currency, this returns null even when a requested currency exists.
        return decisionInfo != null && decisionInfo.getAmount() != null ? decisionInfo.getCurrency() : currency;
    }

    public Double getAmount() {
        return amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getRequestedPeriod() {
        return requestedPeriod;
    }

    public List<String> getActions() {
        return actions;
    }

    public DecisionInfo getDecisionInfo() {
        return decisionInfo;
    }

    public InsuranceInfo getInsuranceInfo() {
        return insuranceInfo;
    }

    public boolean isCard() {
        return card;
    }

    public boolean isDocsAvailable() {
        return docsAvailable;
    }

    public String getDocsAvailableTextHint() {
        return docsAvailableTextHint;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public int getPosition() {
        return position;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, after super(in) has
     * consumed the superclass part; changing the order on one side alone shifts every later read
     * onto the wrong data.
     */
    protected CreditApplication(Parcel in) {
        super(in);
        id = in.readString();
        date = in.readString();
        productName = in.readString();
        requestedPeriod = in.readString();
        // createStringArrayList returns null when a null list was written, so a null actions list
        // comes back as null.
        actions = in.createStringArrayList();
        // Each boolean travels as one byte: 1 for true, 0 for false.
        card = in.readByte() == 1;
        docsAvailable = in.readByte() == 1;
        docsAvailableTextHint = in.readString();
        attachmentName = in.readString();
        // Nested objects are read with their own class loader; a null written by writeParcelable
        // comes back as null.
        decisionInfo = in.readParcelable(DecisionInfo.class.getClassLoader());
        insuranceInfo = in.readParcelable(InsuranceInfo.class.getClassLoader());
        // position and comment survive parcelling even though parse never sets them.
        position = in.readInt();
        comment = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes first because the Parcel constructor calls super(in) before it
        // reads anything else.
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(date);
        dest.writeString(productName);
        dest.writeString(requestedPeriod);
        dest.writeStringList(actions);
        dest.writeByte((byte) (card ? 1 : 0));
        dest.writeByte((byte) (docsAvailable ? 1 : 0));
        dest.writeString(docsAvailableTextHint);
        dest.writeString(attachmentName);
        // writeParcelable also takes null here, which readParcelable on the other side turns back
        // into null.
        dest.writeParcelable(decisionInfo, flags);
        dest.writeParcelable(insuranceInfo, flags);
        dest.writeInt(position);
        dest.writeString(comment);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static field to rebuild instances from a Parcel; it delegates to the
     * protected Parcel constructor.
     */
    public static final Creator<CreditApplication> CREATOR = new Creator<CreditApplication>() {
        @Override
        public CreditApplication createFromParcel(Parcel in) {
            return new CreditApplication(in);
        }

        @Override
        public CreditApplication[] newArray(int size) {
            return new CreditApplication[size];
        }
    };

    /**
     * Terms of the decision on the application: amount with its currency, period, interest rates
     * and a terms link, each of which may be null when missing from the JSON.
     */
    public static class DecisionInfo implements Parcelable {
        /**
         * Сумма
         */
        private Double amount;

        /**
         * Валюта суммы
         */
        private Currency currency;

        /**
         * Период
         */
        private String period;

        /**
         * Процентные ставки
         * Pair.note - текст, Pair.value - значение
         */
        private List<Pair> interestRates;

        /**
         * Terms link, parsed with the keys "titleLink" and "link" rather than the "note" and
         * "value" used for interest rates.
         */
        private Pair termsLink;

        /**
         * @param json объект получаемый с API
         * @return модель, либо null, если json равен null
         */
        public static DecisionInfo parse(JSONObject json) {
            if (json == null) {
                return null;
            }

            DecisionInfo model = new DecisionInfo();
            model.amount = JsonParser.getNullableDouble(json, "amount");
            model.currency = Currency.parseAllowNull(json.optJSONObject("currency"));

            model.period = JsonParser.getNullableString(json, "period");

            // Entries for which Pair.parse returns null are dropped, so the list can be shorter
            // than the JSON array, or empty but non-null if every entry is dropped. An absent or
            // empty array leaves the field null.
            JSONArray jsonRates = json.optJSONArray("interestRates");
            int size = jsonRates == null ? 0 : jsonRates.length();
            if (size > 0) {
                model.interestRates = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    Pair pair = Pair.parse(jsonRates.optJSONObject(i), "note", "value");
                    if (pair != null) {
                        model.interestRates.add(pair);
                    }
                }
            }

            model.termsLink = Pair.parse(json.optJSONObject("termsLink"), "titleLink", "link");

            return model;
        }

        private DecisionInfo() {
        }

        public Double getAmount() {
            return amount;
        }

        public Currency getCurrency() {
            return currency;
        }

        public String getPeriod() {
            return period;
        }

        public List<Pair> getInterestRates() {
            return interestRates;
        }

        public Pair getTermsLink() {
            return termsLink;
        }

        protected DecisionInfo(Parcel in) {
            // A leading presence byte encodes the nullable Double: 0 means null and no double
            // follows, 1 means a double follows. writeToParcel writes the same marker.
            if (in.readByte() == 0) {
                amount = null;
            } else {
                amount = in.readDouble();
            }
            currency = in.readParcelable(Currency.class.getClassLoader());
            period = in.readString();
            // createTypedArrayList rebuilds each element through Pair.CREATOR and returns null for
            // a list that was written as null.
            interestRates = in.createTypedArrayList(Pair.CREATOR);
            termsLink = in.readParcelable(Pair.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writing the flag before the value lets the reader tell null apart from 0.0.
            if (amount == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeDouble(amount);
            }
            dest.writeParcelable(currency, flags);
            dest.writeString(period);
            // writeTypedList writes a marker for a null list, so a null interestRates stays null
            // after unparcelling.
            dest.writeTypedList(interestRates);
            dest.writeParcelable(termsLink, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Used when the outer class calls readParcelable to rebuild a DecisionInfo from the
         * parcel.
         */
        public static final Creator<DecisionInfo> CREATOR = new Creator<DecisionInfo>() {
            @Override
            public DecisionInfo createFromParcel(Parcel in) {
                return new DecisionInfo(in);
            }

            @Override
            public DecisionInfo[] newArray(int size) {
                return new DecisionInfo[size];
            }
        };
    }

    /**
     * Insurance attached to the application: name, amount, period, payment frequency, payment
     * schedule, percent limit, maximum payment and agreement text.
     */
    public static class InsuranceInfo implements Parcelable {
        /**
         * Наименование страхования
         */
        private String name;

        /**
         * Сумма
         */
        private Double amount;

        /**
         * Период
         */
        private String period;

        /**
         * Периодичность платежей
         */
        private String periodPayment;

        /**
         * Список платежей по страхованию
         */
        private ArrayList<SchedulePayment> schedulePayments;

        /**
         * Лимит по страхованию в виде процента
         * textHint - текст, value - процент
         */
        private Pair limitPercent;

        private MaxPayment maxPayment;

        /**
         * Текст соглашения по страхованию
         */
        private String agreementText;

        /**
         * @param json объект получаемый с API
         * @return модель, либо null, если json равен null
         */
        public static InsuranceInfo parse(JSONObject json) {
            if (json == null) {
                return null;
            }

            InsuranceInfo model = new InsuranceInfo();
            model.name = JsonParser.getNullableString(json, "name");

            model.amount = JsonParser.getNullableDouble(json, "amount");

            model.period = JsonParser.getNullableString(json, "period");
            model.periodPayment = JsonParser.getNullableString(json, "periodPayment");

            // Uses the same filtering as interest rates: optJSONObject returns null for entries
            // that are not objects, SchedulePayment.parse then returns null, and those entries are
            // skipped.
            JSONArray jsonPayments = json.optJSONArray("schedulePayments");
            int size = jsonPayments == null ? 0 : jsonPayments.length();
            if (size > 0) {
                model.schedulePayments = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    SchedulePayment schedulePayment = SchedulePayment.parse(jsonPayments.optJSONObject(i));

                    if (schedulePayment != null) {
                        model.schedulePayments.add(schedulePayment);
                    }
                }
            }

            // limitPercent is read with the keys "textHint" and "value", the same key names that
            // MaxPayment reads directly.
            model.limitPercent = Pair.parse(json.optJSONObject("limitPercent"), "textHint", "value");

            model.maxPayment = MaxPayment.parse(json.optJSONObject("maxPayment"));

            model.agreementText = JsonParser.getNullableString(json, "agreementText");

            return model;
        }

        private InsuranceInfo() {
        }

        public String getName() {
            return name;
        }

        public Double getAmount() {
            return amount;
        }

        public String getPeriod() {
            return period;
        }

        public String getPeriodPayment() {
            return periodPayment;
        }

        public ArrayList<SchedulePayment> getSchedulePayments() {
            return schedulePayments;
        }

        public Pair getLimitPercent() {
            return limitPercent;
        }

        public MaxPayment getMaxPayment() {
            return maxPayment;
        }

        public String getAgreementText() {
            return agreementText;
        }

        /**
         * Field order must mirror writeToParcel: name, amount flag and value, period,
         * periodPayment, schedule, limitPercent, maxPayment, agreementText.
         */
        protected InsuranceInfo(Parcel in) {
            name = in.readString();
            if (in.readByte() == 0) {
                amount = null;
            } else {
                amount = in.readDouble();
            }
            period = in.readString();
            periodPayment = in.readString();
            // A schedule written as null comes back as null, not as an empty list.
            schedulePayments = in.createTypedArrayList(SchedulePayment.CREATOR);
            limitPercent = in.readParcelable(Pair.class.getClassLoader());
            maxPayment = in.readParcelable(MaxPayment.class.getClassLoader());
            agreementText = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            if (amount == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeDouble(amount);
            }
            dest.writeString(period);
            dest.writeString(periodPayment);
            dest.writeTypedList(schedulePayments);
            dest.writeParcelable(limitPercent, flags);
            dest.writeParcelable(maxPayment, flags);
            dest.writeString(agreementText);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<InsuranceInfo> CREATOR = new Creator<InsuranceInfo>() {
            @Override
            public InsuranceInfo createFromParcel(Parcel in) {
                return new InsuranceInfo(in);
            }

            @Override
            public InsuranceInfo[] newArray(int size) {
                return new InsuranceInfo[size];
            }
        };
    }

    /**
     * One entry of the insurance payment schedule: a date string and an amount, both nullable.
     */
    public static class SchedulePayment implements Parcelable {
        /**
         * Дата платежа
         */
        private String date;

        /**
         * Сумма платежа
         */
        private Double amount;

        /**
         * @param json объект получаемый с API
         * @return модель, либо null, если json равен null
         */
        public static SchedulePayment parse(JSONObject json) {
            if (json == null) {
                return null;
            }

            SchedulePayment model = new SchedulePayment();
            // The date stays the raw string from the JSON; nothing here converts it to a date
            // type.
            model.date = JsonParser.getNullableString(json, "date");
            model.amount = JsonParser.getNullableDouble(json, "amount");

            return model;
        }

        private SchedulePayment() {
        }

        public String getDate() {
            return date;
        }

        public Double getAmount() {
            return amount;
        }

        protected SchedulePayment(Parcel in) {
            date = in.readString();
            // Same presence byte as in writeToParcel: 0 means no amount was written.
            if (in.readByte() == 0) {
                amount = null;
            } else {
                amount = in.readDouble();
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(date);
            if (amount == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeDouble(amount);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<SchedulePayment> CREATOR = new Creator<SchedulePayment>() {
            @Override
            public SchedulePayment createFromParcel(Parcel in) {
                return new SchedulePayment(in);
            }

            @Override
            public SchedulePayment[] newArray(int size) {
                return new SchedulePayment[size];
            }
        };
    }

    /**
     * Maximum payment with its caption; the number is stored in value but exposed through
     * getAmount.
     */
    public static class MaxPayment implements Parcelable {
        /**
         * Текст
         */
        private String textHint;

        /**
         * Значение
         */
        private Double value;

        /**
         * @param json объект получаемый с API
         * @return модель, либо null, если json равен null
         */
        public static MaxPayment parse(JSONObject json) {
            if (json == null) {
                return null;
            }

            MaxPayment model = new MaxPayment();
            model.textHint = JsonParser.getNullableString(json, "textHint");
            model.value = JsonParser.getNullableDouble(json, "value");

            return model;
        }

        private MaxPayment() {
        }

        public String getTextHint() {
            return textHint;
        }

        /**
         * Returns the value field; the getter name differs from the field name.
         */
        public Double getAmount() {
            return value;
        }

        /**
         * Reads textHint and then the flagged value, the order writeToParcel uses.
         */
        protected MaxPayment(Parcel in) {
            textHint = in.readString();
            if (in.readByte() == 0) {
                value = null;
            } else {
                value = in.readDouble();
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(textHint);
            if (value == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeDouble(value);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Lets InsuranceInfo rebuild its maxPayment field through readParcelable.
         */
        public static final Creator<MaxPayment> CREATOR = new Creator<MaxPayment>() {
            @Override
            public MaxPayment createFromParcel(Parcel in) {
                return new MaxPayment(in);
            }

            @Override
            public MaxPayment[] newArray(int size) {
                return new MaxPayment[size];
            }
        };
    }
}
