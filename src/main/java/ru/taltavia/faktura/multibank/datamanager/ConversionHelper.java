/*
 * Currency conversion helpers: BigDecimal multiplication or division of a sum by a rate, rounded
 * with NumberUtils, and selection of which currency of a pair a rate applies to.
 */
package ru.taltavia.faktura.multibank.datamanager;

import java.math.BigDecimal;
import java.math.RoundingMode;

import ru.taltavia.faktura.multibank.model.ConversionRateSpan;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.util.NumberUtils;

public class ConversionHelper {

	public static Double multiplySum(double rate, Double baseSum, int scale){
		if (baseSum == null) return null;

		// valueOf goes through the double's shortest decimal string, so 0.1 stays exactly 0.1 in
		// the product.
		BigDecimal a = BigDecimal.valueOf(baseSum);
		BigDecimal b = BigDecimal.valueOf(rate);
		BigDecimal result = a.multiply(b);

		return NumberUtils.round(result, scale);
	}

	public static Double divideSum(double rate, Double baseSum, int scale){
		if (baseSum == null) return null;

		BigDecimal a = BigDecimal.valueOf(baseSum);
		BigDecimal b = BigDecimal.valueOf(rate);
		// The quotient is kept to 8 places, HALF_UP, before the final rounding; a zero rate throws
		// ArithmeticException.
		BigDecimal result = a.divide(b, 8, RoundingMode.HALF_UP);

		return NumberUtils.round(result, scale);
	}

	public static Currency getMultiplierCurrency(ConversionRateSpan rate, Currency code1, Currency code2, boolean inverse) {
		// getScaleCurrency returns the other currency of the same pair.
		return rate.isInverted() == inverse ? code2 : code1;
	}

	public static Currency getScaleCurrency(ConversionRateSpan rate, Currency code1, Currency code2, boolean inverse) {
		return rate.isInverted() == inverse ? code1 : code2;
	}

	public static int getMultiplier(ConversionRateSpan rate) {
		int i = 1;
		if (rate.isInverted()) {
			// Smallest power of ten not below the scale, e.g. scale 250 gives 1000, since 100/250
			// is 0.4 but 1000/250 is 4.
			while (i / rate.getScale() < 1) {
				i *= 10;
			}
		} else {
			// Smallest power of ten bringing scale up to at least 1, e.g. 0.0025 gives 1000 (2.5);
			// a scale of zero or below returns 1.
			while (rate.getScale() > 0 && rate.getScale() * i < 1) {
				i *= 10;
			}
		}
		return i;
	}

	public static Double generateScaleValue(ConversionRateSpan rate, int multiplier) {
		return rate.isInverted() ? multiplier / rate.getScale() : rate.getScale() * multiplier;
	}
}
