package ru.taltavia.faktura.multibank.datamanager;

import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Хелпер для отображения и парсинга сумм
 *
 */
public class SumFormatHelper {

    public static final int ENTERING = 0;
    public static final int ADD_NULLS = 1;
    public static final int REMOVE_NULLS = 2;

    public static final int INTEGER_PART_LENGTH = 14;
    /**
     * This is 14 digits plus the 4 spaces that grouping adds: 2+3+3+3+3.
     */
    public static final int INTEGER_PART_LENGTH_WITH_SPACES = 18;

    /**
     * Умный парсинг при вводе/копировании/автоматической вставке
     * обрезает сумму до необходимого количества цифр в дробной части
     *
     * @param et         отображение
     * @param decimalLen количество цифр после точки
     */
    public static void edit(EditText et, int decimalLen, int onCopyCount) {
        Editable ed = et.getText();
        int position = et.getSelectionEnd();
        final int length = ed.length();
        int startLength;
        // A dot just before the cursor is removed when more than decimalLen characters follow it.
        if (position >= 1 && ed.charAt(position - 1) == '.' &&
                position < (length - decimalLen)) {//удаляем точку
            ed.delete(position - 1, position);
            position--;
        }
        startLength = change(et, ENTERING, decimalLen) - onCopyCount;
        if (position == ed.toString().indexOf(".") && position > INTEGER_PART_LENGTH_WITH_SPACES) {
            position = INTEGER_PART_LENGTH_WITH_SPACES;
        }
        // The cursor is moved by the number of characters added or removed in the integer part.
        position += startLength;
        position = Math.max(0, position);
        position = Math.min(position, et.length());
        et.setSelection(position);
    }

    /**
     * Конвертация строки для отображения  (или парсинга в модель при ENTERING==0)
     *
     * @param v          отображение
     * @param mode       {@link #ENTERING}, {@link #REMOVE_NULLS}, {@link #ADD_NULLS}
     * @param decimalLen количество цифр после запятой
     * @return на сколько символов изменилась целая часть (вставленные пробелы и нули минус удаленные нули)
     */
    @SuppressWarnings("ConstantConditions")
    public static int change(TextView v, int mode, int decimalLen) {
        final String origin = v.getText().toString();
        int startLength;
        int fractionPartLength;
        String decimalPart = "";
        String tmp = origin;
        tmp = tmp.replace(" ", "");
        startLength = 0;
        fractionPartLength = tmp.length();

        // Empty text returns 0 and leaves the view unchanged.
        if (fractionPartLength == 0) return 0;
        if (mode != ENTERING) {
            // Leading zeros are stripped, but a lone "0" or a "0." prefix is kept. ENTERING skips
            // this step.
            while (tmp.startsWith("0")
                    && tmp.length() != 1
                    && !tmp.startsWith(".", 1)) {
                //отрезаем ведущие нули в целой части
                tmp = tmp.subSequence(1, tmp.length()).toString();
                startLength -= 1;
            }
        }
        final int commaIndex = tmp.indexOf(".");
        int integerPartLength = commaIndex;
        if (commaIndex == -1)
            integerPartLength = tmp.length();

        //cut long integer part
        integerPartLength = Math.min(INTEGER_PART_LENGTH, integerPartLength);
        StringBuilder intFormatted = new StringBuilder(tmp.subSequence(0, integerPartLength));

        //add spaces
        int tmpIterationStart = intFormatted.length() % 3;
        // When the digit count is a multiple of 3, the first space goes after three digits. The
        // step is 4 because each inserted space shifts later positions by one. For example,
        // "1234567" starts at 1 and becomes "1 234 567".
        if (tmpIterationStart == 0) tmpIterationStart = 3;
        for (int i = tmpIterationStart; i < intFormatted.length(); i += 4) {
            intFormatted.insert(i, " ");
            startLength++;
        }
        //add 0 if not entered
        if (decimalLen > 0 && intFormatted.length() == 0) {
            intFormatted.append("0");
            startLength++;
        }
        //process decimal part
        if (commaIndex > -1 && decimalLen > 0) {
            // The fraction is cut to decimalLen digits. With decimalLen 2, "1.2345" gives "23".
            decimalPart = tmp.subSequence(commaIndex + 1, Math.min(commaIndex + decimalLen + 1, tmp.length())).toString();
        }
        switch (mode) {
            case REMOVE_NULLS: {
                //remove 0
                while (decimalPart.endsWith("0") && decimalPart.length() > 0) {
                    decimalPart = decimalPart.subSequence(0, decimalPart.length() - 1).toString();
                }
                break;
            }
            case ADD_NULLS: {
                //add 0
                for (int i = decimalPart.length(); i < decimalLen; i++) {
                    decimalPart += "0";
                }
                break;
            }
            case ENTERING: {
                break;
            }
        }

        // In ENTERING mode a trailing dot with no digits is kept so typing can continue. In other
        // modes a bare dot is dropped.
        if (decimalPart.length() > 0 || mode == ENTERING && decimalLen > 0 && commaIndex > -1) {
            intFormatted.append(".");
            intFormatted.append(decimalPart);
        }
        v.setText(intFormatted);

        return startLength;
    }
}
