/*
 * Holds what the user enters to open a deposit and passes it between components as a Parcelable.
 * The package-private constructor builds one Term per DepositOpenForm term and hands that same
 * Term object back to the form term through setServiceTerm. When a term's minimum and maximum
 * deposit amounts are equal, the constructor pre-fills that term's amount. Setters and merge then
 * fill in the period, capitalization, office and agreement, and the per-currency amounts and
 * accounts. Options are built in two steps: addOption appends an option, then addValueToOption
 * fills the last one, so the calls must come in that order.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class DepositOpenServiceForm implements Parcelable {
    private String period;
    private String capitalization;
    private List<Term> terms;
    private Long officeId;
    private String agreement;
    private List<Option> options;

    /**
     * terms stays null when the form has no terms. merge and getTerm both treat a null list as
     * having nothing to match.
     */
    DepositOpenServiceForm(DepositOpenForm form) {
        if (form.getTerms() != null) {
            terms = new ArrayList<>(form.getTerms().size());
            Term term;
            for (DepositOpenFormTerm formTerm : form.getTerms()) {
                term = new Term(formTerm.getCurrencyCode(), formTerm.getRate(), formTerm.getExchangeAmount());
                // The same Term instance is stored in terms and given to the form term, so later
                // changes made through setData or setStaticAmount reach both sides.
                formTerm.setServiceTerm(term);
                terms.add(term);
                // A fixed amount is pre-set to the minimum. For example, a minimum of 100000 and a
                // maximum of 100000 in the term's own currency set amount to 100000 before the
                // user enters anything.
                if (formTerm.hasStaticDepositAmount()) {
                    term.setStaticAmount(formTerm.getMinDepositAmount());
                }
            }
        }
    }

    /**
     * The four scalar fields are copied from form without checking them, so a null there
     * overwrites this form's value. Terms are matched by currency code, not by position. Only
     * terms already in this form are updated, and terms in form whose currency is not found here
     * are ignored. Options are not merged. A null form leaves this object unchanged, and the
     * method returns this either way.
     */
    public DepositOpenServiceForm merge(DepositOpenServiceForm form) {
        if (form == null) {
            return this;
        }
        period = form.period;
        capitalization = form.capitalization;
        agreement = form.agreement;
        officeId = form.officeId;
        if (form.terms != null && terms != null) {
            Term term;
            for (Term t : terms) {
                term = form.getTerm(t.getCurrencyCode());
                if (term != null) {
                    // setData overwrites all six values, so a matched term with a null amount also
                    // clears a fixed amount set by the constructor.
                    t.setData(
                            term.amount,
                            term.entryAmount,
                            term.accountForOpenCurrency,
                            term.accountForOpen,
                            term.accountForPercent,
                            term.accountForReturn);
                }
            }
        }
        return this;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setCapitalization(String capitalization) {
        this.capitalization = capitalization;
        // Only the DEPOSIT constant's name clears accountForPercent on every term. Any other
        // value, including null, leaves the accounts as they are.
        if (DepositProductsFilter.Capitalization.DEPOSIT.name().equals(capitalization)) {
            for (Term term : terms) {
                term.clearAccountForPercent();
            }
        }
    }

    public void setOfficeId(Long officeId) {
        this.officeId = officeId;
    }

    public void setAgreement(String agreement) {
        this.agreement = agreement;
    }

    public void clearOptions() {
        this.options = null;
    }

    /**
     * Options keep the order they were added in, and the same code can be added more than once.
     */
    public void addOption(String code, boolean active) {
        if (options == null) {
            options = new ArrayList<>();
        }
        options.add(new Option(code, active));
    }

    /**
     * Only the most recently added option gets the value. When no option exists, the value is
     * dropped without any error.
     */
    public void addValueToOption(String fieldValue) {
        if (options != null && !options.isEmpty()) {
            options.get(options.size() - 1).addFieldValue(fieldValue);
        }
    }

    public String getAgreement() {
        return agreement;
    }

    public String getCapitalization() {
        return capitalization;
    }

    public Long getOfficeId() {
        return officeId;
    }

    public String getPeriod() {
        return period;
    }

    /**
     * Returns the first term whose currency code equals the argument. It returns null for a null
     * or empty code, for an empty or null list, or when nothing matches.
     */
    private Term getTerm(String currencyCode) {
        if (terms == null || terms.isEmpty() || TextUtils.isEmpty(currencyCode)) {
            return null;
        }
        for (Term term : terms) {
            if (currencyCode.equals(term.getCurrencyCode())) {
                return term;
            }
        }
        return null;
    }

    // region [PARCELABLE]
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. officeId goes through
     * readValue so that a null survives the round trip.
     */
    private DepositOpenServiceForm(Parcel in) {
        period = in.readString();
        capitalization = in.readString();
        officeId = (Long) in.readValue(Long.class.getClassLoader());
        agreement = in.readString();
        // A list written as null by writeTypedList is read back as null, not as an empty list.
        terms = in.createTypedArrayList(Term.CREATOR);
        options = in.createTypedArrayList(Option.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(period);
        dest.writeString(capitalization);
        dest.writeValue(officeId);
        dest.writeString(agreement);
        dest.writeTypedList(terms);
        dest.writeTypedList(options);
    }

    public static final Creator<DepositOpenServiceForm> CREATOR = new Creator<DepositOpenServiceForm>() {
        @Override
        public DepositOpenServiceForm createFromParcel(Parcel in) {
            return new DepositOpenServiceForm(in);
        }

        @Override
        public DepositOpenServiceForm[] newArray(int size) {
            return new DepositOpenServiceForm[size];
        }
    };
    // endregion

    public static class Term implements Parcelable {
        /**
         * currency holds the code that merge and getTerm use to match terms between forms.
         */
        private String currency;
        private Double amount;
        private Double entryAmount;
        private String accountForOpen;
        /**
         * transient only keeps this field out of serializers that honour the keyword.
         * writeToParcel still writes it, so it survives parceling.
         */
        private transient Currency accountForOpenCurrency;
        private String accountForPercent;
        private String accountForReturn;

        /**
         * rate and exchangeAmount are set only by the constructors. setData leaves them untouched.
         */
        private Double rate;
        private Double exchangeAmount;

        Term(String currency, Double rate, Double exchangeAmount) {
            this.currency = currency;
            this.rate = rate;
            this.exchangeAmount = exchangeAmount;
        }

        /**
         * Used only for fixed-amount terms. A later setData call replaces the value.
         */
        void setStaticAmount(Double amount) {
            this.amount = amount;
        }

        void clearAccountForPercent() {
            this.accountForPercent = null;
        }

        public String getCurrencyCode() {
            return this.currency;
        }

        public void setData(Double amount, Double entryAmount,
                            Currency accountForOpenCurrency, String accountForOpen,
                            String accountForPercent, String accountForReturn) {
            this.amount = amount;
            this.entryAmount = entryAmount;
            this.accountForOpen = accountForOpen;
            this.accountForOpenCurrency = accountForOpenCurrency;
            this.accountForPercent = accountForPercent;
            this.accountForReturn = accountForReturn;
        }

        public Double getEntryAmount() {
            return entryAmount;
        }

        public Double getAmount() {
            return amount;
        }

        public String getAccountForReturn() {
            return accountForReturn;
        }

        public String getAccountForPercent() {
            return accountForPercent;
        }

        public Currency getAccountForOpenCurrency() {
            return accountForOpenCurrency;
        }

        public String getAccountForOpen() {
            return accountForOpen;
        }

        // region [PARCELABLE]
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The read order mirrors writeToParcel field by field. The boxed Doubles use readValue so
         * that nulls are kept.
         */
        private Term(Parcel in) {
            this.currency = in.readString();
            this.amount = (Double) in.readValue(null);
            this.entryAmount = (Double) in.readValue(null);
            this.accountForOpen = in.readString();
            this.accountForOpenCurrency = in.readParcelable(Currency.class.getClassLoader());
            this.accountForPercent = in.readString();
            this.accountForReturn = in.readString();
            this.rate = (Double) in.readValue(null);
            this.exchangeAmount = (Double) in.readValue(null);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(currency);
            dest.writeValue(amount);
            dest.writeValue(entryAmount);
            dest.writeString(accountForOpen);
            dest.writeParcelable(accountForOpenCurrency, flags);
            dest.writeString(accountForPercent);
            dest.writeString(accountForReturn);
            dest.writeValue(rate);
            dest.writeValue(exchangeAmount);
        }

        public static final Creator<Term> CREATOR = new Creator<Term>() {
            @Override
            public Term createFromParcel(Parcel in) {
                return new Term(in);
            }

            @Override
            public Term[] newArray(int size) {
                return new Term[size];
            }
        };
        // endregion
    }

    /**
     * One chosen option: its code, whether it is active, and at most one field value.
     * addFieldValue replaces any earlier value instead of appending to it.
     */
    public static class Option implements Parcelable {
        private String code;
        private boolean active;
        private String fieldValue;

        Option(String code, boolean active) {
            this.code = code;
            this.active = active;
        }

        public void addFieldValue(String fieldValue) {
            this.fieldValue = fieldValue;
        }

        // region [PARCELABLE]
        @Override
        public int describeContents() {
            return 0;
        }

        private Option(Parcel in) {
            code = in.readString();
            // active is stored as byte 1 or 0, matching writeToParcel.
            active = in.readByte() == 1;
            fieldValue = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeByte((byte) (active ? 1 : 0));
            dest.writeString(fieldValue);
        }

        public static final Creator<Option> CREATOR = new Creator<Option>() {
            @Override
            public Option createFromParcel(Parcel in) {
                return new Option(in);
            }

            @Override
            public Option[] newArray(int size) {
                return new Option[size];
            }
        };
        // endregion
    }
}
