/*
 * Shows or hides a spacer view on the currency course card while the soft keyboard is open. The
 * factory builds a listener that registers itself on the activity's root content view during
 * construction. On each global layout, the listener compares the visible window frame with the
 * root height to estimate the keyboard size. Callers must pass the same listener to
 * removeLayoutObserver when done, because nothing here unregisters it.
 */
package ru.taltavia.faktura.multibank.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Courses;

/**
 * Обсервер виртуальной клавиатуры который добавляет или убирает пустое пространство
 * в нижней части экрана в карточке курсов валют
 */
public class ExchangeViewTreeObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    private Rect measureRect = new Rect();
    /**
     * First child of android.R.id.content. If it is absent at construction, the listener is never
     * registered and onGlobalLayout does nothing.
     */
    private View contentContainer;
    /**
     * Looked up on layout passes until found, then cached.
     */
    private View marginView;
    private Courses.CoursesSumView courses;

    private ExchangeViewTreeObserver(Activity activity, Courses.CoursesSumView quoteView) {
        ViewGroup contentGroup = activity.findViewById(android.R.id.content);
        if (null != contentGroup) {
            contentContainer = contentGroup.getChildAt(0);
            if (null != contentContainer) {
                ViewTreeObserver viewTreeObserver = contentContainer.getViewTreeObserver();
                if (null != viewTreeObserver && viewTreeObserver.isAlive()) {
                    // Registration happens in the constructor, so the listener returned by the
                    // factory is already live.
                    viewTreeObserver.addOnGlobalLayoutListener(this);
                }
            }
        }
        courses = quoteView;
    }

    /**
     * Удаление обсервера когда не нужен
     */
    public static void removeLayoutObserver(Activity a, ViewTreeObserver.OnGlobalLayoutListener l) {
        ViewGroup contentGroup = null == a ? null : a.findViewById(android.R.id.content);
        if (null != contentGroup) {
            View contentContainer = contentGroup.getChildAt(0);
            if (null != contentContainer) {
                ViewTreeObserver viewTreeObserver = contentContainer.getViewTreeObserver();
                if (null != viewTreeObserver && viewTreeObserver.isAlive()) {
                    viewTreeObserver.removeOnGlobalLayoutListener(l);
                }
            }
        }
    }

    /**
     * Создание обсервера
     */
    public static ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(Activity a, Courses.CoursesSumView view) {
        // A null activity gives a null listener, which callers must not register or remove.
        return null == a ? null : new ExchangeViewTreeObserver(a, view);
    }

    @Override
    public void onGlobalLayout() {
        if (null != contentContainer) {
            contentContainer.getWindowVisibleDisplayFrame(measureRect);
            // Height hidden below the visible frame. For a root 2000 px tall and a frame ending at
            // 1200, the difference is 800 px, which counts as an open keyboard when above 200 dp
            // as converted by Metrics.dpToPx.
            int heightDiff = contentContainer.getRootView().getHeight() - measureRect.bottom;
            if (null == marginView) {
                marginView = contentContainer.findViewById(R.id.course_space);
            }
            if (null != marginView) {
                // The spacer shows only for a currency-exchange course view while the keyboard is
                // open. courses is read on every pass, so the quoteView passed in must be
                // non-null.
                marginView.setVisibility(courses.isCurrencyExchange() && heightDiff > Metrics.dpToPx(200)
                        ? View.VISIBLE : View.GONE);
            }
        }
    }
}
