/*
 * Caches screen metrics in static fields: checkDisplaySize reads the display density and fills the
 * shared displaySize point with the default display's size.
 */
package ru.taltavia.faktura.filemanager.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class MetricsUtilities {

    /**
     * Stays 1 until checkDisplaySize has run, so any code that reads it earlier scales by one.
     */
    public static float density = 1;
    private static Point displaySize = new Point();

    public static void checkDisplaySize(Context context) {
        density = context.getResources().getDisplayMetrics().density;

        try {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (manager != null) {
                Display display = manager.getDefaultDisplay();
                if (display != null) {
                    display.getSize(displaySize);
                }
            }
        } catch (Exception e) {
            // A failure while querying the window manager is logged and leaves displaySize as it
            // was, while density has already been updated by then.
            Log.e("tmessages", e.toString());
        }
    }
}
