package ru.taltavia.faktura.piechart.provider;

import android.graphics.Bitmap;

/**
 * Gives the chart the icons of its slices.
 */
public interface IconProvider {

	/**
	 * @param bitmapName {@link ru.taltavia.faktura.piechart.data.IEntry#getBitmapName()}
	 * @return the icon, or null while it is not loaded (the chart is redrawn later)
	 */
	Bitmap getBitmap(String bitmapName);

	/**
	 * @return icon size in pixels
	 */
	int getSize();
}
