/*
 * Supplies a small, closeable banner for the scan-a-receipt cashback promo. It uses a bundled
 * drawable, so bannerImageRef returns null, and AdmitadCashbackFragment serves as the detail page
 * it opens.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.fragment.AdmitadCashbackFragment;

public class AdmitadCashbackBanner implements BannerSmall {
    public static final int PROMO_VISIBLE_COUNT = 5;
    public static final String PROMO_VISIBLE = "admitad_promo_visible";

    @Override
    public Fragment getBannerDetailPage() {
        return new AdmitadCashbackFragment();
    }

    @Override
    public int bannerImageRes() {
        return R.drawable.ic_qr_cashback;
    }

    @Override
    public String bannerImageRef() {
        return null;
    }

    @Override
    public String bannerText(Context context) {
        // With no Context the text is null rather than a thrown exception, so callers must handle
        // a missing label.
        return context == null ? null : context.getString(R.string.scan_check_and_get_cashback_promo);
    }


    @Override
    public boolean bannerCloseable() {
        return true;
    }

    @Override
    public int getBannerType() {
        return ADMITAD_PROMO;
    }
}
