/*
 * Holds an applicant's credit form data. The root parses it once from a JSON object into four
 * sections: personal, address, work and other. Each section is a tree of small value holders.
 * Every nested object is read through a static parse method or a null-tolerant constructor, so a
 * missing key leaves that member null rather than empty. The top-level economy sector, position
 * and relation degree variant objects are parsed once, and their option lists are handed to every
 * dropdown field that needs them. Each writeToParcel writes members in exactly the order its
 * Parcel constructor reads them, so any change must touch both together.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.CreditFormLayout;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.util.StringUtils;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class CreditUserForm implements Parcelable {

    // Used by MoneyField.hasValues and CohabitingRelative.hasValues. A field counts as filled when
    // either its free text or its code is non-empty, so a dropdown choice carrying only a code
    // still counts. A null field gives false. A Field whose code and value are both null or ""
    // also gives false, because TextUtils.isEmpty treats null and "" the same.
    protected static boolean nonEmpty(Field field) {
        //noinspection SimplifiableIfStatement
        if (field == null) return false;
        // getId returns the code, so this checks the text first and then the code.
        return !TextUtils.isEmpty(field.getValue()) || !TextUtils.isEmpty(field.getId());
    }

    // After the JSON constructor all four sections are non-null even when json is null. Each
    // section constructor accepts null and then leaves its own members null instead of failing.
    private PersonalInfo personalInfo;
    private AddressInfo addressInfo;
    private WorkInfo workInfo;
    private OtherInfo otherInfo;

    // The order matters. economySectors and positions must exist before WorkInfo is built, because
    // its constructor copies their option lists. The same Field instances are then passed again to
    // OtherInfo, so work and relative dropdowns end up holding the very same lists.
    public CreditUserForm(JSONObject json) {
        personalInfo = new PersonalInfo(json == null ? null : json.optJSONObject("personalInfo"));
        addressInfo = new AddressInfo(json == null ? null : json.optJSONObject("addressInfo"));
        // The variant objects sit at the top level of the JSON, beside the sections rather than
        // inside them. Downstream only their values list is used, read through getValues. A
        // missing variant key gives null, and the matching dropdowns then keep whatever options
        // their own JSON carried.
        Field economySectors = json == null ? null : Field.parse(json.optJSONObject("economySectorVariants"));
        Field positions = json == null ? null : Field.parse(json.optJSONObject("positionVariants"));
        workInfo = new WorkInfo(json == null ? null : json.optJSONObject("workInfo"), economySectors, positions);
        Field relationDegrees = json == null ? null : Field.parse(json.optJSONObject("relationDegreeVariants"));
        // OtherInfo takes all three variant holders. Cohabiting relatives need economy sector,
        // position and relation degree options, and the contact person needs relation degree
        // options.
        otherInfo = new OtherInfo(json == null ? null : json.optJSONObject("otherInfo"),
                                  economySectors, positions, relationDegrees);
    }

    public PersonalInfo getPersonalInfo() {
        return personalInfo;
    }

    public AddressInfo getAddressInfo() {
        return addressInfo;
    }

    public WorkInfo getWorkInfo() {
        return workInfo;
    }

    public OtherInfo getOtherInfo() {
        return otherInfo;
    }

    // Reads the four sections in the same order writeToParcel writes them. Each class loader lets
    // Parcel rebuild the nested type. Any section written as null comes back null.
    protected CreditUserForm(Parcel in) {
        personalInfo = in.readParcelable(PersonalInfo.class.getClassLoader());
        addressInfo = in.readParcelable(AddressInfo.class.getClassLoader());
        workInfo = in.readParcelable(WorkInfo.class.getClassLoader());
        otherInfo = in.readParcelable(OtherInfo.class.getClassLoader());
    }

    // Zero declares that nothing in the parceled content is a file descriptor. Every nested class
    // below returns the same.
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here, personal, address, work and other, is the contract the Parcel
        // constructor above reads against.
        dest.writeParcelable(personalInfo, flags);
        dest.writeParcelable(addressInfo, flags);
        dest.writeParcelable(workInfo, flags);
        dest.writeParcelable(otherInfo, flags);
    }

    // Android's Parcelable mechanism looks up this static CREATOR by name to rebuild instances.
    // createFromParcel simply delegates to the Parcel constructor.
    public static final Creator<CreditUserForm> CREATOR = new Creator<CreditUserForm>() {
        @Override
        public CreditUserForm createFromParcel(Parcel in) {
            return new CreditUserForm(in);
        }

        @Override
        public CreditUserForm[] newArray(int size) {
            return new CreditUserForm[size];
        }
    };

    // The smallest form unit: an option code, a text value and an optional list of options. When
    // options are present the field acts as a choice whose code names the selected option.
    // Otherwise value holds free text. As a combobox item its id is the code and its name is the
    // text.
    public static class Field implements ComboboxAdapter.IItem {

        /**
         * Stays null for fields built only from text, such as those made by the String
         * constructors below.
         */
        private String code;
        private String value;
        /**
         * Null when no options were parsed. After setValues it may point to a list shared with
         * other Field instances, so editing that list's contents changes every field that received
         * it.
         */
        private List<SelectItem> values;

        /**
         * Builds a text-only field with a null code and no options. Address.setBuilding,
         * Address.setFlat and OrgInfo(String) use it.
         */
        public Field(String value) {
            this.value = value;
        }

        public Field(String code, String value) {
            this.code = code;
            this.value = value;
        }

        /**
         * Keeps the given reference as it is, with no copy, which is how one variant list is
         * shared across many fields. Passing null clears the options, and create then falls back
         * to the free-text default.
         */
        public void setValues(List<SelectItem> values) {
            this.values = values;
        }

        /**
         * Null in gives null out, so a missing JSON key leaves the caller's member null. The
         * private constructor below is therefore never reached with null.
         */
        public static Field parse(JSONObject from) {
            return from == null ? null : new Field(from);
        }

        private Field(JSONObject from) {
            this.code = JsonParser.getNullableString(from, "code");
            this.value = JsonParser.getNullableString(from, "value");
            // optJSONArray returns null when "values" is absent or is not an array; the next line
            // treats that as zero entries.
            JSONArray valuesJSONArray = from.optJSONArray("values");
            int size = valuesJSONArray == null ? 0 : valuesJSONArray.length();
            // With zero entries the list stays null instead of becoming an empty list. create and
            // the parcel round trip treat both forms the same way.
            if (size > 0) {
                values = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    // Entries for which parseForLoanValue returns null are dropped. For example,
                    // three entries with one rejected give a list of two, although its initial
                    // capacity was three.
                    SelectItem selectItem = SelectItem.parseForLoanValue(valuesJSONArray.optJSONObject(i));
                    if (selectItem != null) {
                        values.add(selectItem);
                    }
                }
            }
        }

        /**
         * Chooses the TypedField's default by mode. Suppose code "A", value "text" and two
         * options: the result defaults to "A" and carries both options. With no options, or an
         * empty list, the same field defaults to "text" and is a free-input field.
         */
        public CreditFormLayout.TypedField create(int type, String hint) {
            CreditFormLayout.TypedField field = new CreditFormLayout.TypedField(type, hint);
            if (values == null || values.isEmpty()) {
                field.setDefValue(value);
            } else {
                field.setDefValue(code);
                field.setValues(values);
            }
            return field;
        }

        /**
         * Reads code, value and values in the order writeToParcel writes them. A null list written
         * by writeTypedList comes back as null from createTypedArrayList, so the free-text versus
         * choice distinction used by create survives the round trip.
         */
        protected Field(Parcel in) {
            code = in.readString();
            value = in.readString();
            values = in.createTypedArrayList(SelectItem.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeString(value);
            dest.writeTypedList(values);
        }

        public String getValue() {
            return value;
        }

        public List<SelectItem> getValues() {
            return values;
        }

        /**
         * The combobox id is the option code, so text-only fields expose a null id.
         */
        @Override
        public String getId() {
            return code;
        }

        /**
         * The display name is the text value, whether it is free input or the label sent with the
         * chosen code.
         */
        @Override
        public String getName() {
            return value;
        }

        /**
         * A plain field has no secondary address text, only a name.
         */
        @Override
        public String getAddress() {
            return null;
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

    // One level of an address, such as region, city or street, held as a name, a code and a type.
    // It doubles as a combobox item whose id falls back to the name when no code is known.
    public static class AddressField implements ComboboxAdapter.IItem {

        private String type;
        private String code;
        private String name;

        public static AddressField parse(JSONObject from) {
            return from == null ? null : new AddressField(from);
        }

        /**
         * Read order from JSON is free. The parcel order, name then code then type, is fixed by
         * writeToParcel and the Parcel constructor below.
         */
        private AddressField(JSONObject from) {
            this.name = JsonParser.getNullableString(from, "name");
            this.code = JsonParser.getNullableString(from, "code");
            this.type = JsonParser.getNullableString(from, "type");
        }

        /**
         * This order must mirror writeToParcel exactly; swapping two reads would silently exchange
         * the name and code strings.
         */
        protected AddressField(Parcel in) {
            name = in.readString();
            code = in.readString();
            type = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(code);
            dest.writeString(type);
        }

        public String getCode() {
            return code;
        }

        public String getType() {
            return type;
        }

        /**
         * Returns the same name as getName, giving AddressField the same getValue accessor that
         * Field has.
         */
        public String getValue() {
            return name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAddress() {
            return null;
        }

        /**
         * Prefers the code. When the code is null or "", the name becomes the id, so entries
         * without codes still get a non-empty id whenever they have a name. Example: code null and
         * name "N" give id "N"; code "7" and name "N" give "7".
         */
        @Override
        public String getId() {
            return !TextUtils.isEmpty(code) ? code : name;
        }

        public static final Creator<AddressField> CREATOR = new Creator<AddressField>() {
            @Override
            public AddressField createFromParcel(Parcel in) {
                return new AddressField(in);
            }

            @Override
            public AddressField[] newArray(int size) {
                return new AddressField[size];
            }
        };
    }

    // An Address shown as a single combobox line. Its text depends on fillStartId, the form field
    // at which filling started. Instances come only from the JSON path through parse.
    public static class FormatAddress extends Address implements ComboboxAdapter.IItem {

        public static FormatAddress parse(JSONObject from) {
            return from == null ? null : new FormatAddress(from);
        }

        /**
         * Reuses Address's JSON constructor, which reads all seven parts. parse has already ruled
         * out a null argument.
         */
        private FormatAddress(JSONObject from) {
            super(from);
        }

        // Includes only the address parts from the field where filling starts down to the street
        @Override
        public String getName() {
            // Traced by fillStartId. R.id.house gives the house text alone. R.id.city gives city
            // and street. R.id.region gives region, city and street. Any other value, including
            // the 0 left when setFillStartId was never called, gives the street alone. Unselected
            // parts stay null.
            String house = null;
            String city = null;
            String region = null;
            String street;
            // The house is a Field, not an AddressField, so its text comes from getValue rather
            // than getName.
            if (fillStartId == R.id.house) {
                house = this.house == null ? null : this.house.getValue();
                street = null;
            } else {
                street = this.street == null ? null : this.street.getName();
                // The checks nest so that a region start also fills in the city, making a region
                // start the widest span and a city start the next narrower one.
                if (fillStartId == R.id.city || fillStartId == R.id.region) {
                    city = this.city == null ? null : this.city.getName();
                    if (fillStartId == R.id.region) {
                        region = this.region == null ? null : this.region.getName();
                    }
                }
            }
            // Parts are passed from widest to narrowest, region, city, street, house, with ", " as
            // the separator; parts left null are the ones not selected above.
            return StringUtils.unite(", ", region, city, street, house);
        }

        @Override
        public String getAddress() {
            return null;
        }

        /**
         * The id and the address text are both null for this item, so getName carries all of its
         * content.
         */
        @Override
        public String getId() {
            return null;
        }

        /**
         * An Android view id compared against R.id.house, R.id.city and R.id.region. It must be
         * set before getName is called for the intended span to apply.
         */
        private int fillStartId;

        public void setFillStartId(int fillStartId) {
            this.fillStartId = fillStartId;
        }
    }

    // A postal address in seven parts. Region, area, city and street are AddressFields with name
    // and code. House, building and flat are Fields. Any part may be null when its key was
    // missing.
    public static class Address implements Parcelable {

        protected AddressField region;
        protected AddressField area;
        protected AddressField city;
        protected AddressField street;
        protected Field house;
        protected Field building;
        protected Field flat;

        public static Address parse(JSONObject from) {
            return from == null ? null : new Address(from);
        }

        /**
         * An empty JSONObject makes every optJSONObject call return null, so all seven parts start
         * null. setBuilding and setFlat can then fill in plain text.
         */
        public static Address createEmpty() {
            return new Address(new JSONObject());
        }

        /**
         * Missing parts are passed as null arguments in the order region, city, street, building,
         * house, flat. How they are joined is left to StringUtils.formatAddress. OrgInfo uses this
         * text as both its address and its hint.
         */
        @Override
        public String toString() {
            return StringUtils.formatAddress(
                    region == null ? null : region.getName(),
                    city == null ? null : city.getName(),
                    street == null ? null : street.getName(),
                    building == null ? null : building.getValue(),
                    house == null ? null : house.getValue(),
                    flat == null ? null : flat.getValue());
        }

        /**
         * from must not be null; parse and createEmpty ensure this. The constructor is protected
         * so that FormatAddress can reuse it.
         */
        protected Address(JSONObject from) {
            region = AddressField.parse(from.optJSONObject("region"));
            area = AddressField.parse(from.optJSONObject("area"));
            city = AddressField.parse(from.optJSONObject("city"));
            street = AddressField.parse(from.optJSONObject("street"));
            house = Field.parse(from.optJSONObject("house"));
            building = Field.parse(from.optJSONObject("building"));
            flat = Field.parse(from.optJSONObject("flat"));
        }

        /**
         * Reads the seven parts in the written order, with the AddressField loader for the first
         * four and the Field loader for the last three.
         */
        protected Address(Parcel in) {
            region = in.readParcelable(AddressField.class.getClassLoader());
            area = in.readParcelable(AddressField.class.getClassLoader());
            city = in.readParcelable(AddressField.class.getClassLoader());
            street = in.readParcelable(AddressField.class.getClassLoader());
            house = in.readParcelable(Field.class.getClassLoader());
            building = in.readParcelable(Field.class.getClassLoader());
            flat = in.readParcelable(Field.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(region, flags);
            dest.writeParcelable(area, flags);
            dest.writeParcelable(city, flags);
            dest.writeParcelable(street, flags);
            dest.writeParcelable(house, flags);
            dest.writeParcelable(building, flags);
            dest.writeParcelable(flat, flags);
        }

        public AddressField getRegion() {
            return region;
        }

        public AddressField getCity() {
            return city;
        }

        public AddressField getStreet() {
            return street;
        }

        public Field getHouse() {
            return house;
        }

        public Field getBuilding() {
            return building;
        }

        /**
         * Replaces the building with a text-only Field (null code, no options) and returns this
         * for chaining. Example: Address.createEmpty().setBuilding(b).setFlat(f) yields an address
         * holding only a building and a flat.
         */
        public Address setBuilding(String value) {
            this.building = new Field(value);
            return this;
        }

        public Field getFlat() {
            return flat;
        }

        /**
         * Same replacement rule as setBuilding; any code or options the previous flat Field held
         * are dropped.
         */
        public Address setFlat(String value) {
            this.flat = new Field(value);
            return this;
        }

        public static final Creator<Address> CREATOR = new Creator<Address>() {
            @Override
            public Address createFromParcel(Parcel in) {
                return new Address(in);
            }

            @Override
            public Address[] newArray(int size) {
                return new Address[size];
            }
        };
    }

    // One income or expense row: a type field and an amount field. Either may be null when its key
    // was absent.
    public static class MoneyField implements Parcelable {

        private Field type;
        private Field amount;

        public static MoneyField parse(JSONObject from) {
            return from == null ? null : new MoneyField(from);
        }

        /**
         * parse has already excluded a null object. Each half is null when its own key is missing
         * or is not a JSON object.
         */
        private MoneyField(JSONObject from) {
            this.type = Field.parse(from.optJSONObject("type"));
            this.amount = Field.parse(from.optJSONObject("amount"));
        }

        protected MoneyField(Parcel in) {
            type = in.readParcelable(Field.class.getClassLoader());
            amount = in.readParcelable(Field.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(type, flags);
            dest.writeParcelable(amount, flags);
        }

        /**
         * True when either half has text or a code. Example: a type with only a code and a null
         * amount gives true; both halves null gives false.
         */
        public boolean hasValues() {
            return nonEmpty(type) || nonEmpty(amount);
        }

        public Field getType() {
            return type;
        }

        public Field getAmount() {
            return amount;
        }

        public static final Creator<MoneyField> CREATOR = new Creator<MoneyField>() {
            @Override
            public MoneyField createFromParcel(Parcel in) {
                return new MoneyField(in);
            }

            @Override
            public MoneyField[] newArray(int size) {
                return new MoneyField[size];
            }
        };
    }

    // The applicant's contact person: full name, phone and relation degree. Only the relation
    // degree receives shared dropdown options.
    public static class ContactPerson implements Parcelable {

        private Field fio;
        private Field phone;
        private Field relationDegree;

        /**
         * from must not be null, because it is dereferenced directly; OtherInfo checks this before
         * calling. When both the parsed relation degree and the variants exist, the field's own
         * options are replaced by the variants' list, or by null if the variants carry none.
         */
        public ContactPerson(JSONObject from, Field relationDegrees) {
            this.fio = Field.parse(from.optJSONObject("fio"));
            this.phone = Field.parse(from.optJSONObject("phone"));
            this.relationDegree = Field.parse(from.optJSONObject("relationDegree"));
            if (this.relationDegree != null && relationDegrees != null) {
                this.relationDegree.setValues(relationDegrees.getValues());
            }
        }

        /**
         * Reads fio, phone and relationDegree in the order writeToParcel writes them.
         */
        protected ContactPerson(Parcel in) {
            fio = in.readParcelable(Field.class.getClassLoader());
            phone = in.readParcelable(Field.class.getClassLoader());
            relationDegree = in.readParcelable(Field.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(fio, flags);
            dest.writeParcelable(phone, flags);
            dest.writeParcelable(relationDegree, flags);
        }

        public Field getFio() {
            return fio;
        }

        public Field getPhone() {
            return phone;
        }

        public Field getRelationDegree() {
            return relationDegree;
        }

        public static final Creator<ContactPerson> CREATOR = new Creator<ContactPerson>() {
            @Override
            public ContactPerson createFromParcel(Parcel in) {
                return new ContactPerson(in);
            }

            @Override
            public ContactPerson[] newArray(int size) {
                return new ContactPerson[size];
            }
        };
    }

    // Vehicle data: model, number, year made and year bought. from must not be null. OtherInfo
    // discards an instance whose four keys are all absent.
    public static class Auto implements Parcelable {

        private Field model;
        private Field number;
        private Field madeYear;
        private Field buyYear;

        public Auto(JSONObject from) {
            this.model = Field.parse(from.optJSONObject("model"));
            this.number = Field.parse(from.optJSONObject("number"));
            this.madeYear = Field.parse(from.optJSONObject("madeYear"));
            this.buyYear = Field.parse(from.optJSONObject("buyYear"));
        }

        /**
         * The read order model, number, madeYear, buyYear must stay identical to writeToParcel
         * below.
         */
        protected Auto(Parcel in) {
            model = in.readParcelable(Field.class.getClassLoader());
            number = in.readParcelable(Field.class.getClassLoader());
            madeYear = in.readParcelable(Field.class.getClassLoader());
            buyYear = in.readParcelable(Field.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(model, flags);
            dest.writeParcelable(number, flags);
            dest.writeParcelable(madeYear, flags);
            dest.writeParcelable(buyYear, flags);
        }

        public Field getModel() {
            return model;
        }

        public Field getNumber() {
            return number;
        }

        public Field getMadeYear() {
            return madeYear;
        }

        public Field getBuyYear() {
            return buyYear;
        }

        public static final Creator<Auto> CREATOR = new Creator<Auto>() {
            @Override
            public Auto createFromParcel(Parcel in) {
                return new Auto(in);
            }

            @Override
            public Auto[] newArray(int size) {
                return new Auto[size];
            }
        };
    }

    // An organisation as a combobox item with a hint. Both the id and the name are the orgName
    // text. Both the address and the hint are the formatted orgAddr. WorkInfo extends it, so the
    // applicant's employer is an OrgInfo too.
    public static class OrgInfo implements ComboboxAdapter.HintItem {

        private Field orgName;
        private Address orgAddr;

        /**
         * Builds an entry from a typed name alone. orgAddr stays null, so getAddress and getHint
         * return null.
         */
        public OrgInfo(String orgName) {
            this.orgName = new Field(orgName);
        }

        /**
         * A null object leaves both members null. WorkInfo depends on this, since it hands its own
         * possibly-null JSON to this constructor through super.
         */
        public OrgInfo(JSONObject from) {
            if (from == null) return;
            orgName = Field.parse(from.optJSONObject("orgName"));
            orgAddr = Address.parse(from.optJSONObject("orgAddr"));
        }

        /**
         * Reads the name and then the address. WorkInfo's Parcel constructor reads its own members
         * right after this returns.
         */
        protected OrgInfo(Parcel in) {
            orgName = in.readParcelable(Field.class.getClassLoader());
            orgAddr = in.readParcelable(Address.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(orgName, flags);
            dest.writeParcelable(orgAddr, flags);
        }

        /**
         * The id is the name's text, not its code, so two organisations with equal name text share
         * an id.
         */
        @Override
        public String getId() {
            return orgName == null ? null : orgName.getValue();
        }

        @Override
        public String getName() {
            return orgName == null ? null : orgName.getValue();
        }

        /**
         * getAddress and getHint return the same Address.toString text, or null when there is no
         * address.
         */
        @Override
        public String getAddress() {
            return orgAddr == null ? null : orgAddr.toString();
        }

        @Override
        public String getHint() {
            return orgAddr == null ? null : orgAddr.toString();
        }

        public Field getOrgName() {
            return orgName;
        }

        public Address getOrgAddr() {
            return orgAddr;
        }

        public static final Creator<OrgInfo> CREATOR = new Creator<OrgInfo>() {
            @Override
            public OrgInfo createFromParcel(Parcel in) {
                return new OrgInfo(in);
            }

            @Override
            public OrgInfo[] newArray(int size) {
                return new OrgInfo[size];
            }
        };
    }

    // The applicant's personal data as nine Fields. Null JSON leaves every one of them null.
    public static class PersonalInfo implements Parcelable {

        private Field fio;
        private Field previousName;
        private Field birthDate;
        private Field citizenship;
        private Field document;
        private Field birthPlace;
        private Field mobilePhone;
        private Field email;
        private Field gender;

        /**
         * Each missing key gives a null Field. Gender is parsed after birthDate here, in the same
         * place it takes in the parcel order.
         */
        public PersonalInfo(JSONObject from) {
            if (from == null) return;
            this.fio = Field.parse(from.optJSONObject("fio"));
            this.previousName = Field.parse(from.optJSONObject("previousName"));
            this.birthDate = Field.parse(from.optJSONObject("birthDate"));
            this.gender = Field.parse(from.optJSONObject("gender"));;
            this.citizenship = Field.parse(from.optJSONObject("citizenship"));
            this.document = Field.parse(from.optJSONObject("document"));
            this.birthPlace = Field.parse(from.optJSONObject("birthPlace"));
            this.mobilePhone = Field.parse(from.optJSONObject("mobilePhone"));
            this.email = Field.parse(from.optJSONObject("email"));
        }

        /**
         * Reads in the order fio, previousName, birthDate, gender, citizenship, document,
         * birthPlace, mobilePhone, email. That matches writeToParcel, even though gender is
         * declared last among the fields.
         */
        protected PersonalInfo(Parcel in) {
            fio = in.readParcelable(Field.class.getClassLoader());
            previousName = in.readParcelable(Field.class.getClassLoader());
            birthDate = in.readParcelable(Field.class.getClassLoader());
            gender = in.readParcelable(Field.class.getClassLoader());
            citizenship = in.readParcelable(Field.class.getClassLoader());;
            document = in.readParcelable(Field.class.getClassLoader());
            birthPlace = in.readParcelable(Field.class.getClassLoader());
            mobilePhone = in.readParcelable(Field.class.getClassLoader());
            email = in.readParcelable(Field.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(fio, flags);
            dest.writeParcelable(previousName, flags);
            dest.writeParcelable(birthDate, flags);
            dest.writeParcelable(gender, flags);
            dest.writeParcelable(citizenship, flags);
            dest.writeParcelable(document, flags);
            dest.writeParcelable(birthPlace, flags);
            dest.writeParcelable(mobilePhone, flags);
            dest.writeParcelable(email, flags);
        }

        public Field getFio() {
            return fio;
        }
        public Field getPreviousName() {
            return previousName;
        }
        public Field getBirthDate() {
            return birthDate;
        }

        public Field getGender() {
            return gender;
        }
        public Field getCitizenship() {
            return citizenship;
        }
        public Field getDocument() {
            return document;
        }
        public Field getBirthPlace() {
            return birthPlace;
        }
        public Field getMobilePhone() {
            return mobilePhone;
        }

        public Field getEmail() {
            return email;
        }

        public static final Creator<PersonalInfo> CREATOR = new Creator<PersonalInfo>() {
            @Override
            public PersonalInfo createFromParcel(Parcel in) {
                return new PersonalInfo(in);
            }

            @Override
            public PersonalInfo[] newArray(int size) {
                return new PersonalInfo[size];
            }
        };
    }

    // Registration and residence data: three Addresses (permanent registration, temporary
    // registration, residence), each with its ownership, date or flag Fields.
    public static class AddressInfo implements Parcelable {

        private Address permanentRegAddr;
        private Field permanentRegAddrOwnership;
        private Field permanentRegDate;
        private Field temporaryReg;
        private Address temporaryRegAddr;
        private Field temporaryRegAddrFromDate;
        private Field temporaryRegAddrToDate;
        private Address residenceAddr;
        private Field residenceAddrOwnership;
        private Field residenceStayFromDate;
        private Field residenceEqualsRegAddr;

        /**
         * Null JSON leaves all eleven members null. A missing address key gives a null Address
         * rather than an empty one; Address.createEmpty is the way to obtain an empty one.
         */
        public AddressInfo(JSONObject from) {
            if (from == null) return;
            this.permanentRegAddr = Address.parse(from.optJSONObject("permanentRegAddr"));
            this.permanentRegAddrOwnership = Field.parse(from.optJSONObject("permanentRegAddrOwnership"));
            this.permanentRegDate = Field.parse(from.optJSONObject("permanentRegDate"));
            this.temporaryReg = Field.parse(from.optJSONObject("temporaryReg"));
            this.temporaryRegAddr = Address.parse(from.optJSONObject("temporaryRegAddr"));
            this.temporaryRegAddrFromDate = Field.parse(from.optJSONObject("temporaryRegAddrFromDate"));
            this.temporaryRegAddrToDate = Field.parse(from.optJSONObject("temporaryRegAddrToDate"));
            this.residenceAddr = Address.parse(from.optJSONObject("residenceAddr"));;
            this.residenceAddrOwnership = Field.parse(from.optJSONObject("residenceAddrOwnership"));;
            this.residenceStayFromDate = Field.parse(from.optJSONObject("residenceStayFromDate"));;
            this.residenceEqualsRegAddr = Field.parse(from.optJSONObject("residenceEqualsRegAddr"));;
        }

        /**
         * Reads the eleven members in the written order, with the Address loader for the three
         * address slots and the Field loader for the rest.
         */
        protected AddressInfo(Parcel in) {
            permanentRegAddr = in.readParcelable(Address.class.getClassLoader());
            permanentRegAddrOwnership = in.readParcelable(Field.class.getClassLoader());
            permanentRegDate = in.readParcelable(Field.class.getClassLoader());
            temporaryReg = in.readParcelable(Field.class.getClassLoader());
            temporaryRegAddr = in.readParcelable(Address.class.getClassLoader());
            temporaryRegAddrFromDate = in.readParcelable(Field.class.getClassLoader());
            temporaryRegAddrToDate = in.readParcelable(Field.class.getClassLoader());
            residenceAddr = in.readParcelable(Address.class.getClassLoader());
            residenceAddrOwnership = in.readParcelable(Field.class.getClassLoader());
            residenceStayFromDate = in.readParcelable(Field.class.getClassLoader());
            residenceEqualsRegAddr = in.readParcelable(Field.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(permanentRegAddr, flags);
            dest.writeParcelable(permanentRegAddrOwnership, flags);
            dest.writeParcelable(permanentRegDate, flags);
            dest.writeParcelable(temporaryReg, flags);
            dest.writeParcelable(temporaryRegAddr, flags);
            dest.writeParcelable(temporaryRegAddrFromDate, flags);
            dest.writeParcelable(temporaryRegAddrToDate, flags);
            dest.writeParcelable(residenceAddr, flags);
            dest.writeParcelable(residenceAddrOwnership, flags);
            dest.writeParcelable(residenceStayFromDate, flags);
            dest.writeParcelable(residenceEqualsRegAddr, flags);
        }

        public Address getPermanentRegAddr() {
            return permanentRegAddr;
        }

        public Field getPermanentRegAddrOwnership() {
            return permanentRegAddrOwnership;
        }

        public Field getPermanentRegDate() {
            return permanentRegDate;
        }

        public Field getTemporaryReg() {
            return temporaryReg;
        }

        public Address getTemporaryRegAddr() {
            return temporaryRegAddr;
        }

        public Field getTemporaryRegAddrFromDate() {
            return temporaryRegAddrFromDate;
        }

        public Field getTemporaryRegAddrToDate() {
            return temporaryRegAddrToDate;
        }

        public Address getResidenceAddr() {
            return residenceAddr;
        }

        public Field getResidenceAddrOwnership() {
            return residenceAddrOwnership;
        }

        public Field getResidenceStayFromDate() {
            return residenceStayFromDate;
        }
        public Field getResidenceEqualsRegAddr() {
            return residenceEqualsRegAddr;
        }

        public static final Creator<AddressInfo> CREATOR = new Creator<AddressInfo>() {
            @Override
            public AddressInfo createFromParcel(Parcel in) {
                return new AddressInfo(in);
            }

            @Override
            public AddressInfo[] newArray(int size) {
                return new AddressInfo[size];
            }
        };
    }

    // The applicant's work data. It inherits the employer name and address from OrgInfo, read from
    // the same workInfo JSON object, and adds sector, position, phones, experience, salary and
    // education.
    public static class WorkInfo extends OrgInfo {

        private Field economySector;
        private Field orgPhoneCode;
        private Field orgPhone;
        private Field position;
        private Field experience;
        private Field salary;
        private Field workplacePhoneCode;
        private Field workplacePhone;
        private Field education;

        /**
         * super(from) runs first and tolerates null; the early return then leaves this class's
         * members null as well. The economySector and position options are replaced by the shared
         * top-level variant lists whenever both sides are present.
         */
        public WorkInfo(JSONObject from, Field economySectors, Field positions) {
            super(from);
            if (from == null) return;
            this.economySector = Field.parse(from.optJSONObject("economySector"));
            if (economySector != null && economySectors != null) {
                economySector.setValues(economySectors.getValues());
            }
            this.orgPhoneCode = Field.parse(from.optJSONObject("orgPhoneCode"));
            this.orgPhone = Field.parse(from.optJSONObject("orgPhone"));
            this.position = Field.parse(from.optJSONObject("position"));
            if (position != null && positions != null) {
                position.setValues(positions.getValues());
            }
            this.experience = Field.parse(from.optJSONObject("experience"));
            this.salary = Field.parse(from.optJSONObject("salary"));
            this.workplacePhoneCode = Field.parse(from.optJSONObject("workplacePhoneCode"));
            this.workplacePhone = Field.parse(from.optJSONObject("workplacePhone"));
            this.education = Field.parse(from.optJSONObject("education"));
        }

        /**
         * super(in) consumes orgName and orgAddr first. That matches writeToParcel, which calls
         * super before writing its own members; the subclass members then follow in the same
         * order.
         */
        protected WorkInfo(Parcel in) {
            super(in);
            economySector = in.readParcelable(Field.class.getClassLoader());
            orgPhoneCode = in.readParcelable(Field.class.getClassLoader());
            orgPhone = in.readParcelable(Field.class.getClassLoader());
            position = in.readParcelable(Field.class.getClassLoader());
            experience = in.readParcelable(Field.class.getClassLoader());
            salary = in.readParcelable(Field.class.getClassLoader());
            workplacePhoneCode = in.readParcelable(Field.class.getClassLoader());
            workplacePhone = in.readParcelable(Field.class.getClassLoader());
            education = in.readParcelable(Field.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must stay first, because the Parcel constructor reads the OrgInfo part through
            // super(in) before anything else.
            super.writeToParcel(dest, flags);
            dest.writeParcelable(economySector, flags);
            dest.writeParcelable(orgPhoneCode, flags);
            dest.writeParcelable(orgPhone, flags);
            dest.writeParcelable(position, flags);
            dest.writeParcelable(experience, flags);
            dest.writeParcelable(salary, flags);
            dest.writeParcelable(workplacePhoneCode, flags);
            dest.writeParcelable(workplacePhone, flags);
            dest.writeParcelable(education, flags);
        }

        public Field getEconomySector() {
            return economySector;
        }

        public Field getOrgPhoneCode() {
            return orgPhoneCode;
        }

        public Field getOrgPhone() {
            return orgPhone;
        }

        public Field getPosition() {
            return position;
        }

        public Field getExperience() {
            return experience;
        }

        public Field getSalary() {
            return salary;
        }

        public Field getWorkplacePhoneCode() {
            return workplacePhoneCode;
        }

        public Field getWorkplacePhone() {
            return workplacePhone;
        }

        public Field getEducation() {
            return education;
        }

        /**
         * A separate CREATOR, so that parcels written from a WorkInfo are rebuilt as WorkInfo and
         * not as plain OrgInfo.
         */
        public static final Creator<WorkInfo> CREATOR = new Creator<WorkInfo>() {
            @Override
            public WorkInfo createFromParcel(Parcel in) {
                return new WorkInfo(in);
            }

            @Override
            public WorkInfo[] newArray(int size) {
                return new WorkInfo[size];
            }
        };
    }

    // Everything else on the form: income, expense and cohabiting-relative lists, a contact
    // person, dependents, vehicles and property Fields.
    public static class OtherInfo implements Parcelable {

        private List<MoneyField> incomes;
        private List<MoneyField> expenses;
        private ContactPerson contactPerson;
        private List<CohabitingRelative> cohabitingRelatives;
        //+ Иждивенцы
        private Field adultDependents;
        private Field childrenDependents;
        //+ Автовладение
        private Auto auto;
        private Field otherVehicles;
        //+ Собственность
        private Field steadWithoutBuildings;
        private Field steadWithBuilding;
        private Field flatInHouse;
        private Field individualHouseForPermanentResidence;

        /**
         * Null JSON leaves every member null, including the three lists. Otherwise the three lists
         * are always created, and are empty when the JSON has no entries.
         */
        public OtherInfo(JSONObject from, Field economySectors, Field positions, Field relationDegrees) {
            if (from == null) return;
            // A missing or non-array key gives length 0 and an empty list. Non-object elements
            // yield null from optJSONObject, which MoneyField.parse passes through, so they are
            // skipped. Example: [obj, 5, obj] gives two incomes.
            JSONArray array = from.optJSONArray("incomes");
            int length = array == null ? 0 : array.length();
            incomes = new ArrayList<>(length);
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    MoneyField moneyField = MoneyField.parse(array.optJSONObject(i));
                    if (moneyField != null) {
                        incomes.add(moneyField);
                    }
                }
            }
            // Same rules as for incomes; the array variable is reused.
            array = from.optJSONArray("expenses");
            length = array == null ? 0 : array.length();
            expenses = new ArrayList<>(length);
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    MoneyField moneyField = MoneyField.parse(array.optJSONObject(i));
                    if (moneyField != null) {
                        expenses.add(moneyField);
                    }
                }
            }

            // The key comes from the class's public constant rather than a literal.
            array = from.optJSONArray(COHABITING_RELATIVES);
            length = array == null ? 0 : array.length();
            cohabitingRelatives = new ArrayList<>(length);
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    // Every relative receives the same three variant holders, so its dropdowns
                    // share their option lists with WorkInfo's fields.
                    CohabitingRelative cohabitingRelative = CohabitingRelative.parse(array.optJSONObject(i),
                                                                                     economySectors, positions,
                                                                                     relationDegrees);
                    if (cohabitingRelative != null) {
                        cohabitingRelatives.add(cohabitingRelative);
                    }
                }
            }
            // contactPerson stays null when the key is absent or not an object.
            JSONObject object = from.optJSONObject("contactPerson");
            if (object != null) {
                contactPerson = new ContactPerson(object, relationDegrees);
                // Only absent subkeys count here. A present but empty sub-object still yields a
                // non-null Field and keeps the person. Example: {"fio": {}} keeps the contact,
                // while {} drops it.
                if (contactPerson.getFio() == null && contactPerson.getPhone() == null
                        && contactPerson.getRelationDegree() == null) {
                    contactPerson = null;
                }
            }

            this.adultDependents = Field.parse(from.optJSONObject("adultDependents"));
            this.childrenDependents = Field.parse(from.optJSONObject("childrenDependents"));
            // Same rule for the vehicle: it is kept when at least one of model, number, madeYear
            // or buyYear holds a JSON object.
            object = from.optJSONObject("auto");
            if (object != null) {
                auto = new Auto(object);
                auto = new Auto(object);
                if (auto.getBuyYear() == null && auto.getMadeYear() == null && auto.getModel() == null && auto.getNumber() == null) {
                    auto = null;
                }
            }

            this.otherVehicles = Field.parse(from.optJSONObject("otherVehicles"));

            this.steadWithoutBuildings = Field.parse(from.optJSONObject("steadWithoutBuildings"));
            this.steadWithBuilding = Field.parse(from.optJSONObject("steadWithBuilding"));
            this.flatInHouse = Field.parse(from.optJSONObject("flatInHouse"));
            this.individualHouseForPermanentResidence = Field.parse(from.optJSONObject("individualHouseForPermanentResidence"));
        }

        /**
         * Reads in the order incomes, expenses, contactPerson, cohabitingRelatives, then the
         * Fields. That matches writeToParcel, although the JSON constructor parses the relatives
         * before the contact person.
         */
        protected OtherInfo(Parcel in) {
            incomes = in.createTypedArrayList(MoneyField.CREATOR);
            expenses = in.createTypedArrayList(MoneyField.CREATOR);
            contactPerson = in.readParcelable(Field.class.getClassLoader());
            cohabitingRelatives = in.createTypedArrayList(CohabitingRelative.CREATOR);
            adultDependents = in.readParcelable(Field.class.getClassLoader());
            childrenDependents = in.readParcelable(Field.class.getClassLoader());
            auto = in.readParcelable(Field.class.getClassLoader());
            otherVehicles = in.readParcelable(Field.class.getClassLoader());
            steadWithoutBuildings = in.readParcelable(Field.class.getClassLoader());
            steadWithBuilding = in.readParcelable(Field.class.getClassLoader());
            flatInHouse = in.readParcelable(Field.class.getClassLoader());
            individualHouseForPermanentResidence = in.readParcelable(Field.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeTypedList marks a null list, and createTypedArrayList then returns null. So a
            // section built from null JSON keeps its null lists across the round trip.
            dest.writeTypedList(incomes);
            dest.writeTypedList(expenses);
            dest.writeParcelable(contactPerson, flags);
            dest.writeTypedList(cohabitingRelatives);
            dest.writeParcelable(adultDependents, flags);
            dest.writeParcelable(childrenDependents, flags);
            dest.writeParcelable(auto, flags);
            dest.writeParcelable(otherVehicles, flags);
            dest.writeParcelable(steadWithoutBuildings, flags);
            dest.writeParcelable(steadWithBuilding, flags);
            dest.writeParcelable(flatInHouse, flags);
            dest.writeParcelable(individualHouseForPermanentResidence, flags);
        }

        public List<MoneyField> getIncomes() {
            return incomes;
        }

        public List<MoneyField> getExpenses() {
            return expenses;
        }

        public ContactPerson getContactPerson() {
            return contactPerson;
        }

        public List<CohabitingRelative> getCohabitingRelatives() {
            return cohabitingRelatives;
        }

        public Field getAdultDependents() {
            return adultDependents;
        }

        public Field getChildrenDependents() {
            return childrenDependents;
        }

        public Auto getAuto() {
            return auto;
        }

        public Field getOtherVehicles() {
            return otherVehicles;
        }

        public Field getSteadWithoutBuildings() {
            return steadWithoutBuildings;
        }

        public Field getSteadWithBuilding() {
            return steadWithBuilding;
        }

        public Field getFlatInHouse() {
            return flatInHouse;
        }

        public Field getIndividualHouseForPermanentResidence() {
            return individualHouseForPermanentResidence;
        }

        public static final Creator<OtherInfo> CREATOR = new Creator<OtherInfo>() {
            @Override
            public OtherInfo createFromParcel(Parcel in) {
                return new OtherInfo(in);
            }

            @Override
            public OtherInfo[] newArray(int size) {
                return new OtherInfo[size];
            }
        };
    }

    // One relative sharing the applicant's household: name, birth date, relation, workplace,
    // sector, position and salary. Three of these are dropdowns fed by the shared variants.
    public static class CohabitingRelative implements Parcelable {

        private Field fio;
        private Field birthDate;
        private Field relationDegree;
        private Field orgName;
        private Field economySector;
        private Field position;
        private Field salary;

        /**
         * A null entry gives a null relative, which the OtherInfo loop skips.
         */
        public static CohabitingRelative parse(JSONObject from, Field economySectors, Field positions, Field relationDegrees) {
            return from == null ? null : new CohabitingRelative(from, economySectors, positions, relationDegrees);
        }

        /**
         * Options follow the pattern used elsewhere: the relation degree, economy sector and
         * position each get the shared variant list only when both the parsed field and its
         * variants exist.
         */
        private CohabitingRelative(JSONObject from, Field economySectors, Field positions, Field relationDegrees) {
            this.fio = Field.parse(from.optJSONObject("fio"));
            this.birthDate = Field.parse(from.optJSONObject("birthDate"));
            this.relationDegree = Field.parse(from.optJSONObject("relationDegree"));
            if (relationDegree != null && relationDegrees != null) {
                relationDegree.setValues(relationDegrees.getValues());
            }
            this.orgName = Field.parse(from.optJSONObject("orgName"));
            this.economySector = Field.parse(from.optJSONObject("economySector"));
            if (economySector != null && economySectors != null) {
                economySector.setValues(economySectors.getValues());
            }
            this.position = Field.parse(from.optJSONObject("position"));
            if (position != null && positions != null) {
                position.setValues(positions.getValues());
            }
            this.salary = Field.parse(from.optJSONObject("salary"));
        }

        protected CohabitingRelative(Parcel in) {
            fio = in.readParcelable(Field.class.getClassLoader());
            birthDate = in.readParcelable(Field.class.getClassLoader());
            relationDegree = in.readParcelable(Field.class.getClassLoader());
            orgName = in.readParcelable(Field.class.getClassLoader());
            economySector = in.readParcelable(Field.class.getClassLoader());
            position = in.readParcelable(Field.class.getClassLoader());
            salary = in.readParcelable(Field.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(fio, flags);
            dest.writeParcelable(birthDate, flags);
            dest.writeParcelable(relationDegree, flags);
            dest.writeParcelable(orgName, flags);
            dest.writeParcelable(economySector, flags);
            dest.writeParcelable(position, flags);
            dest.writeParcelable(salary, flags);
        }

        /**
         * parse keeps relatives whose fields are all empty; this reports whether any of the seven
         * has text or a code. Example: a relative with only a salary value gives true; one with
         * seven null fields gives false.
         */
        public boolean hasValues() {
            return nonEmpty(fio) || nonEmpty(birthDate) || nonEmpty(relationDegree)
                    || nonEmpty(orgName) || nonEmpty(economySector)
                    || nonEmpty(position) || nonEmpty(salary);
        }

        public Field getFio() {
            return fio;
        }

        public Field getBirthDate() {
            return birthDate;
        }

        public Field getRelationDegree() {
            return relationDegree;
        }

        public Field getOrgName() {
            return orgName;
        }

        public Field getEconomySector() {
            return economySector;
        }

        public Field getPosition() {
            return position;
        }

        public Field getSalary() {
            return salary;
        }

        public static final Creator<CohabitingRelative> CREATOR = new Creator<CohabitingRelative>() {
            @Override
            public CohabitingRelative createFromParcel(Parcel in) {
                return new CohabitingRelative(in);
            }

            @Override
            public CohabitingRelative[] newArray(int size) {
                return new CohabitingRelative[size];
            }
        };
    }

    // The key of the relatives array inside the otherInfo object, read in the OtherInfo
    // constructor.
    public static final String COHABITING_RELATIVES = "cohabitingRelatives";
}
