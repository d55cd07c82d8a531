/*
 * Turns a JSON promo description into a banner with a teaser (image reference and text) and a list
 * of inner detail pages, and carries it between components as a Parcelable. parse drops a banner
 * with no teaser text or with no usable inner page, and InnerBanner.parse drops entries that have
 * neither image nor text. As a result, every banner returned by parse holds at least one inner
 * page. The BannerSmall methods supply the teaser to a list, and getBannerDetailPage opens
 * BannerDetailFragment for this banner.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.ui.fragment.BannerDetailFragment;

public class Banner implements BannerSmall, Parcelable {
	private String smallBanner;
	private String smallBannerText;
	private String urlButton;
	private ArrayList<InnerBanner> innerBanners;

	public static Banner parse(JSONObject json) {
		if (json == null) return null;
		Banner banner = new Banner(json);
		// Invalid input yields null, never a half-filled banner.
		return banner.isValid() ? banner : null;
	}

	private Banner(JSONObject json) {
		smallBanner = JsonParser.getNullableString(json, "smallBanner");
		smallBannerText = JsonParser.getNullableString(json, "smallBannerText");
		urlButton = JsonParser.getNullableString(json, "urlButton");

		JSONArray array = json.optJSONArray("innerBanners");
		// If "innerBanners" is missing or is not an array, count is 0 and innerBanners stays null,
		// which isValid then rejects.
		int count = array == null ? 0 : array.length();
		if (count > 0) {
			innerBanners = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				// A non-object entry gives null and is skipped along with invalid ones. For
				// example, three entries where one is empty give a list of two.
				InnerBanner banner = InnerBanner.parse(array.optJSONObject(i));
				if (banner != null) {
					innerBanners.add(banner);
				}
			}
		}
	}

	private boolean isValid() {
		// Teaser text is required, but the teaser image smallBanner may be null.
		return !TextUtils.isEmpty(smallBannerText) && innerBanners != null && !innerBanners.isEmpty();
	}

	@Override
	public int getBannerType() {
		return BANNER;
	}

	@Override
	public String bannerImageRef() {
		return smallBanner;
	}

	@Override
	public int bannerImageRes() {
		// 0 is not a valid Android resource id, so only the remote image from bannerImageRef is
		// offered.
		return 0;
	}

	@Override
	public String bannerText(Context context) {
		return smallBannerText;
	}

	@Override
	public Fragment getBannerDetailPage() {
		return BannerDetailFragment.newInstance(this);
	}

	@Override
	public boolean bannerCloseable() {
		return false;
	}

	public String getUrlButton() {
		return urlButton;
	}

	public ArrayList<InnerBanner> getInnerBanners() {
		return innerBanners;
	}

	protected Banner(Parcel in) {
		smallBanner = in.readString();
		smallBannerText = in.readString();
		urlButton = in.readString();
		// Must mirror writeTypedList in writeToParcel: the three strings in the same order, then
		// the list.
		innerBanners = in.createTypedArrayList(InnerBanner.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(smallBanner);
		dest.writeString(smallBannerText);
		dest.writeString(urlButton);
		dest.writeTypedList(innerBanners);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Banner> CREATOR = new Creator<Banner>() {
		@Override
		public Banner createFromParcel(Parcel in) {
			return new Banner(in);
		}

		@Override
		public Banner[] newArray(int size) {
			return new Banner[size];
		}
	};

	public static class InnerBanner implements Parcelable {
		private String bigBanner;
		private String bigBannerText;

		public static InnerBanner parse(JSONObject json) {
			if (json == null) return null;
			InnerBanner banner = new InnerBanner(json);
			return banner.isValid() ? banner : null;
		}

		private InnerBanner(JSONObject json) {
			bigBanner = JsonParser.getNullableString(json, "bigBanner");
			bigBannerText = JsonParser.getNullableString(json, "bigBannerText");
		}

		private boolean isValid() {
			// Either an image or text is enough. An entry is rejected only when both are null or
			// empty.
			return !TextUtils.isEmpty(bigBanner) || !TextUtils.isEmpty(bigBannerText);
		}

		public String getBigBanner() {
			return bigBanner;
		}

		public String getBigBannerText() {
			return bigBannerText;
		}

		protected InnerBanner(Parcel in) {
			bigBanner = in.readString();
			bigBannerText = in.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(bigBanner);
			dest.writeString(bigBannerText);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<InnerBanner> CREATOR = new Creator<InnerBanner>() {
			@Override
			public InnerBanner createFromParcel(Parcel in) {
				return new InnerBanner(in);
			}

			@Override
			public InnerBanner[] newArray(int size) {
				return new InnerBanner[size];
			}
		};
	}
}
