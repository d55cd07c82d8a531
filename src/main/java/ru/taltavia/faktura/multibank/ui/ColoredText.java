package ru.taltavia.faktura.multibank.ui;

import android.content.Context;

import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * Текст вместе с цветом, которым его надо показать
 */
public class ColoredText {
    private final String text;
    private final int color;

    public ColoredText(Context context, int textRes, int colorRes) {
        this(context.getString(textRes), colorRes);
    }

    public ColoredText(String text, int colorRes) {
        this.text = text;
        this.color = UiUtils.getColor(colorRes);
    }

    public String getText() {
        return text;
    }

    public int getColor() {
        return color;
    }
}
