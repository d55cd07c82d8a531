/*
 * Holds the items of a banner list: up to three promo tiles (Samsung Pay, Android Pay and Admitad
 * cashback), then first offers, then banners. `get` and `size` address them as one flat sequence.
 * Promos carry no data and are stored in a Parcel only as presence flags. Static helpers keep a
 * hide counter per promo in the app preferences. `definePaysBanners` decides whether the
 * tap-and-pay promos apply and reports the result as a local broadcast carrying the SHOW_* extras.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ru.taltavia.faktura.multibank.api.tapandpay.AndroidPayApi;
import ru.taltavia.faktura.multibank.api.tapandpay.AndroidPayBanner;
import ru.taltavia.faktura.multibank.api.tapandpay.SamsungPayApi;
import ru.taltavia.faktura.multibank.api.tapandpay.SamsungPayBanner;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.freedoc.FreeDoc;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class BannerContainer implements Parcelable {
	public static final Creator<BannerContainer> CREATOR = new Creator<BannerContainer>() {
		@Override
		public BannerContainer createFromParcel(Parcel in) {
			return new BannerContainer(in);
		}

		@Override
		public BannerContainer[] newArray(int size) {
			return new BannerContainer[size];
		}
	};

	/**
	 * Null until `setFirstOffers` is called; `hasOffersInfo` and `hasAllInfo` read that null as
	 * "not received yet".
	 */
	private List<FreeDoc> firstOffers;
	private List<Banner> banners;
	@Nullable
	private BannerSmall samsungPayPromo;
	@Nullable
	private BannerSmall androidPayPromo;
	@Nullable
	private BannerSmall admitadPromo;

	public static final String SHOW_SAMSUNG_PROMO = "show_sam_promo";
	public static final String SHOW_ANDROID_PROMO = "show_and_promo";
	public static final String BANNER_TAP_AND_PAY_RECEIVED = "btap_received";

	/**
	 * Each call lowers every named counter by one, stopping at zero. After `closePromo(name, 3)`,
	 * three calls bring the counter to 0 and `isPromoVisible` turns true again.
	 */
	public static void checkPromoVisible(String ...promoNames) {
		SharedPreferences sharedPreferences = FakturaApp.getPrefs();
		for (String promo : promoNames) {
			int count = sharedPreferences.getInt(promo, 0);
			if (count > 0) {
				sharedPreferences.edit().putInt(promo, count - 1).apply();
			}
		}
	}

	/**
	 * A promo is visible when its counter is zero or was never stored; any positive value left by
	 * `closePromo` hides it.
	 */
	public static boolean isPromoVisible(String promoName) {
		SharedPreferences sharedPreferences = FakturaApp.getPrefs();
		return sharedPreferences.getInt(promoName, 0) <= 0;
	}

	public static void closePromo(String promoName, int count) {
		SharedPreferences sharedPreferences = FakturaApp.getPrefs();
		sharedPreferences.edit().putInt(promoName, count).apply();
	}

	/**
	 * Only the Admitad promo can be set here. It needs settings present, a cashback setting that
	 * reports not registered, and a spent hide counter.
	 */
	public BannerContainer(BankSettings bankSettings) {
		if (bankSettings != null
				&& bankSettings.getAdmitadCashBackSetting() != null
				&& bankSettings.getAdmitadCashBackSetting().isNotRegistered()
				&& isPromoVisible("admitad_promo_visible"))
			admitadPromo = new AdmitadCashbackBanner();
	}

	public boolean hasAllInfo() {
		return firstOffers != null && banners != null;
	}

	public boolean hasOffersInfo() {
		return firstOffers != null;
	}

	public boolean hasBannnersInfo() {
		return banners != null;
	}

	public void setFirstOffers(List<FreeDoc> firstOffers) {
		// A null argument still stores an empty list, so the offers count as received.
		this.firstOffers = firstOffers == null ? Collections.<FreeDoc>emptyList() : firstOffers;
	}

	public void setBanners(List<Banner> banners) {
		this.banners = banners == null ? Collections.<Banner>emptyList() : banners;
	}

	public void setShowSamsungPromo(boolean show) {
		samsungPayPromo = show ? new SamsungPayBanner() : null;
	}

	public void setShowAndroidPromo(boolean show) {
		androidPayPromo = show ? new AndroidPayBanner() : null;
	}

	public void setShowAdmitadPromo(boolean show) {
		admitadPromo = show ? new AdmitadCashbackBanner() : null;
	}

	// Order: promos present, then first offers, then banners
	public BannerSmall get(int position) {
		// Each present promo takes one slot and shifts later positions down. With Samsung and
		// Admitad promos and two offers, position 4 drops to 2 after the promos, passes the offers
		// as 0 and returns `banners.get(0)`.
		if (samsungPayPromo != null) {
			position--;
			if (position == -1) {
				return samsungPayPromo;
			}
		}
		if (androidPayPromo != null) {
			position--;
			if (position == -1) {
				return androidPayPromo;
			}
		}
		if (admitadPromo != null) {
			position--;
			if (position == -1) {
				return admitadPromo;
			}
		}
		if (firstOffers != null) {
			if (position < firstOffers.size()) {
				return firstOffers.get(position);
			}
			position -= firstOffers.size();
		}
		return banners.get(position);
	}

	public boolean containsFreeDoc(String anyId) {
		if (anyId != null && firstOffers != null) {
			for (FreeDoc freeDoc : firstOffers) {
				if (anyId.equals(freeDoc.getAnyId())) {
					return true;
				}
			}
		}
		return false;
	}

	public void removeFreeDoc(String anyId) {
		if (anyId != null && firstOffers != null) {
			for (FreeDoc freeDoc : firstOffers) {
				if (anyId.equals(freeDoc.getAnyId())) {
					// Returning straight after the removal keeps the for-each iterator from
					// advancing over a modified list, which would throw
					// ConcurrentModificationException.
					firstOffers.remove(freeDoc);
					return;
				}
			}
		}
	}

	/**
	 * Counts the same entries `get` walks, so valid positions run from 0 to `size() - 1`.
	 */
	public int size() {
		int size = firstOffers == null ? 0 : firstOffers.size();
		size += banners == null ? 0 : banners.size();
		if (samsungPayPromo != null) size++;
		if (admitadPromo != null) size++;
		if (androidPayPromo != null) size++;
		return size;
	}

	/**
	 * Reads must follow the order in `writeToParcel` exactly: offers, banners, then the Samsung,
	 * Android and Admitad flags. Promo objects are built fresh from those flags.
	 */
	private BannerContainer(Parcel in) {
		firstOffers = in.createTypedArrayList(FreeDoc.CREATOR);
		banners = in.createTypedArrayList(Banner.CREATOR);
		if (in.readByte() == 1) {
			samsungPayPromo = new SamsungPayBanner();
		}
		if (in.readByte() == 1) {
			androidPayPromo = new AndroidPayBanner();
		}
		if (in.readByte() == 1) {
			admitadPromo = new AdmitadCashbackBanner();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(firstOffers);
		dest.writeTypedList(banners);
		dest.writeByte((byte) (samsungPayPromo == null ? 0 : 1));
		dest.writeByte((byte) (androidPayPromo == null ? 0 : 1));
		dest.writeByte((byte) (admitadPromo == null ? 0 : 1));
	}

	public static void definePaysBanners(final long bankId, final List<Account> accounts) {
		// A result for any bank other than the selected one is dropped without a broadcast.
		if (bankId != BanksHelper.getSelectedBankId()) {
			return;
		}
		// Both promos rely on the same card availability check
		boolean hasCardsAvailable = false;
		if (accounts != null && !accounts.isEmpty()) {
			for (Account acc : accounts) {
				if (acc.hasCardsAvailableForAndroidPay()) {
					hasCardsAvailable = true;
					break;
				}
			}
		}
		// This cheap check runs on the calling thread. The per-card token lookups below start only
		// when at least one promo could still be shown.
		boolean hasCardsAvailableForSamsungPay = hasCardsAvailable && SamsungPayApi.isPromoVisible();
		boolean hasCardsAvailableForAndroidPay = hasCardsAvailable && AndroidPayApi.isPromoVisible();
		if (hasCardsAvailableForSamsungPay || hasCardsAvailableForAndroidPay) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// A "no…Tokenized" flag turns true once a card is found already tokenized, or
					// in error for Android, and that wallet's checks then stop. The loops break
					// only when both flags are true, so with one wallet ruled out every card is
					// checked.
					boolean noSamTokenized = false;
					boolean cardsAvailableSamsung = false;
					boolean noAndTokenized = false;
					boolean cardsAvailableAndroid = false;
					for (Account acc : accounts) {
						for (Limit limit : acc.getLimits()) {
							for (Card card : limit.getCards()) {
								if (hasCardsAvailableForSamsungPay && !noSamTokenized) {
									noSamTokenized = SamsungPayApi.isTokenized(card);
									cardsAvailableSamsung = cardsAvailableSamsung || SamsungPayApi.canTokenizeOrActivate(card);
								}
								if (hasCardsAvailableForAndroidPay && !noAndTokenized) {
									int status = AndroidPayApi.getFullTokenStatus(card);
									noAndTokenized = AndroidPayApi.isTokenizedOrError(status);
									cardsAvailableAndroid = cardsAvailableAndroid || AndroidPayApi.canTokenize(status);
								}
								if (noSamTokenized && noAndTokenized) break;
							}
							if (noSamTokenized && noAndTokenized) break;
						}
						if (noSamTokenized && noAndTokenized) break;
					}
					// A wallet's promo is shown only if no checked card was tokenized and at least
					// one card could be tokenized (or, for Samsung, activated).
					LocalBroadcastManager.getInstance(FakturaApp.getContext()).sendBroadcast(
							createBannerIntent(!noSamTokenized && cardsAvailableSamsung, !noAndTokenized && cardsAvailableAndroid));
				}
			}).start();
		} else {
			// Sent at once so listeners still learn that both promos are off.
			LocalBroadcastManager.getInstance(FakturaApp.getContext()).sendBroadcast(createBannerIntent(false, false));
		}
	}

	/**
	 * Both extras are always set, unlike the hide intents below.
	 */
	public static Intent createBannerIntent(boolean showSamsung, boolean showAndroid) {
		return new Intent(BANNER_TAP_AND_PAY_RECEIVED)
				.putExtra(SHOW_SAMSUNG_PROMO, showSamsung)
				.putExtra(SHOW_ANDROID_PROMO, showAndroid);
	}

	/**
	 * Carries only the Samsung extra; the Android extra is left absent.
	 */
	public static Intent hideSamsungBannerIntent() {
		return new Intent(BANNER_TAP_AND_PAY_RECEIVED)
				.putExtra(SHOW_SAMSUNG_PROMO, false);
	}

	/**
	 * Carries only the Android extra; the Samsung extra is left absent.
	 */
	public static Intent hideAndroidBannerIntent() {
		return new Intent(BANNER_TAP_AND_PAY_RECEIVED)
				.putExtra(SHOW_ANDROID_PROMO, false);
	}
}
