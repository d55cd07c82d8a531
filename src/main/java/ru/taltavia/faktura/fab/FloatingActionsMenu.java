package ru.taltavia.faktura.fab;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Меню плавающих кнопок getbase с возможностью спрятать и показать его целиком.
 * Слушатель раскрытия - унаследованный {@code OnFloatingActionsMenuUpdateListener}.
 */
public class FloatingActionsMenu extends com.getbase.floatingactionbutton.FloatingActionsMenu {

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * Сворачивает меню и прячет его
     */
    public void hide() {
        collapseImmediately();
        setVisibility(GONE);
    }
}
