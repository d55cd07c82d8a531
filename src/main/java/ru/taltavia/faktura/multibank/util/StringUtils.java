/*
 * Builds display strings: it joins non-empty pieces with a separator, picks the Russian plural
 * form of a word after a number, and formats days, addresses, phone numbers, distances, deposit
 * hints and from/to ranges. Most count formatters pass a three-element string array resource to
 * getNameByQuantity, then put the count and the chosen word together with String.format. Text
 * comes from resources, either through a passed Context or through FakturaApp.getContext(). A null
 * result, rather than an empty string, usually means there was nothing to join or format.
 */
package ru.taltavia.faktura.multibank.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;

public class StringUtils {

	/**
	 * Конкатенирует переданные строки, разделяя одной "\n".
	 * Пустые и нуловые строки игнорятся
	 */
	public static String join(String... args) {
		// Returns null, not "", when every argument is null or empty.
		return unite("\n", args);
	}

	/**
	 * Объединяет переданные строки с указанным разделителем
	 */
	public static String unite(String separator, String... args) {
		// sb stays null until the first non-empty piece arrives, which is how input with only
		// empty pieces yields null instead of "".
		StringBuilder sb = null;
		for (String s : args) {
			if (s != null && s.length() != 0) {
				if (sb == null) {
					sb = new StringBuilder();
				}
				// The separator goes only between kept pieces, e.g. unite(", ", "a", null, "",
				// "b") gives "a, b".
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(s);
			}
		}
		return sb != null ? sb.toString() : null;
	}

	/**
	 * Объединяет элементы списка с указанным разделителем
	 */
	public static String uniteList(String separator, ArrayList<?> list) {
		StringBuilder temp = null;
		// Only null items are skipped, and every other item is appended through its toString. An
		// empty-string item after a kept item still gets a separator, e.g. ["a", "", "b"] with "-"
		// gives "a--b". A null list throws NullPointerException from the for-each loop.
		for (Object item : list) {
			if (item == null) {
				continue;
			}
			if (temp == null) {
				temp = new StringBuilder();
			}
			if (temp.length() > 0) {
				temp.append(separator);
			}
			temp.append(item);
		}
		return temp != null ? temp.toString() : null;
	}

	/**
	 * Выбирает правильную форму слова после количественного числительного
	 *
	 * @param number    любое число
	 * @param variation три варианта написания слова. Пример: {"рублей", "рубль", "рубля"}
	 * @return строка из массива переданных вариаций
	 */
	public static String getNameByQuantity(double number, String[] variation) {
		// Any fractional amount takes the third form, e.g. 2.5 gives variation[2]. Whole values go
		// to the long overload, so 5.0 is handled like 5.
		number = Math.abs(number);
		double x = number - (long) number;
		if (x > 0) {
			return variation[2];
		} else {
			return getNameByQuantity((long) number, variation);
		}
	}

	/**
	 * Выбирает правильную форму слова после количественного числительного
	 *
	 * @param number    любое число
	 * @param variation три варианта написания слова. Пример: {"рублей", "рубль", "рубля"}
	 * @return строка из массива переданных вариаций
	 */
	public static String getNameByQuantity(long number, String[] variation) {
		// Numbers whose last two digits are 10–19 take form 0. Otherwise a last digit of 1 takes
		// form 1, 2–4 takes form 2, and 0 or 5–9 take form 0. Examples: 11 gives variation[0], 21
		// gives variation[1], 23 gives variation[2], 25 gives variation[0]. The array must have at
		// least three elements.
		long n = Math.abs(number);
		int m100 = (int) (n % 100);
		int m10 = (int) (n % 10);
		if (m100 / 10 == 1) {
			return variation[0];
		} else if (m10 == 1) {
			return variation[1];
		} else if (m10 == 2 || m10 == 3 || m10 == 4) {
			return variation[2];
		} else {
			return variation[0];
		}
	}

	/**
	 * Форматирует оставшееся количество дней
	 * @param days количество дней
	 */
	public static String formatLimitDays(Context ctx, long days) {
		// Both words agree with the same count, giving "<remain word> <days> <days word>". Here
		// days is printed raw with %d, while the other count formatters go through
		// NumberUtils.formatInteger.
		String okNameFrom = getNameByQuantity(days, ctx.getResources().getStringArray(R.array.remain));
		String dayDaysName = getNameByQuantity(days, ctx.getResources().getStringArray(R.array.days));
		return String.format(Locale.getDefault(), "%s %d %s", okNameFrom, days, dayDaysName);
	}

	/**
	 * Создает строку со словом после числительного в правильном падеже
	 */
	public static String formatDaysUp(Context ctx, int days) {
		// Same pattern as formatDays, but the word forms come from R.array.days_up.
		String okNameDaysUp = getNameByQuantity(days, ctx.getResources().getStringArray(R.array.days_up));
		return String.format(Locale.getDefault(), "%s %s", NumberUtils.formatInteger(days), okNameDaysUp);
	}

	/**
	 * Создает строку со словом после числительного в правильном падеже
	 */
	public static String formatDays(Context ctx, int days) {
		String okNameDays = getNameByQuantity(days, ctx.getResources().getStringArray(R.array.days));
		return String.format(Locale.getDefault(), "%s %s", NumberUtils.formatInteger(days), okNameDays);
	}

	/**
	 * Создает строку со словом после числительного в правильном падеже
	 */
	public static String formatServices(Context ctx, int days) {
		// The parameter named days is the count of services here, and its word forms come from
		// R.array.services.
		String okNameDays = getNameByQuantity(days, ctx.getResources().getStringArray(R.array.services));
		return String.format(Locale.getDefault(), "%s %s", NumberUtils.formatInteger(days), okNameDays);
	}

	/**
	 * Only a non-empty building, house or room gets its short label prefix; empty ones pass
	 * through unchanged. unite then drops null or empty parts, so the result is null when all six
	 * parts are empty.
	 */
	public static String formatAddress(String city, String street, String area, String building, String house, String room) {
		return StringUtils.unite(", ",
				city,
				street,
				area,
				(TextUtils.isEmpty(building) ? building : FakturaApp.getContext().getString(R.string.loan_building_short) + " " + building),
				(TextUtils.isEmpty(house) ? house : FakturaApp.getContext().getString(R.string.loan_house_short) + " " + house),
				(TextUtils.isEmpty(room) ? room : FakturaApp.getContext().getString(R.string.loan_office_short) + " " + room)
		);
	}

	/**
	 * Puts "+" first, a space after the characters at indexes 0 and 3, and a dash after indexes 6
	 * and 8. For example, "79161234567" becomes "+7 916 123-45-67". Characters are not checked,
	 * and digits must not be null.
	 */
	public static String formatRussianPhone(String digits) {
		StringBuilder sb = new StringBuilder("+");

		char[] chars = digits.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			sb.append(c);
			if (i == 0 || i == 3) {
				sb.append(" ");
			}
			if (i == 6 || i == 8) {
				sb.append("-");
			}
		}
		return sb.toString();
	}

	/**
	 * The digits are first cut down to the last ten, then a fixed "+7" prefix is added. For
	 * example, "8 (916) 123-45-67" becomes "9161234567", which gives "+7 (916) 123-4567". A null
	 * result or one with fewer than ten digits is returned as is, without the prefix.
	 */
	public static String formatPhoneNumber(String phoneNumber) {
		String formatPhone = aidPhoneNumber(phoneNumber);
		if (formatPhone == null || formatPhone.length() < 10) {
			return formatPhone;
		} else {
			return "+7 (" + formatPhone.substring(0, 3) + ") " + formatPhone.substring(3, 6) + "-" + formatPhone.substring(6);
		}
	}

	private static String aidPhoneNumber(String phoneNumber) {
		if (phoneNumber == null) {
			return null;
		}

		// Delete all extra symbols
		phoneNumber = phoneNumber.replaceAll("[^0-9]", "");

		// Delete all numbers except last 10
		if (phoneNumber.length() > 10) {
			phoneNumber = phoneNumber.substring(phoneNumber.length() - 10);
		}
		return phoneNumber;
	}

	/**
	 * Below 1000 it shows whole meters, below 10000 whole kilometers plus the leftover meters, and
	 * otherwise whole kilometers only. Each part is truncated by an int cast: 2350.7 gives "2 <km>
	 * 350 <m>" and 12500 gives "12 <km>". A null context gives "".
	 */
	public static String formatDist(Context ctx, double distance) {
		if (ctx == null) {
			return "";
		}
		String m = ctx.getString(R.string.meter);
		String km = ctx.getString(R.string.kilometer);
		if (distance < 1000) {
			return (int) distance + " " + m;
		} else if (distance < 10000) {
			return ((int) (distance / 1000d)) + " " + km + " " + ((int) (distance % 1000)) + " " + m;
		} else {
			return ((int) (distance / 1000d)) + " " + km;
		}
	}

	/**
	 * Returns null when both the number and the name are empty. A non-empty number gets a "№ "
	 * prefix. desc chooses the short or the full template, which is filled with the number and
	 * then the name.
	 */
	public static String generateHint(String depositNumber, String depositName, boolean desc) {
		if (TextUtils.isEmpty(depositNumber) && TextUtils.isEmpty(depositName)) {
			return null;
		}
		if (!TextUtils.isEmpty(depositNumber)) {
			depositNumber = "№ " + depositNumber;
		}
		String hint = String.format(FakturaApp.getContext().getString(desc ? R.string.deposit_short_hint : R.string.deposit_hint), depositNumber, depositName);
		// With no name, the last four characters of the formatted hint are cut off, which removes
		// whatever the template places at its end.
		if (TextUtils.isEmpty(depositName)) {
			hint = hint.substring(0, hint.length() - 4);
		}
		return hint;
	}

	/**
	 * Appends rather than replaces: (null, "b") gives "b", ("a", "b") gives "a b", and ("a", null)
	 * gives "a".
	 */
	public static String nvlString(String varString, String nullString) {
		if (nullString != null) {
			if (varString == null) {
				varString = nullString;
			} else {
				varString += " " + nullString;
			}
		}
		return varString;
	}

	/**
	 * Only an upper bound gives "<to> too", only a lower bound gives "<from> from", and both give
	 * "<from> from <to_lower> too". The result is null when both are null.
	 */
	public static String generateFromTo(Context ctx, Double from, Double too) {
		if (from == null && too == null) {
			return null;
		}

		if (from == null) {
			return ctx.getString(R.string.to) + " " + NumberUtils.formatSum(too);
		}

		String string = ctx.getString(R.string.from);
		if (too == null) {
			return string + " " + NumberUtils.formatSum(from);
		}

		return string + " " + NumberUtils.formatSum(from) + " " + ctx.getString(R.string.to_lower) + " " + NumberUtils.formatSum(too);
	}

	/**
	 * Same cases as the Double overload, but the numbers go through NumberUtils.formatInteger.
	 */
	public static String generateFromTo(Context ctx, Integer from, Integer too) {
		if (from == null && too == null) {
			return null;
		}

		if (from == null) {
			return ctx.getString(R.string.to) + " " + NumberUtils.formatInteger(too);
		}

		String string = ctx.getString(R.string.from);
		if (too == null) {
			return string + " " + NumberUtils.formatInteger(from);
		}

		return string + " " + NumberUtils.formatInteger(from) + " " + ctx.getString(R.string.to_lower) + " " + NumberUtils.formatInteger(too);
	}

	/**
	 * An empty string counts as missing here. Each case fills its own template resource, instead
	 * of joining words with spaces.
	 */
	public static String generateFromTo(Context ctx, String from, String too) {
		if (TextUtils.isEmpty(from) && TextUtils.isEmpty(too)) {
			return null;
		}

		if (TextUtils.isEmpty(from)) {
			return ctx.getString(R.string.to_lower_value, too);
		}

		if (TextUtils.isEmpty(too)) {
			return ctx.getString(R.string.since, from);
		}
		return ctx.getString(R.string.since_to_value, from, too);
	}

	public static String generateFromToAmounts(Context ctx, Double from, Currency currencyFrom, Double to, Currency currencyTo){
		// Differs from generateFromToAmountsWithDash only in the template used when both bounds
		// are present.
		return generateFromToAmounts(ctx, from, currencyFrom, to, currencyTo, R.string.from_to_value, R.string.from_lower_value, R.string.to_lower_value);
	}

	public static String generateFromToAmountsWithDash(Context ctx, Double from, Currency currencyFrom, Double to, Currency currencyTo){
		return generateFromToAmounts(ctx, from, currencyFrom, to, currencyTo, R.string.full_template, R.string.from_lower_value, R.string.to_lower_value);
	}

	/**
	 * A bound counts as present only when both its amount and its currency are non-null, and the
	 * result is null when neither is present.
	 */
	private static String generateFromToAmounts(Context ctx, Double from, Currency currencyFrom, Double to, Currency currencyTo, int templateFromTo, int templateFrom, int templateTo) {
		if ((from == null || currencyFrom == null) && (to == null || currencyTo == null))
			return null;

		if ((from != null && currencyFrom != null) && to == null || currencyTo == null) {
			return ctx.getString(templateFrom, NumberUtils.formatSum(from) + " " + currencyFrom.getCurrencySymbol());
		} else if ((from == null || currencyFrom == null) && to != null && currencyTo != null) {
			return ctx.getString(templateTo, NumberUtils.formatSum(to) + " " + currencyTo.getCurrencySymbol());
		} else if ((from != null && currencyFrom != null) && to != null && currencyTo != null) {
            // When both bounds have the same currency, the symbol is printed once, after the upper
            // amount. Unboxing to double makes the equality test compare values, not Double
            // references, so equal amounts collapse to one value: 100 and 100 give "<100>
            // <symbol>".
            if (currencyFrom.equals(currencyTo)){
                double dFrom = from;
                double dTo = to;
                if (dFrom == dTo){
                    return NumberUtils.formatSum(from) + " " + currencyFrom.getCurrencySymbol();
                }
                return ctx.getString(templateFromTo, NumberUtils.formatSum(from), NumberUtils.formatSum(to) + " " + currencyFrom.getCurrencySymbol());
            }
			// With different currencies, each amount carries its own symbol.
			return ctx.getString(templateFromTo, NumberUtils.formatSum(from) + " " + currencyFrom.getCurrencySymbol(), NumberUtils.formatSum(to) + " " + currencyTo.getCurrencySymbol());
		}
		return null;
	}

	/**
	 * @return true, если обе строки пустые или обе одинаковые без учета регистра,
	 * false в остальных случаях
	 */
	public static boolean compare(String str1, String str2) {
		// null and "" count as equal, so compare(null, "") is true. Otherwise the result is
		// equalsIgnoreCase, which is false when str2 is null.
		return TextUtils.isEmpty(str1) && TextUtils.isEmpty(str2) ||
				(str1 != null && str1.equalsIgnoreCase(str2));
	}

	public static String defaultIfEmpty(String str, String newStr) {
		return TextUtils.isEmpty(str) ? newStr : str;
	}

	/**
	 * Случайная строка указанной длины из символов UUID
	 *
	 * @param length - длина
	 * @return случайно сгенерированная строка
	 */
	public static String random(int length) {
		// Appends whole random UUID strings until the length is reached, then truncates. The
		// output therefore holds only hex digits and hyphens. A length of 0 gives "", and a
		// negative length makes substring throw.
		String res = "";
		while (res.length() < length) {
			res += UUID.randomUUID().toString();
		}
		return res.substring(0, length);
	}

	/**
	 * @return Последние {@code count} символов строки
	 */
	public static String getLastDigits(String source, int count) {
		// A null or empty source gives "". A count equal to or greater than the length returns the
		// whole string.
		if (TextUtils.isEmpty(source)) {
			return "";
		} else if (source.length() > count) {
			return source.substring(source.length() - count);
		} else {
			return source;
		}
	}

	public static String emptyIfNull(String str) {
		return str == null ? "" : str;
	}
}
