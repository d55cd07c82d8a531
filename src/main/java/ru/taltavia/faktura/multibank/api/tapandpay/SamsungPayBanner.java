/*
 * Supplies a closeable promotional banner: its text comes from a string resource, its image is a
 * drawable resource rather than a remote reference, and its detail page is an add-to-wallet card
 * list fragment created with a false flag.
 */
package ru.taltavia.faktura.multibank.api.tapandpay;

import android.content.Context;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.BannerSmall;
import ru.taltavia.faktura.multibank.ui.fragment.AddToWalletPayCardListFragment;

public class SamsungPayBanner implements BannerSmall {

	@Override
	public String bannerText(Context context) {
		return (context == null) ? null : context.getString(R.string.promo_android_pay);
	}

	@Override
	public Fragment getBannerDetailPage() {
		return AddToWalletPayCardListFragment.newInstance(false);
	}

	@Override
	public boolean bannerCloseable() {
		return true;
	}

	@Override
	public String bannerImageRef() {
		return null;
	}

	@Override
	public int bannerImageRes() {
		return R.drawable.samsung_pay;
	}

	@Override
	public int getBannerType() {
		return SAMSUNG_PROMO;
	}
}
