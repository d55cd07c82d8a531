/*
 * Factory methods that build Validator instances for form fields. Most pair a regular expression
 * with a localized error message under ValidatorType.REGEXP. A few subclass Validator as SPECIFIC
 * and override specificValidate, returning the message on failure and null on success. Nearly
 * every factory returns null for a null context, but getPrefixDoubleZeroValidator and
 * getSmsCodeValidator read strings from it directly and need a non-null one. Many patterns start
 * with the alternative ^$, so an empty value passes them.
 */
package ru.taltavia.faktura.multibank.util;

import android.content.Context;
import android.text.TextUtils;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.forms.Validator;

@SuppressWarnings("ALL")
public class ValidatorUtils {

    /**
     * Character class of Latin and Cyrillic letters, digits, № and punctuation. The Java escapes
     * become regex \\ for a backslash, \r and \n for line breaks and \[ \] for brackets, and ",-."
     * is a range covering comma, hyphen and period. The trailing * lets an empty value match.
     */
    public static final String NAME_PATTERN = "[ a-zA-Zа-яА-Я0-9№ёЁ!\"#$%&'()*+,-.\\\\/:;<=>?@^_`{|}~\\r\\n\\[\\]]*";
    /**
     * Letters of both alphabets with space, apostrophe and hyphen, but no digits.
     */
    private static final String NAME_DP_PATTERN = "[ a-zA-Zа-яА-ЯёЁ'-]*";
    /**
     * Cyrillic letters only, with space, apostrophe and hyphen.
     */
    private static final String NAME_LOAN_PATTERN = "[ а-яА-ЯёЁ'-]*";
    /**
     * Latin letters and digits with space, apostrophe and hyphen.
     */
    private static final String CARDHOLDER_PATTERN = "[ a-zA-Z0-9'-]*";

    /**
     * Adds Cyrillic letters, double quote and braces to the characters LATIN allows; here \r and
     * \n are literal characters in the string.
     */
    private static final String SWIFTX = "[А-Яа-яЁёA-Za-z0-9/?:().,'\"+{}\r\n -]*";
    private static final String LATIN = "[ 0-9a-zA-Z'()+,-./:?\\r\\n]*";

    // Full name of two to five Cyrillic words separated by single spaces
    private static final String NAME_SUBSCRIPTION_PATTERN = "^[а-яА-ЯёЁ\\\\-]+ ([а-яА-ЯёЁ\\\\-]+ )" +
            "{0,3}[а-яА-ЯёЁ\\\\-]+$";

    public static Validator getNamePatternValidator(Context context) {
        // The valid_chars text is inserted into the enumeration template to form the message.
        return context == null ? null : new Validator(Validator.ValidatorType.REGEXP, NAME_PATTERN,
                context.getString(R.string.enabled_chars_with_enumaration, context.getString(R.string.valid_chars)));
    }

    public static Validator getNameDpPatternValidator(Context context) {
        return context == null ? null : new Validator(Validator.ValidatorType.REGEXP, NAME_DP_PATTERN,
                context.getString(R.string.enabled_chars_dp_name));
    }

    public static Validator getNameLoanPatternValidator(Context context) {
        return context == null ? null : new Validator(Validator.ValidatorType.REGEXP, NAME_LOAN_PATTERN,
                context.getString(R.string.enabled_chars_loan_name));
    }

    public static Validator getNameSubscriptionPatternValidator(Context context) {
        return context == null ? null : new Validator(Validator.ValidatorType.REGEXP, NAME_SUBSCRIPTION_PATTERN,
                context.getString(R.string.enabled_chars_subscription_name));
    }

    public static Validator getCardholderValidator(Context context) {
        return context == null ? null : new Validator(Validator.ValidatorType.REGEXP, CARDHOLDER_PATTERN,
                context.getString(R.string.enabled_chars_cardholder));
    }

    /**
     * Только русские и латинские буквы и цифры
     */
    public static Validator getRusEngDigitsValidator(Context context) {
        return context == null ? null : new Validator(Validator.ValidatorType.REGEXP,
                "^$|[a-zA-Zа-яА-Я0-9ёЁ]+$",
                context.getString(R.string.enabled_rus_eng_digits_symbols));
    }

    /**
     * Длина поля 20 или от 20 до 25 цифр
     */
    public static Validator getAccountValidator(Context context, boolean length20) {
        // The same flag selects both the pattern and its matching message, and the ^$ branch still
        // accepts an empty value.
        return context == null ? null : new Validator(Validator.ValidatorType.REGEXP,
                length20 ? "^$|\\d{20}$" : "^$|\\d{20,25}$",
                context.getString(length20 ? R.string.length_20_digits
                        : R.string.length_from_20_to_25_digits));
    }

    /**
     * УИП для компаний
     */
    public static Validator getUipValidator(Context context) {
        // One or more letters of both alphabets, digits or / | - _ % . , ( ) : ; characters; an
        // empty value passes through ^$.
        return context == null ? null : new Validator(Validator.ValidatorType.REGEXP,
                "^$|[a-zA-Zа-яА-Я0-9ёЁ\\/\\|\\-_%.,():;]+$",
                context.getString(R.string.enabled_uip, context.getString(R.string.uip_valid_chars)));
    }

    /**
     * ИНН 5 или 10 или 12 цифр
     */
    public static Validator getInnValidator(Context context) {
        // This pattern has no ^$ alternative, unlike the budget INN and both KPP patterns.
        return context == null ? null : new Validator(Validator.ValidatorType.REGEXP,
                "^\\d{5}|\\d{10}|\\d{12}$",
                context.getString(R.string.length_5_xor_10_xor_12_digits));
    }

    /**
     * ИНН 10 цифр (для бюджетов)
     */
    public static Validator getBudgetInnValidator(Context context) {
        // Exactly ten digits, or empty.
        return context == null ? null : new Validator(Validator.ValidatorType.REGEXP,
                "^$|\\d{10}$",
                context.getString(R.string.length_10_digits));
    }

    /**
     * КПП 9 символов (6-й может быть буквой) или 0
     */
    public static Validator getKppValidator(Context context) {
        // Nine characters, five digits, one letter or digit, then three digits, as in "12345A789";
        // a lone "0" is also listed as an alternative.
        return context == null ? null :
                new Validator(Validator.ValidatorType.REGEXP,
                        "^$|\\d{5}[a-zA-Zа-яА-Я0-9]\\d{3}|0$",
                        context.getString(R.string.length_9_with_6th_letter));
    }

    /**
     * КПП 9 символов (6-й может быть буквой) (для бюджетов)
     */
    public static Validator getBudgetKppValidator(Context context) {
        // Same nine-character form as getKppValidator, without the "0" alternative.
        return context == null ? null :
                new Validator(Validator.ValidatorType.REGEXP,
                        "^$|\\d{5}[a-zA-Zа-яА-Я0-9]\\d{3}$",
                        context.getString(R.string.length_9_with_6th_letter));
    }

    /**
     * Значение не должно начинаться с двух нулей
     */
    public static Validator getPrefixDoubleZeroValidator(final Context context) {
        return new Validator(Validator.ValidatorType.SPECIFIC, null,
                context.getString(R.string.prefix_double_zero)) {
            @Override
            protected String specificValidate(String text) {
                // Null text passes; "0012" fails with the message, while "0120" passes.
                return (text != null) && text.startsWith("00") ? getMessage() : null;
            }
        };
    }

    public static Validator getUtilityOrderIdValidator(Context context) {
        // Two digits, two Cyrillic letters and six digits, then -NN-NNNN, as in
        // "12АБ345678-01-2345".
        return context == null ? null :
                new Validator(Validator.ValidatorType.REGEXP,
                        "^$|\\d{2}[А-Яа-я]{2}\\d{6}-\\d{2}-\\d{4}$",
                        context.getString(R.string.utility_order_id_validator));
    }

    public static Validator getUtilityServiceCodeValidator(Context context) {
        // Same ten-character prefix followed by -NN, as in "12АБ345678-01".
        return context == null ? null :
                new Validator(Validator.ValidatorType.REGEXP,
                        "^$|\\d{2}[А-Яа-я]{2}\\d{6}-\\d{2}$",
                        context.getString(R.string.service_code_validator));
    }

    public static Validator getUtilityUnifiedAccountNumberValidator(Context context) {
        // Only the ten-character prefix, as in "12АБ345678".
        return context == null ? null :
                new Validator(Validator.ValidatorType.REGEXP,
                        "^$|\\d{2}[А-Яа-я]{2}\\d{6}$",
                        context.getString(R.string.unified_account_number_validator));
    }

    public static Validator getSmsCodeValidator(Context context) {
        // A Unicode letter followed by up to seven letters or digits, so one to eight characters
        // starting with a letter.
        return new Validator(Validator.ValidatorType.REGEXP,
                "^$|\\p{L}(\\p{L}|\\d){0,7}",
                context.getString(R.string.sms_code_validator));
    }

    public static Validator getSwiftXValidator(Context context, boolean enableLatin) {
        // enableLatin selects the LATIN set and its message; otherwise SWIFTX and its own message
        // are used.
        return context == null ? null : enableLatin
                ? new Validator(Validator.ValidatorType.REGEXP, LATIN,
                context.getString(R.string.enabled_chars_swift_latin_name))
                : new Validator(Validator.ValidatorType.REGEXP, SWIFTX,
                context.getString(R.string.enabled_chars_swift_name));
    }

    public static Validator getSwiftAccountValidator(Context context) {
        // Digits, Latin letters, hyphen, slash and period, in any number including none.
        return context == null ? null : new Validator(Validator.ValidatorType.REGEXP,
                "[0-9a-zA-Z\\-\\/\\.]*",
                context.getString(R.string.enabled_chars_swift_account));
    }

    public static Validator getMinTwoWordsValidator(final Context context) {
        return context == null ? null : new Validator(Validator.ValidatorType.SPECIFIC, null,
                context.getString(R.string.check_value)) {
            @Override
            protected String specificValidate(String text) {
                // Empty text passes; otherwise the trimmed text must contain a space, so "abc"
                // fails and "abc def" passes.
                return TextUtils.isEmpty(text) || text.trim().contains(" ") ?
                        null : getMessage();
            }
        };
    }

    public static Validator getMinThreeWordsValidator(final Context context) {
        return context == null ? null : new Validator(Validator.ValidatorType.SPECIFIC, null,
                context.getString(R.string.check_value)) {
            @Override
            protected String specificValidate(String text) {
                // Empty text is accepted, as in getMinTwoWordsValidator.
                if (TextUtils.isEmpty(text)) {
                    return null;
                }

                text = text.trim();
                // Splitting on single spaces leaves empty pieces where spaces repeat; they are
                // skipped, so "a  b c" gives "a", "", "b", "c" and still reaches three words.
                String[] arr = text.split(" ");
                int count = 0;
                for (String word : arr) {
                    if (word.length() > 0) {
                        count++;
                    }
                    // Returns as soon as the third non-empty word is counted; fewer than three
                    // words reach the message below.
                    if (count == 3) {
                        return null;
                    }
                }
                return getMessage();
            }
        };
    }
}
