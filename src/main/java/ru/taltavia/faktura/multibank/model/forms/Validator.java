/*
 * Holds one validation rule for a form field (a type, a limit or pattern string, and an optional
 * custom message) and checks entered text against lists of such rules. Rules are built from server
 * JSON by parse, by the static factories, or from a Parcel, and keep their type and limit as plain
 * strings. The static validate and validateDates walk a list in order and return the first failing
 * message, or null when everything passes. The get*Message helpers are shared by both checks: a
 * non-empty custom message wins, otherwise a localized resource string is formatted with the
 * limit.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.Field.Input;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.TimeUtils;

public class Validator implements Parcelable {

    public enum ValidatorType {
        REQUIRED, REGEXP, MINLENGTH, MAXLENGTH, MINVALUE, MAXVALUE, SPECIFIC, FORBIDDEN_VALUE;

        /**
         * Maps a type name to its constant by exact, case-sensitive comparison with the enum name.
         * Null, empty or unknown names all fall back to REQUIRED, so "MAXVALUE" gives MAXVALUE but
         * "maxvalue" gives REQUIRED.
         */
        public static ValidatorType getType(String type) {
            if (TextUtils.isEmpty(type)) {
                return REQUIRED;
            } else {
                for (ValidatorType validatorType : values()) {
                    if (type.equals(validatorType.toString())) {
                        return validatorType;
                    }
                }
                return REQUIRED;
            }
        }
    }

    /**
     * Limit or pattern as raw text: a regex for REGEXP, an integer for the length rules, a number
     * or a server date string for the value rules.
     */
    private String value;
    /**
     * Custom error text; when empty, the message helpers build a default from a resource string.
     */
    private String message;
    private ValidatorType type;
    public static final Validator REQUIRED_VALIDATOR = new Validator(ValidatorType.REQUIRED);
    /**
     * Shared rule requiring an amount of at least 0.01, so a zero or empty sum fails on currency
     * and counter boxes.
     */
    public static final Validator SUM_VALIDATOR = minValue(0.01);

    public static final Parcelable.Creator<Validator> CREATOR = new Parcelable.Creator<Validator>() {

        public Validator createFromParcel(Parcel source) {
            return new Validator(source);
        }

        public Validator[] newArray(int size) {
            return new Validator[size];
        }

    };

    /**
     * A null object yields a validator whose type is null; a missing or unknown "type" key becomes
     * REQUIRED through getType.
     */
    protected static Validator parse(JSONObject json) {
        Validator result = new Validator();
        if (json == null) {
            return result;
        }
        result.value = JsonParser.getNullableString(json, "value");
        result.message = JsonParser.getNullableString(json, "message");
        String type = JsonParser.getNullableString(json, "type");
        result.type = ValidatorType.getType(type);

        return result;
    }

    /**
     * The factories turn numbers into strings with String.valueOf, so minLength(3) stores "3" and
     * maxValue(100.0) stores "100.0"; validate parses them back when it checks.
     */
    public static Validator minLength(int length) {
        return new Validator(ValidatorType.MINLENGTH, String.valueOf(length), null);
    }

    public static Validator maxLength(int length) {
        return new Validator(ValidatorType.MAXLENGTH, String.valueOf(length), null);
    }

    public static Validator maxValue(double value) {
        return new Validator(ValidatorType.MAXVALUE, String.valueOf(value), null);
    }

    public static Validator maxValue(String value) {
        return new Validator(ValidatorType.MAXVALUE, value, null);
    }

    public static Validator minValue(double value) {
        return new Validator(ValidatorType.MINVALUE, String.valueOf(value), null);
    }

    public static Validator minValue(String value) {
        return new Validator(ValidatorType.MINVALUE, value, null);
    }

    /**
     * Only a single number is parsed back from this string by validate, so a value such as "0"
     * forbids any input that parses to 0.0.
     */
    public static Validator forbiddenValues(String values) {
        return new Validator(ValidatorType.FORBIDDEN_VALUE, values, null);
    }

    protected Validator() {
    }

    protected Validator(ValidatorType type) {
        this.type = type;
    }

    public Validator(ValidatorType type, String value, String message) {
        this.type = type;
        this.value = value;
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.value);
        dest.writeString(this.message);
        dest.writeString(type == null ? null : type.name());
    }

    /**
     * The type is read back through getType, so a null type written by writeToParcel returns as
     * REQUIRED.
     */
    protected Validator(Parcel in) {
        this.value = in.readString();
        this.message = in.readString();
        this.type = ValidatorType.getType(in.readString());
    }

    public ValidatorType getType() {
        return type;
    }

    /**
     * Hook for the SPECIFIC type: a non-empty return is used as the error message by validate.
     * This base version never fails.
     */
    protected String specificValidate(String value) {
        return null;
    }

    public String getMessage() {
        return message;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the first failing message in list order, or null when the input kind is null, the
     * list is null or empty, or every rule passes. Each rule type applies only to certain input
     * kinds, chosen by the flags computed first.
     */
    public static String validate(Context context, List<Validator> validators, String value, Input input, boolean isAdditional) {
        if (input != null && validators != null && !validators.isEmpty()) {
            boolean checkValues = true;
            // Agreement and checkbox fields carry no typed value, so REQUIRED is skipped for them.
            if (input == Input.AGREEMENT || input == Input.CHECKBOX) {
                checkValues = false;
            }

            boolean isTextBox = input == Input.TEXTBOX || input == Input.MEMO || input == Input.CURRENCYBOX || input == Input.COUNTERBOX;
            // numeric limits apply to currency and counter boxes always, to other text boxes only when additional
            boolean checkNumbers = isTextBox && (isAdditional || input == Input.CURRENCYBOX || input == Input.COUNTERBOX);

            // Regex rules apply to text boxes and to the two mobile number boxes.
            boolean isPhoneAdditional = isTextBox || input == Input.MOBILEBOX || input == Input.NEWMOBILEBOX;
            for (Validator validator : validators) {
                // A validator whose type is null, such as one from parse(null), makes this switch
                // throw a NullPointerException.
                switch (validator.getType()) {
                    case REQUIRED:
                        if (checkValues && TextUtils.isEmpty(value)) {
                            return getRequiredMessage(validator.getMessage(), context);
                        }
                        break;
                    case REGEXP:
                        if (isPhoneAdditional) {
                            if (value == null) {
                                // A null value is checked as empty text, so a pattern that accepts
                                // empty input still passes.
                                value = "";
                            }
                            try {
                                // String.matches needs the whole value to match, so pattern
                                // "\\d{3}" accepts "123" but not "1234".
                                if (!value.matches(validator.getValue())) {
                                    return getRegexpMessage(validator.getMessage(), context);
                                }
                            } catch (PatternSyntaxException e) {
                                // A malformed pattern is recorded and the rule is skipped rather
                                // than failing the field.
                                FakturaApp.crashlytics.recordException(e);
                            }
                        }
                        break;
                    case MINLENGTH:
                        if (isTextBox) {
                            // If the limit can't be parsed it stays at Integer.MIN_VALUE, so only
                            // a null value then fails. With limit "3", input "ab" has length 2 < 3
                            // and fails.
                            int length = Integer.MIN_VALUE;
                            try {
                                length = Integer.valueOf(validator.getValue());
                            } catch (NumberFormatException e) {
                                FakturaApp.crashlytics.recordException(e);
                            }
                            if (value == null || value.length() < length) {
                                return getMinLengthMessage(validator.getMessage(), length, context);
                            }
                        }
                        break;
                    case MAXLENGTH:
                        // An unparseable limit leaves Integer.MAX_VALUE, so the rule never fails;
                        // null input always passes this rule.
                        int length = Integer.MAX_VALUE;
                        if (isTextBox) {
                            try {
                                length = Integer.valueOf(validator.getValue());
                            } catch (NumberFormatException e) {
                                FakturaApp.crashlytics.recordException(e);
                            }
                            if (value != null && value.length() > length) {
                                return getMaxLengthMessage(validator.getMessage(), length, context);
                            }
                        }
                        break;
                    case MINVALUE:
                        if (isTextBox) {
                            double minDouble = Double.MIN_VALUE;
                            try {
                                minDouble = Double.valueOf(validator.getValue());
                            } catch (NumberFormatException e) {
                                FakturaApp.crashlytics.recordException(e);
                            }
                            // Input that isn't a number yields null here, which fails the minimum
                            // check when checkNumbers is set, so "abc" in a currency box is
                            // rejected.
                            Double valueDouble = NumberUtils.parseDouble(value, null);
                            // checkNumbers sits inside the isTextBox branch, so on a plain text
                            // box without isAdditional the parse happens but no limit is enforced.
                            if (checkNumbers && (valueDouble == null || valueDouble < minDouble)) {
                                return getMinValueMessage(validator.getMessage(), minDouble, context);
                            }
                        }
                        break;
                    case MAXVALUE:
                        if (isTextBox) {
                            double maxDouble = Double.MAX_VALUE;
                            try {
                                maxDouble = Double.valueOf(validator.getValue());
                            } catch (NumberFormatException e) {
                                FakturaApp.crashlytics.recordException(e);
                            }
                            Double valueDouble = NumberUtils.parseDouble(value, null);
                            // Unlike the minimum, empty or non-numeric input passes the maximum.
                            // With limit "100", input "150" fails and "100" passes.
                            if (checkNumbers && valueDouble != null && valueDouble > maxDouble) {
                                return getMaxValueMessage(validator.getMessage(), maxDouble, context);
                            }
                        }
                        break;
                    case FORBIDDEN_VALUE:
                        if (isTextBox) {
                            // An unparseable forbidden value leaves 0.0 as the number compared
                            // against, so then any input that parses to zero fails.
                            double forbiddenValue = 0.0;
                            try {
                                forbiddenValue = Double.valueOf(validator.getValue());
                            } catch (NumberFormatException e) {
                                FakturaApp.crashlytics.recordException(e);
                            }
                            Double valueDouble = NumberUtils.parseDouble(value, null);
                            // Exact double comparison: "0.00" and "0" both parse to 0.0 and match
                            // a forbidden "0".
                            if (checkNumbers && valueDouble != null && valueDouble.doubleValue() == forbiddenValue) {
                                return getForbiddenValueMessage(validator.getMessage(), NumberUtils.formatNumber(forbiddenValue), context);
                            }
                        }
                        break;
                    case SPECIFIC:
                        // Runs for every input kind, with the value as given; subclasses override
                        // specificValidate to supply their own check.
                        String valid = validator.specificValidate(value);
                        if (!TextUtils.isEmpty(valid)) {
                            return valid;
                        }
                }
            }
        }
        return null;
    }

    /**
     * Date variant of the value rules: the limit and the value are both parsed with
     * TimeUtils.parseDateFromServer and compared as dates. No input-kind gating is done, and a
     * rule is skipped when either date fails to parse.
     */
    public static String validateDates(Context context, List<Validator> validators, String value) {
        if (validators != null && !validators.isEmpty()) {
            for (Validator validator : validators) {
                switch (validator.getType()) {
                    case MINVALUE:
                        Date minDate = null;
                        Date valueDate = null;
                        try {
                            minDate = TimeUtils.parseDateFromServer(validator.getValue());
                            valueDate = TimeUtils.parseDateFromServer(value);
                        } catch (NumberFormatException e) {
                            FakturaApp.crashlytics.recordException(e);
                        }
                        if (valueDate != null && minDate != null && valueDate.before(minDate)) {
                            // The limit is shown as its raw server string, not reformatted, since
                            // the message helpers take it as text.
                            return getMinValueMessage(validator.getMessage(), validator.getValue(), context);
                        }
                        break;
                    case MAXVALUE:
                        Date maxDate = null;
                        // valueDate was declared in the MINVALUE case; switch cases share one
                        // scope, so it is reassigned here rather than declared again.
                        valueDate = null;
                        try {
                            maxDate = TimeUtils.parseDateFromServer(validator.getValue());
                            valueDate = TimeUtils.parseDateFromServer(value);
                        } catch (NumberFormatException e) {
                            FakturaApp.crashlytics.recordException(e);
                        }
                        if (maxDate != null && valueDate != null && valueDate.after(maxDate)) {
                            return getMaxValueMessage(validator.getMessage(), validator.getValue(), context);
                        }
                        break;
                    case FORBIDDEN_VALUE:
                        Date forbiddenDate = null;
                        valueDate = null;
                        try {
                            forbiddenDate = TimeUtils.parseDateFromServer(validator.getValue());
                            valueDate = TimeUtils.parseDateFromServer(value);
                        } catch (NumberFormatException e) {
                            FakturaApp.crashlytics.recordException(e);
                        }
                        // Date.equals compares to the millisecond, so the value must parse to
                        // exactly the forbidden instant.
                        if (forbiddenDate != null && valueDate != null && valueDate.equals(forbiddenDate)) {
                            return getForbiddenValueMessage(validator.getMessage(), validator.getValue(), context);
                        }
                        break;
                    // These types have no meaning for dates and are accepted without a check.
                    case REQUIRED:
                    case MINLENGTH:
                    case MAXLENGTH:
                    case REGEXP:
                }
            }
        }
        return null;
    }

    public static String getRequiredMessage(String message, Context context) {
        if (TextUtils.isEmpty(message)) {
            return context.getString(R.string.empty_field);
        } else {
            return message;
        }
    }

    public static String getRegexpMessage(String message, Context context) {
        if (TextUtils.isEmpty(message)) {
            return context.getString(R.string.check_value);
        } else {
            return message;
        }
    }

    public static String getMinLengthMessage(String message, int minLength, Context context) {
        if (TextUtils.isEmpty(message)) {
            // The resource string is formatted with the limit as its argument, e.g. 3 for a
            // minimum length of three.
            return context.getString(R.string.length_should_not_be_less_then, minLength);
        } else {
            return message;
        }
    }

    public static String getMaxLengthMessage(String message, int minLength, Context context) {
        if (TextUtils.isEmpty(message)) {
            return context.getString(R.string.length_should_be_less_then, minLength);
        } else {
            return message;
        }
    }

    public static String getMinValueMessage(String message, double minValue, Context context) {
        // Formats the number with NumberUtils.formatNumber and delegates to the string overload,
        // which validateDates calls directly with a raw date.
        return getMinValueMessage(message, NumberUtils.formatNumber(minValue), context);
    }

    public static String getMinValueMessage(String message, String minValue, Context context) {
        if (TextUtils.isEmpty(message)) {
            return context.getString(R.string.value_should_not_be_less_then, minValue);
        } else {
            return message;
        }
    }

    public static String getMaxValueMessage(String message, double minValue, Context context) {
        return getMaxValueMessage(message, NumberUtils.formatNumber(minValue), context);
    }

    public static String getMaxValueMessage(String message, String minValue, Context context) {
        if (TextUtils.isEmpty(message)) {
            return context.getString(R.string.value_should_be_less_then, minValue);
        } else {
            return message;
        }
    }

    public static String getForbiddenValueMessage(String message, String minValue, Context context) {
        if (TextUtils.isEmpty(message)) {
            return context.getString(R.string.value_should_not_be, minValue);
        } else {
            return message;
        }
    }

}
