package ru.taltavia.faktura.multibank.ui.inner;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.ui.animation.AnimUtils;
import ru.taltavia.faktura.multibank.util.Metrics;

/**
 * Анимирует указанные view при прокрутке относительно порогового view.
 */
public class FadeScrollBehavior {

    private final static int OFFSET = Metrics.dpToPx(4);

    private final ArrayList<View> dependentViews;
    private final int[] viewLocation;

    private View thresholdView;

    public FadeScrollBehavior() {
        dependentViews = new ArrayList<>();
        viewLocation = new int[2];
    }

    /**
     * Задаёт view, по которому считается порог исчезновения/появления view.
     *
     * @param thresholdView view, нижняя граница которого (с небольшим отступом) на экране считается порогом
     */
    public void setThresholdView(View thresholdView) {
        this.thresholdView = thresholdView;
    }

    /**
     * Добавляет для анимации указанное view, а если это контейнер - все его конечные потомки.
     */
    public void selectDependentViews(View view) {
        dependentViews.clear();
        ArrayList<View> views = new ArrayList<>();
        views.add(view);
        while (!views.isEmpty()) {
            View vi = views.remove(0);
            if (vi == null) {
                // null пропускаем
            } else if (!(vi instanceof ViewGroup)) {
                dependentViews.add(vi);
            } else {
                ViewGroup vg = (ViewGroup) vi;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    views.add(vg.getChildAt(i));
                }
            }
        }
    }

    /**
     * Вызывается после прокрутки. Анимирует видимые view, положение которых относительно порога
     * (выше него или нет) совпадает с переданным признаком.
     *
     * @param isScrollUp признак, передаваемый в анимацию
     */
    public void onScrollChanged(boolean isScrollUp) {
        int threshold = getThreshold();
        for (View view : dependentViews) {
            view.getLocationOnScreen(viewLocation);
            boolean needFade = viewLocation[1] < threshold;
            if (needFade == isScrollUp && view.getVisibility() != View.GONE) {
                AnimUtils.fade(view, isScrollUp);
            }
        }
    }

    private int getThreshold() {
        if (thresholdView == null) {
            return 0;
        }
        thresholdView.getLocationOnScreen(viewLocation);
        return viewLocation[1] + thresholdView.getHeight() + OFFSET;
    }
}
