/*
 * Contract for a small banner: a type code, an image as a drawable resource or a reference string,
 * text built from a context, a detail page fragment and a closeable flag.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.IntRange;
import androidx.fragment.app.Fragment;

public interface BannerSmall {

	int ANDROID_PROMO = 3;
	int SAMSUNG_PROMO = 4;
	int ADMITAD_PROMO = 5;
	int OFFER = 6;
	int BANNER = 7;

	/**
	 * The range ties the type to the constants ANDROID_PROMO through BANNER, 3 to 7, so a new type
	 * outside them needs the bounds widened too.
	 */
	@IntRange(from = ANDROID_PROMO, to = BANNER)
	int getBannerType();

	@DrawableRes
	int bannerImageRes();

	String bannerImageRef();

	String bannerText(Context context);

	Fragment getBannerDetailPage();

	boolean bannerCloseable();

}
