package ru.taltavia.faktura.multibank.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Обход бага Android 5497: в полноэкранной активити adjustResize не уменьшает контент при показе
 * клавиатуры. Слушатель сам подгоняет высоту корневого вью контента под видимую часть окна.
 */
public final class AndroidBug5497Workaround {

    public static ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(Activity activity) {
        View content = getContentView(activity);
        if (content == null) {
            return null;
        }
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private int previousVisibleBottom;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                content.getWindowVisibleDisplayFrame(r);
                if (r.bottom == previousVisibleBottom) {
                    return;
                }
                previousVisibleBottom = r.bottom;
                int fullHeight = content.getRootView().getHeight();
                // клавиатура занимает больше четверти экрана - контент только над ней
                boolean keyboardShown = fullHeight - r.bottom > fullHeight / 4;
                int[] location = new int[2];
                content.getLocationOnScreen(location);
                content.getLayoutParams().height = keyboardShown ? r.bottom - location[1]
                        : ViewGroup.LayoutParams.MATCH_PARENT;
                content.requestLayout();
            }
        };
        content.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        return listener;
    }

    public static void removeLayoutObserver(Activity activity, ViewTreeObserver.OnGlobalLayoutListener listener) {
        View content = getContentView(activity);
        if (content != null && listener != null) {
            content.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            content.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            content.requestLayout();
        }
    }

    private static View getContentView(Activity activity) {
        ViewGroup frame = activity == null ? null : activity.findViewById(android.R.id.content);
        return frame == null ? null : frame.getChildAt(0);
    }
}
