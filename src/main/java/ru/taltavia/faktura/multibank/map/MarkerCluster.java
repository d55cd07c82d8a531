/*
 * Builds map marker icons: a group of more than one item gets a cluster bitmap with its count
 * drawn in, a single item gets an icon chosen by type. Three shared Paints, set up once from app
 * resources in the static block, differ only in text size. getType turns a kind string into the
 * type codes getClusterBitmap switches on.
 */
package ru.taltavia.faktura.multibank.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.FakturaApp;

/**
 * Helper class for Marker Cluster
 */
public class MarkerCluster {

    public static final int DISCOUNT_IMG = 0;
    public static final int ATM_IMG = 1;
    private static final int DEPARTMENT_IMG = 2;
    private static final int TERMINAL_IMG = 3;
    /**
     * Read at class load through the app context, so that context must exist before the class is
     * first used.
     */
    private static final Resources res = FakturaApp.getAppContext().getResources();
    private static final Paint clusterPaintMedium = new Paint();
    private static final Paint clusterPaintSmall;
    private static final Paint clusterPaintLarge;

    static {
        clusterPaintMedium.setColor(Color.WHITE);
        clusterPaintMedium.setAlpha(255);
        clusterPaintMedium.setTextAlign(Paint.Align.CENTER);
        clusterPaintMedium.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));

        clusterPaintMedium.setTextSize(res.getDimension(R.dimen.cluster_text_size_medium));
        // The copy keeps color, alignment and typeface; only the text size is changed.
        clusterPaintSmall = new Paint(clusterPaintMedium);
        clusterPaintSmall.setTextSize(res.getDimension(R.dimen.cluster_text_size_small));
        clusterPaintLarge = new Paint(clusterPaintMedium);
        clusterPaintLarge.setTextSize(res.getDimension(R.dimen.cluster_text_size_large));
    }

    public static BitmapDescriptor getClusterBitmap(int number, int type) {
        // A number of 1 or less, including 0, gives the single-item icon.
        if (number > 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A Canvas needs a mutable bitmap; if decoding still returns an immutable one, the
            // copy below supplies it.
            options.inMutable = true;
            Bitmap bitmap = BitmapFactory.decodeResource
                    (res, R.drawable.ic_map_cluster, options);
            if (!bitmap.isMutable()) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            Canvas canvas = new Canvas(bitmap);
            Paint paint;
            float y;
            // Longer counts get smaller text and a higher baseline: 42 uses large text at 54% of
            // the height, 250 medium at 50%, 1500 small at 46%.
            if (number < 100) {
                paint = clusterPaintLarge;
                y = 0.54f * (float) bitmap.getHeight();
            } else if (number < 1000) {
                paint = clusterPaintMedium;
                y = 0.5f * (float) bitmap.getHeight();
            } else {
                paint = clusterPaintSmall;
                y = .46f * (float) bitmap.getHeight();
            }
            // Horizontal centering comes from the CENTER alignment at half the width; y is the
            // text baseline.
            canvas.drawText(String.valueOf(number), bitmap.getWidth() * 0.5f, y, paint);
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        } else {
            int imageId;
            // ATM_IMG and any unknown type fall through to the ATM icon.
            switch (type) {
                case DISCOUNT_IMG:
                    imageId = R.drawable.ic_map_discount;
                    break;
                case DEPARTMENT_IMG:
                    imageId = R.drawable.ic_map_office;
                    break;
                case TERMINAL_IMG:
                    imageId = R.drawable.ic_map_terminal;
                    break;
                default:
                    imageId = R.drawable.ic_map_atm;
            }
            return BitmapDescriptorFactory.fromResource(imageId);
        }
    }

    /**
     * "T" gives terminal, "D" department, anything else ATM; DISCOUNT_IMG is never returned. A
     * null kind throws NullPointerException in the String switch.
     */
    public static int getType(String kind) {
        switch (kind) {
            case "T":
                return TERMINAL_IMG;
            case "D":
                return DEPARTMENT_IMG;
            default:
                return ATM_IMG;
        }
    }
}
