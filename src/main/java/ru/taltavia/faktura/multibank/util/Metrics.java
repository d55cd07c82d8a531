package ru.taltavia.faktura.multibank.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import ru.taltavia.faktura.multibank.R;

/**
 * Размеры экрана и общие отступы в пикселях.
 */
public final class Metrics {

    /** отступ от края экрана */
    public static final int EDGE_MARGIN = getDimension(R.dimen.edge_margin);
    /** отступ между элементами */
    public static final int ITEM_INDENT = dpToPx(8);
    /** размер плавающей кнопки (место под нее в конце списков) */
    public static final int FAB_SIZE = getDimension(R.dimen.fab);
    public static final int FIFTY_DP = dpToPx(50);
    /** размер иконок категорий PFM и логотипов банков */
    public static final int PFM_IMG_SIZE = dpToPx(40);
    /** наибольшая ширина картинок предложений и баннеров */
    public static final int DSF_IMG_SIZE = getDisplayWidth();

    private static final int TEMPLATE_HEIGHT_DP = 104;

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private static int getDimension(int dimenId) {
        return FakturaApp.getContext().getResources().getDimensionPixelSize(dimenId);
    }

    /** ширина экрана устройства */
    public static int getDisplayWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /** высота экрана устройства */
    public static int getDisplayHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** глубина цвета экрана, бит на пиксель */
    public static int getColorDepth() {
        WindowManager wm = (WindowManager) FakturaApp.getContext().getSystemService(Context.WINDOW_SERVICE);
        PixelFormat info = new PixelFormat();
        PixelFormat.getPixelFormatInfo(wm.getDefaultDisplay().getPixelFormat(), info);
        return info.bitsPerPixel;
    }

    /** ширина окна приложения */
    public static int getAppScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** высота окна приложения */
    public static int getAppScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getAppScreenHeightInDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(metrics.heightPixels / metrics.density);
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** высота тулбара (actionBarSize темы) */
    public static int getToolbarBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /** высота ячейки шаблона/категории платежей */
    public static int getTemplateHeight(Context context) {
        return Math.round(TEMPLATE_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }
}
