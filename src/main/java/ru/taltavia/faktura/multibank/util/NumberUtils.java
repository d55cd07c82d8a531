package ru.taltavia.faktura.multibank.util;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import ru.taltavia.faktura.multibank.util.FakturaApp;

public final class NumberUtils {
	private static DecimalFormat numberFormat = new DecimalFormat("0.################", new DecimalFormatSymbols(Locale.US));
	private static DecimalFormat decimalFormat = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(Locale.US));
	private static DecimalFormat decimalFormatWithoutNull = new DecimalFormat("#,##0", new DecimalFormatSymbols(Locale.US));
	private static DecimalFormat percentFormat = new DecimalFormat("0.####", new DecimalFormatSymbols(Locale.US));
	private static DecimalFormat discountFormat = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
	private static DecimalFormat proportionFormat = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.US));
	private static DecimalFormat quantityFormat = new DecimalFormat("0.##########", new DecimalFormatSymbols(Locale.US));
	private static DecimalFormat courseFormat = new DecimalFormat("0.00##", new DecimalFormatSymbols(Locale.US));
	private static final double THRESHOLD = 0.0000001;// для корректного сравнения Double

	public static Double round(BigDecimal number, int scale) {
		return number.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	public static String formatNumber(Double value) {
		if (value == null) return "";
		return numberFormat.format(value);
	}

	public static String formatSum(String value) {
		if (TextUtils.isEmpty(value)) return "";
		return formatSum(NumberUtils.parseDouble(value, null));
	}

	public static String formatSum(Double value) {
		if (value == null) return "";
		if (Math.abs(value % 1) < THRESHOLD)
			return decimalFormatWithoutNull.format(value).replace(',', ' ');
		else
			return decimalFormat.format(value).replace(',', ' ').replace('.', ',');
	}

	/**
	 * Форматирует сумму с заданной точностью<br>
	 * Если сумма целая, то без дробной части
	 */
	public static String formatAnySum(Double value, int precision) {
		if (value == null)
			return "";
		if (Math.abs(value % 1) < THRESHOLD) {
			return decimalFormatWithoutNull.format(value).replace(',', ' ');
		} else {
			return String.format("%." + precision + "f", value);
		}
	}

	/**
	 * Проверяет два значения на равенство. Double значения можно сравнивать только с погрешностью!
	 */
	public static boolean equals(double a, double b) {
		return isZero(a - b);
	}

	public static boolean equalsD(Double a, Double b) {
		if (a == null && b == null) return true;
		if (a == null || b == null)
			return false;
		return isZero(a - b);
	}

	public static String formatSum(BigDecimal value) {
		if (value == null) return "";
		if (value.remainder(BigDecimal.ONE).abs().compareTo(new BigDecimal(THRESHOLD)) < 0)
			return decimalFormatWithoutNull.format(value).replace(',', ' ');
		else
			return decimalFormat.format(value).replace(',', ' ').replace('.', ',');
	}

	public static String formatPercent(Double value) {
		if (value == null) return "";
		return percentFormat.format(value) + "%";
	}

	public static String formatInteger(Integer value) {
		if (value == null) return "";
		return decimalFormatWithoutNull.format(value).replace(',', ' ');
	}

	public static String formatInteger(int value) {
		return decimalFormatWithoutNull.format(value).replace(',', ' ');
	}

	public static String formatDiscount(Double value) {
		if (value == null) return "";
		return discountFormat.format(value) + "%";
	}

	public static String formatCourseValue(Double value) {
		if (value == null) return null;
		return courseFormat.format(value).replace('.', ',');
	}

	public static String formatProportion(Double value) {
		if (value == null) return "";
		return proportionFormat.format(value);
	}

	public static String formatFullAmount(Double value) {
		if (value == null) return "";
		return quantityFormat.format(value) + "%";
	}

	private static final SecureRandom RND_GENERATOR = new SecureRandom();

	public static String getRndSecureNumber() {
		byte[] bytes = new byte[16];
		RND_GENERATOR.nextBytes(bytes);
		return toHex(bytes);
	}

	public static int getRndInt() {
		return RND_GENERATOR.nextInt();
	}

	private static String toHex(byte[] bytes) {
		StringBuilder bld = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			String temp = Integer.toHexString(b & 0xFF);
			if (temp.length() == 2) bld.append(temp);
			else {
				bld.append('0');
				bld.append(temp);
			}
		}
		return bld.toString().toUpperCase();
	}

	public static Double nvlAdd(Double a, Double b) {
		if (b == null) return a;
		if (a == null) return b;
		return a + b;
	}

	public static int parseInt(String string, int defaultValue) {
		try {
			return Integer.parseInt(string);
		} catch (NumberFormatException ex) {
			FakturaApp.crashlytics.recordException(ex);
			return defaultValue;
		}
	}

	public static long parseLong(String string, long defaultValue) {
		try {
			return Long.parseLong(string);
		} catch (NumberFormatException ex) {
			FakturaApp.crashlytics.recordException(ex);
			return defaultValue;
		}
	}

	public static double parseDouble(String string, double defaultValue) {
		try {
			return Double.parseDouble(string);
		} catch (NumberFormatException ex) {
			FakturaApp.crashlytics.recordException(ex);
			return defaultValue;
		}
	}

	public static Double parseDouble(String string, Double defaultValue) {
		if (string == null) return defaultValue;
		try {
			return Double.parseDouble(string);
		} catch (NumberFormatException ex) {
			FakturaApp.crashlytics.recordException(ex);
			return defaultValue;
		}
	}

	public static boolean isNegative(double value) {
		return value <= -THRESHOLD;
	}

	public static boolean isZero(double value) {
		return value >= -THRESHOLD && value <= THRESHOLD;
	}

}
