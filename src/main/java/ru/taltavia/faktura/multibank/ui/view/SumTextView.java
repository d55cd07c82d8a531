/*
 * Shows a money amount followed by a currency symbol or code. It can color the text by the sign of
 * the amount and style parts of it with spans. Each setSum or setTextWithSum overload first
 * formats the number into amount. updateText then stores the display code, picks the sign color
 * and may prefix "+", and updateFormatting builds plain text or a Spannable. initTypeface reads
 * the styling attributes: currency size and typeface, hideRur, isCourse, the sign colors and
 * whether the fractional part is styled. The static formatCurrency and formatCode turn currencies
 * into display strings for other code as well.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

import java.math.BigDecimal;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.ui.inner.RobotoTypefaceSpan;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;

public class SumTextView extends RobotoTextView {
    private String amount;
    /**
     * Holds the display form, already converted, and is assigned only in updateText(int, String).
     */
    private String code;//код валюты или промокода

    private String currencyTypeface;
    private int currencySize;
    private boolean hideRur;

    private boolean isCourse;

    /**
     * If positiveSumColor is 0, which it is by default when the attribute is missing, updateText
     * skips all sign coloring and never adds "+".
     */
    private int positiveSumColor;
    private int negativeSumColor;
    private int zeroSumColor;

    private boolean canFormatFractional;

    public SumTextView(Context context) {
        super(context);
    }

    public SumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null currency gives null, and a promo code gives its display code. Every other currency
     * goes through formatCode.
     */
    public static String formatCurrency(Currency currency, boolean hideRur) {
        if (currency == null) {
            return null;
        } else if (currency.isPromocode()) {
            return currency.getDisplayCode();
        }

        return formatCode(currency.getCode(), hideRur);
    }

    /**
     * Known ISO codes and ruble spellings map to symbols, and any other code is returned
     * unchanged; null or empty gives "". For example, "USD" gives "$", and "RUR" with hideRur true
     * gives "".
     */
    public static String formatCode(String curCode, boolean hideRur) {
        if (TextUtils.isEmpty(curCode)) {
            return "";
        } else {
            switch (curCode) {
                case "RUB":
                case "RUR":
                case "р.":
                case "руб.":
                    // The ruble sign comes from a string resource, read through the application
                    // context.
                    return hideRur ? "" : FakturaApp.getAppContext().getString(R.string.ruble);
                case "USD":
                    return "$";
                case "EUR":
                    return "€";
                case "GBP":
                    return "₤";
                case "KZT":
                    return "₸";
                case "CHF":
                    return "₣";
                case "UAH":
                    return "₴";
                case "CZK":
                    return "Kč";
                case "PLN":
                    return "zł";
            }
        }
        return curCode;
    }

    /**
     * Runs the parent's typeface setup, then reads this view's attributes. With null attrs every
     * field keeps its Java default, so sign coloring is off and canFormatFractional is false.
     */
    public void initTypeface(Context context, AttributeSet attrs) {
        super.initTypeface(context, attrs);
        if (!IS_SUPPORTED_RUBLE && ROBOTO_REGULAR.equals(this.typefaceValue)) {
            setFontIfNeeded(ROBOTO_REGULAR);
        }
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SumTextView);
            currencySize = ta.getDimensionPixelSize(2, 0);
            currencyTypeface = ta.getString(1);
            hideRur = ta.getBoolean(3, false);
            isCourse = ta.getBoolean(4, false);
            positiveSumColor = ta.getColor(6, 0);
            // The zero color is the text color at this point. It is also the fallback for negative
            // sums, so a missing negative color leaves negative sums in the normal color.
            zeroSumColor = getCurrentTextColor();
            negativeSumColor = ta.getColor(5, zeroSumColor);
            canFormatFractional = ta.getBoolean(0, true);
            ta.recycle();
        }
    }

    /**
     * Sets all three sign colors to one value, so the color no longer depends on the sign. Passing
     * 0 turns sign coloring and the "+" prefix off entirely.
     */
    public void setAllColors(@ColorInt int color) {
        setTextColor(color);
        zeroSumColor = color;
        negativeSumColor = color;
        positiveSumColor = color;
    }

    /**
     * Reformats only when an amount is present; the stored code is reused exactly as it is.
     */
    public void setHideRur(boolean hideRur) {
        this.hideRur = hideRur;
        if (!TextUtils.isEmpty(amount)) {
            updateFormatting();
        }
    }

    public void setSum(Double sum, Currency currency, boolean hideRur) {
        this.hideRur = hideRur;
        setSum(sum, currency);
    }

    /**
     * amount becomes the sign, a space and the formatted sum. A null sum hides the view and leaves
     * amount unchanged.
     */
    public void setSum(String sign, Double sum, Currency currency) {
        if (sum != null) {
            amount = sign + " " + NumberUtils.formatSum(sum);
            updateText(sum.compareTo(0.), currency);
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    public void setSum(Double sum, String curCode, int decimal) {
        amount = NumberUtils.formatAnySum(sum, decimal);
        // A null sum counts as zero for sign coloring.
        updateText(sum == null ? 0 : sum.compareTo(0.), curCode);
    }

    public void setSum(Double sum, Currency currency) {
        // isCourse switches to rate formatting instead of sum formatting.
        amount = isCourse ? NumberUtils.formatCourseValue(sum) : NumberUtils.formatSum(sum);
        updateText(sum == null ? 0 : sum.compareTo(0.), currency);
    }

    public void setSum(BigDecimal sum, Currency currency) {
        amount = NumberUtils.formatSum(sum);
        updateText(sum == null ? 0 : sum.compareTo(BigDecimal.ZERO), currency);
    }

    public void setTextWithSum(String sum, Currency currency) {
        amount = sum;
        // Passes 0 as the comparison, so a plain string never gets "+" and takes the zero color
        // when sign coloring is on.
        updateText(0, currency);
    }

    public void setTextWithSum(String sum, String curCode) {
        amount = sum;
        // The code is converted here because the String overload of updateText stores its code as
        // given.
        updateText(0, formatCode(curCode, hideRur));
    }

    /**
     * код валюты без учёта hideRur
     *
     * @param currency валюта
     */
    public void setCode(Currency currency) {
        // Replaces the whole text and always shows the ruble sign; amount and code are not
        // updated.
        setText(formatCurrency(currency, false));
    }

    /**
     * код валюты без учёта hideRur
     *
     * @param currency валюта
     */
    public void addCode(Currency currency) {
        setText(getText() + "  " + formatCurrency(currency, false));
    }

    public String getAmount() {
        return amount;
    }

    private void updateText(int compare, Currency currency) {
        // Converts the currency using the current hideRur value.
        updateText(compare, formatCurrency(currency, hideRur));
    }

    /**
     * With no amount the text is cleared. Otherwise, when sign coloring is on, a positive sum gets
     * "+" added directly to amount, so getAmount returns it with the plus.
     */
    private void updateText(int compare, String code) {
        this.code = code;
        if (TextUtils.isEmpty(amount)) {
            setText(null);
        } else {
            if (positiveSumColor != 0) {
                if (compare > 0) {
                    amount = "+" + amount;
                    setTextColor(positiveSumColor);
                } else if (compare == 0) {
                    setTextColor(zeroSumColor);
                } else {
                    setTextColor(negativeSumColor);
                }
            }
            updateFormatting();
        }
    }

    private void updateFormatting() {
        String codeWithSpace = formatCurrencyWithSpace(code);

        // Styling the fraction needs the flag, a comma in amount, and a typeface other than thin.
        boolean needFormatFraction = canFormatFractional
                && amount.indexOf(",") > -1
                && !ROBOTO_THIN.equals(this.typefaceValue);
        // Resizing the code needs a non-empty code and a positive currencySize.
        boolean needFormatCode = !TextUtils.isEmpty(codeWithSpace) && currencySize > 0;

        // When neither span is needed, the text is set as a plain string.
        if (!needFormatFraction && !needFormatCode) {
            setText(String.format("%s%s", amount, codeWithSpace));
            return;
        }

        Spannable spannable = new SpannableString(amount + codeWithSpace);

        if (needFormatFraction) {
            formatFractional(spannable);
        }

        if (needFormatCode) {
            // The range runs from the end of amount to the end of the text, so it covers the
            // leading space and the code. For example, "1 234,56" (8 chars) followed by " $" gives
            // a span from 8 to 10.
            spannable.setSpan(new AbsoluteSizeSpan(currencySize),
                    amount.length(),
                    spannable.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!TextUtils.isEmpty(currencyTypeface)) {
                spannable.setSpan(new RobotoTypefaceSpan(getContext(), currencyTypeface),
                        amount.length(),
                        spannable.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(spannable);
    }

    /**
     * выделяет часть суммы после разделителя отдельным шрифтом
     *
     * @param spannable SpannableString для форматирования
     */
    private void formatFractional(Spannable spannable) {
        // Every comma starts a span that runs up to the next space, or to the end of amount. For
        // example, in "1 234,56" the comma is at 5 with no space after it, so the span is 5 to 8
        // and covers ",56".
        int startBrek = amount.indexOf(",");
        int endBrek = amount.indexOf(" ", startBrek);

        while (startBrek != -1) {
            if (endBrek == -1) {
                endBrek = amount.length();
            }
            spannable.setSpan(new RobotoTypefaceSpan(getContext(), getFractionFontFamily()),
                    startBrek,
                    endBrek,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The next search starts at the end of the previous span, so the spans never overlap.
            startBrek = amount.indexOf(",", endBrek);
            endBrek = amount.indexOf(" ", startBrek);
        }
    }

    /**
     * копейки будут показываться противоположным шрифтом
     */
    private String getFractionFontFamily() {
        // Light gives thin, and every other typeface gives light.
        if (ROBOTO_LIGHT.equals(this.typefaceValue)) {
            return ROBOTO_THIN;
        } else {
            return ROBOTO_LIGHT;
        }
    }

    private String formatCurrencyWithSpace(String code) {
        // The leading space separates the code from the amount; an empty code adds nothing.
        return TextUtils.isEmpty(code) ? "" : " " + code;
    }
}
