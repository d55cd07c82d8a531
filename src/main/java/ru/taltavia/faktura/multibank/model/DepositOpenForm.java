/*
 * Builds a deposit-opening form model from a server JSON object and carries it between Android
 * components as a Parcelable. The private JSON constructor reads the scalar fields, then fills
 * lazily created lists of periods, options, capitalization choices, currency terms and offices,
 * and finally creates a DepositOpenServiceForm bound to this instance. Getters for the chosen
 * period, capitalization, office and agreement value delegate to that service form. writeToParcel
 * and the Parcel constructor must read and write the fields in the same order.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.DepositProductsFilter.Capitalization;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;

public class DepositOpenForm implements Parcelable {

    private String name;
    private boolean time;
    private Integer minPeriod;
    private Integer maxPeriod;
    private List<SelectItem> periods;
    private List<DepositOpenFormOption> options;
    private List<SelectItem> capitalizationList;

    private List<DepositOpenFormTerm> terms;
    private String agreement;
    private boolean onlyOneSumForOpenMulti;
    private List<FilialOffice> offices;
    private DepositOpenServiceForm serviceForm;

    /**
     * Returns null for null input, so callers must handle a missing form as well as a parsed one.
     */
    public static DepositOpenForm parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new DepositOpenForm(json);
    }

    /**
     * Order matters: terms must be parsed before onlyOneSumForOpenMulti is computed, and the
     * service form is created last so it receives a fully populated form. A JSON array that is
     * absent leaves its list null rather than empty.
     */
    private DepositOpenForm(JSONObject json) {
        name = JsonParser.getNullableString(json, "name");
        time = JsonParser.getBoolean(json, "time");
        minPeriod = JsonParser.getNullableInteger(json, "minPeriod");
        maxPeriod = JsonParser.getNullableInteger(json, "maxPeriod");

        // optInt yields 0 for entries that are not numbers. Each period becomes a name-only
        // SelectItem holding its decimal text; for example 90 becomes "90".
        JSONArray jsonPeriods = json.optJSONArray("periods");
        int jsonPeriodsLen = jsonPeriods == null ? 0 : jsonPeriods.length();
        for (int i = 0; i < jsonPeriodsLen; ++i) {
            addPeriod(jsonPeriods.optInt(i));
        }

        // Options that parse to null are dropped by addOption, so the list can be shorter than the
        // JSON array.
        JSONArray jsonOptions = json.optJSONArray("options");
        int jsonOptionsLen = jsonOptions == null ? 0 : jsonOptions.length();
        for (int i = 0; i < jsonOptionsLen; ++i) {
            addOption(DepositOpenFormOption.parse(jsonOptions.optJSONObject(i)));
        }

        // A single capitalization value is expanded into one or two selectable items by
        // addCapitalization; a null result adds nothing.
        String capitalizationValue = JsonParser.getNullableString(json, "capitalization");
        Capitalization capitalization = Capitalization.getCapitalization(capitalizationValue);
        addCapitalization(capitalization);

        JSONArray jsonTerms = json.optJSONArray("terms");
        int jsonTermsLen = jsonTerms == null ? 0 : jsonTerms.length();
        for (int i = 0; i < jsonTermsLen; ++i) {
            addTerm(DepositOpenFormTerm.parse(jsonTerms.optJSONObject(i)));
        }
        agreement = JsonParser.getNullableString(json, "agreement");
        // The flag is true only when there are at least two terms and the JSON also says true. For
        // example, a single term gives false even if the JSON value is true.
        onlyOneSumForOpenMulti = (terms != null && terms.size() > 1 &&
                JsonParser.getBoolean(json, "onlyOneSumForOpenMulti"));

        JSONArray jsonOffices = json.optJSONArray("offices");
        int jsonOfficesLen = jsonOffices == null ? 0 : jsonOffices.length();
        for (int i = 0; i < jsonOfficesLen; ++i) {
            addOffice(FilialOffice.parse(jsonOffices.optJSONObject(i)));
        }

        serviceForm = new DepositOpenServiceForm(this);
    }

    private void addPeriod(int period) {
        if (periods == null) {
            periods = new ArrayList<>();
        }
        periods.add(SelectItem.fromOnlyName(String.valueOf(period)));
    }

    private void addOption(DepositOpenFormOption option) {
        if (option == null) {
            return;
        }
        if (options == null) {
            options = new ArrayList<>();
        }
        options.add(option);
    }

    /**
     * ANY adds both items, DEPOSIT first and then OTHER_ACCOUNT, which is why the initial capacity
     * is 2. Any other non-null value creates the list but leaves it empty.
     */
    private void addCapitalization(Capitalization capitalization) {
        if(capitalization == null) {
            return;
        }
        if (capitalizationList == null) {
            capitalizationList = new ArrayList<>(2);
        }

        if (capitalization == Capitalization.DEPOSIT || capitalization == Capitalization.ANY) {
            capitalizationList.add(new SelectItem(Capitalization.DEPOSIT.name(), R.string.capitalization_on_deposit));
        }
        if(capitalization == Capitalization.OTHER_ACCOUNT || capitalization == Capitalization.ANY) {
            capitalizationList.add(new SelectItem(Capitalization.OTHER_ACCOUNT.name(), R.string.capitalization_on_account));
        }
    }

    private void addTerm(DepositOpenFormTerm term) {
        if (term == null) {
            return;
        }
        if (terms == null) {
            terms = new ArrayList<>();
        }
        terms.add(term);
    }

    private void addOffice(FilialOffice office) {
        if (office == null) {
            return;
        }
        if (offices == null) {
            offices = new ArrayList<>();
        }
        offices.add(office);
    }

    /**
     * Opening is possible only when there is at least one term and every term either has accounts
     * to open from or allows opening without the full amount. For example, a term with an empty
     * account list and that flag false makes the whole form unopenable.
     */
    public boolean canOpen() {
        if (terms == null || terms.isEmpty()) {
            return false;
        }
        for (DepositOpenFormTerm term : terms) {
            boolean hasAccountsForOpen = term.getAccountsForOpen() != null &&
                    !term.getAccountsForOpen().isEmpty();
            if (!hasAccountsForOpen && !term.isCanOpenWithoutFullAmount()) {
                return false;
            }
        }
        return true;
    }

    public String getName() {
        return name;
    }

    public boolean isTime() {
        return time;
    }

    public List<SelectItem> getPeriods() {
        return periods;
    }

    public Integer getMinPeriod() {
        return minPeriod;
    }

    public Integer getMaxPeriod() {
        return maxPeriod;
    }

    /**
     * Resolution order: null for a deposit that is not timed; the only entry when exactly one
     * period is listed; the shared value when there is no list and min equals max; otherwise the
     * service form's choice. For example, min 180 and max 180 with no list gives "180". intValue()
     * is compared because == on Integer objects would compare references.
     */
    public String getPeriod() {
        if (!time) {
            return null;
        }
        if (periods != null && periods.size() == 1) {
            return periods.get(0).getId();
        }
        if (periods == null && minPeriod != null && maxPeriod != null &&
                minPeriod.intValue() == maxPeriod.intValue()) {
            return "" + minPeriod;
        }
        return serviceForm != null ? serviceForm.getPeriod() : null;
    }

    public List<DepositOpenFormOption> getOptions() {
        return options;
    }

    public List<SelectItem> getCapitalizationList() {
        return capitalizationList;
    }

    public String getCapitalization() {
        return serviceForm == null ? null : serviceForm.getCapitalization();
    }

    public Long getOfficeId() {
        return serviceForm == null ? null : serviceForm.getOfficeId();
    }

    public List<DepositOpenFormTerm> getTerms() {
        return terms;
    }

    /**
     * Returns the first term whose currency equals the argument, or null when there are no terms,
     * no currency is given or nothing matches.
     */
    public DepositOpenFormTerm getTerm(Currency currency) {
        if (terms == null || terms.isEmpty() || currency == null) {
            return null;
        }
        for (DepositOpenFormTerm term : terms) {
            if (currency.equals(term.getCurrency())) {
                return term;
            }
        }
        return null;
    }

    public String getAgreementText() {
        return agreement;
    }

    public String getAgreementValue() {
        return serviceForm == null ? null : serviceForm.getAgreement();
    }

    public boolean isOnlyOneSumForOpenMulti() {
        return onlyOneSumForOpenMulti;
    }

    public List<FilialOffice> getOffices() {
        return offices;
    }

    public DepositOpenServiceForm getServiceForm() {
        return serviceForm;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used for the Integer fields so null survives the round trip.
        // writeTypedList on a null list writes a marker that createTypedArrayList turns back into
        // null, so null lists stay distinct from empty ones.
        dest.writeString(this.name);
        dest.writeByte(time ? (byte) 1 : (byte) 0);
        dest.writeValue(this.minPeriod);
        dest.writeValue(this.maxPeriod);
        dest.writeTypedList(this.periods);
        dest.writeTypedList(this.options);

        dest.writeTypedList(this.capitalizationList);
        dest.writeTypedList(this.terms);

        dest.writeString(this.agreement);
        dest.writeByte(onlyOneSumForOpenMulti ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.offices);
        dest.writeParcelable(this.serviceForm, flags);
    }

    /**
     * Must read in exactly the order writeToParcel writes; a mismatch would shift every later
     * field. A byte of 1 restores true and anything else restores false.
     */
    private DepositOpenForm(Parcel in) {
        this.name = in.readString();
        this.time = in.readByte() == 1;
        this.minPeriod = (Integer) in.readValue(null);
        this.maxPeriod = (Integer) in.readValue(null);
        this.periods = in.createTypedArrayList(SelectItem.CREATOR);
        this.options = in.createTypedArrayList(DepositOpenFormOption.CREATOR);
        this.capitalizationList = in.createTypedArrayList(SelectItem.CREATOR);
        this.terms = in.createTypedArrayList(DepositOpenFormTerm.CREATOR);
        this.agreement = in.readString();
        this.onlyOneSumForOpenMulti = in.readByte() == 1;
        this.offices = in.createTypedArrayList(FilialOffice.CREATOR);
        // The service form is resolved with its own class loader because readParcelable needs one
        // to find its CREATOR.
        this.serviceForm = (DepositOpenServiceForm) in.readParcelable(DepositOpenServiceForm.class.getClassLoader());
    }

    public static final Creator<DepositOpenForm> CREATOR = new Creator<DepositOpenForm>() {
        @Override
        public DepositOpenForm createFromParcel(Parcel source) {
            return new DepositOpenForm(source);
        }

        @Override
        public DepositOpenForm[] newArray(int size) {
            return new DepositOpenForm[size];
        }
    };
}
