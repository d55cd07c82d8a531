/*
 * Describes a small promo banner for adding cards to a Google Pay wallet: a fixed type constant,
 * localized text, a detail fragment for the card list, a close option, a bundled drawable and no
 * image reference.
 */
package ru.taltavia.faktura.multibank.api.tapandpay;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.BannerSmall;
import ru.taltavia.faktura.multibank.ui.fragment.AddToWalletPayCardListFragment;

public class AndroidPayBanner implements BannerSmall {
    @Override
    public int getBannerType() {
        return ANDROID_PROMO;
    }

    @Override
    public String bannerText(Context context) {
        // Yields null rather than throwing when no context is available, so callers must handle
        // missing text.
        return context == null ? null : context.getString(R.string.promo_android_pay);
    }

    @Override
    public Fragment getBannerDetailPage() {
        return AddToWalletPayCardListFragment.newInstance(true);
    }

    @Override
    public boolean bannerCloseable() {
        return true;
    }

    @Override
    public int bannerImageRes() {
        return R.drawable.ic_google_pay_white;
    }

    @Nullable
    @Override
    public String bannerImageRef() {
        // No image reference is given, so only the drawable resource identifies the image.
        return null;
    }
}
