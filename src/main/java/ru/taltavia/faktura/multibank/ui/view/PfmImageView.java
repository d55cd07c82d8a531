/*
 * Draws an image clipped to an oval over an oval solid-color background, with the image optionally
 * tinted. Both image setters wrap their input in a RoundedDrawable marked as oval before handing
 * it to the base class. updateBg reads the background and icon colors from a PfmIcon and applies
 * them through setPrimaryColor and a SRC_IN color filter. The background oval is created on first
 * use and only recolored after that.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.makeramen.roundedimageview.RoundedDrawable;
import ru.taltavia.faktura.multibank.model.PfmIcon;
import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * Класс делает иконку в виде круга с заданным фоном и изходной иконкой, перекрашенной в заданный цвет
 */
public class PfmImageView extends AppCompatImageView {

	public PfmImageView(Context context) {
		super(context);
	}

	public PfmImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PfmImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageDrawable(RoundedDrawable.fromBitmap(bm).setOval(true));
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// The library may return a drawable of another type, so the oval flag is set only when the
		// result is a RoundedDrawable.
		Drawable fromDrawable = RoundedDrawable.fromDrawable(drawable);
		if (fromDrawable instanceof RoundedDrawable) {
			((RoundedDrawable) fromDrawable).setOval(true);
		}
		super.setImageDrawable(fromDrawable);
	}

	public void updateBg(PfmIcon icon) {
		// Without an icon the view falls back to a light gray circle with the glyph painted white.
		if (icon == null) {
			setPrimaryColor(UiUtils.LIGHT_GRAY);
			setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		} else {
			// A transparent background color removes the background entirely, so a later
			// setPrimaryColor finds no background and builds a fresh oval.
			if (icon.getBackgroundColor() == UiUtils.TRANSPARENT) {
				UiUtils.setBackgroundCompat(this, null);
			} else {
				setPrimaryColor(icon.getBackgroundColor());
			}
			// A transparent icon color keeps the image's own colors instead of tinting it.
			if (icon.getIconColor() == UiUtils.TRANSPARENT) {
				clearColorFilter();
			} else {
				setColorFilter(icon.getIconColor(), PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * The argument is used as a color value, not a resource id. Any existing background is assumed
	 * to be a GradientDrawable, such as the one createBg makes.
	 */
	public void setPrimaryColor(int colorId) {
		Drawable background = getBackground();
		if (background == null) {
			UiUtils.setBackgroundCompat(this, createBg(colorId));
		} else {
			((GradientDrawable) background).setColor(colorId);
		}
	}

	private Drawable createBg(int backgroundColor) {
		GradientDrawable dr = new GradientDrawable();
		dr.setShape(GradientDrawable.OVAL);
		dr.setColor(backgroundColor);
		return dr;
	}
}
