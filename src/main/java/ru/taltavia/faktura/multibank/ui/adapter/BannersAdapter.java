/*
 * A ViewPager adapter that shows the host's banners as a looping carousel. When there is more than
 * one banner, it reports a large fixed page count and maps each page to a banner by modulo.
 * instantiateItem inflates a page, binds it through BannerHolder, loads remote images with lazily
 * created ImageWorkers, and sends taps back to Host using the banner stored as the view tag.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.makeramen.roundedimageview.RoundedImageView;
import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.BannerContainer;
import ru.taltavia.faktura.multibank.model.BannerSmall;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class BannersAdapter extends PagerAdapter implements View.OnClickListener {

	public interface Host {
		Context getContext();

		void onBannerClick(BannerSmall banner);

		void onCloseClick(BannerSmall banner);

		BannerContainer getBanners();
	}

	/**
	 * This is the fake page count used when there are two or more banners, so swiping seems
	 * endless.
	 */
	private static final int BIG_NUMBER = 5000;

	protected static class BannerHolder extends RecyclerView.ViewHolder {
		RoundedImageView image;
		ImageView androidPayImage;
		TextView text;
		View closeBtn;

		BannerHolder(View view) {
			super(view);
			image = (RoundedImageView) view.findViewById(R.id.image);
			androidPayImage = (ImageView) view.findViewById(R.id.android_pay_icon);
			text = (TextView) view.findViewById(R.id.title);
			closeBtn = view.findViewById(R.id.close_btn);
		}

		void bind(BannerSmall banner) {
			itemView.setTag(banner);
			closeBtn.setTag(banner);

			// Only OFFER and BANNER types keep the layout's background and border.
			if (banner.getBannerType() != BannerSmall.OFFER && banner.getBannerType() != BannerSmall.BANNER) {
				image.setBackground(null);
				image.setBorderWidth(0f);
			}

			boolean isAndroidPayBanner = banner.getBannerType() == BannerSmall.ANDROID_PROMO
					|| banner.getBannerType() == BannerSmall.SAMSUNG_PROMO;
			// A bundled resource is used only when there is no remote reference; remote images are
			// loaded later in instantiateItem.
			if (banner.bannerImageRef() == null) {
				if (isAndroidPayBanner) {
					androidPayImage.setImageResource(banner.bannerImageRes());
				} else {
					image.setImageResource(banner.bannerImageRes());
				}
			}

			// The main image becomes INVISIBLE rather than GONE, so it keeps its layout space
			// behind the pay icon.
			image.setVisibility(isAndroidPayBanner ? View.INVISIBLE : View.VISIBLE);
			androidPayImage.setVisibility(isAndroidPayBanner ? View.VISIBLE : View.GONE);

			text.setText(banner.bannerText(itemView.getContext()));
			closeBtn.setVisibility(banner.bannerCloseable() ? View.VISIBLE : View.GONE);
		}
	}

	private LayoutInflater inflater;
	private Host host;
	/**
	 * This is read once in the constructor, so later changes to the host's banner list are not
	 * reflected here.
	 */
	private int realCount;
	private ImageWorker freeDocImageWorker;
	private ImageWorker bannerImageWorker;

	public BannersAdapter(Host host) {
		this.host = host;
		if (host.getContext() != null) {
			this.inflater = LayoutInflater.from(host.getContext());
			realCount = host.getBanners().size();
		}
	}

	@Override
	public int getCount() {
		return realCount > 1 ? BIG_NUMBER : realCount;
	}

	public int getRealPos(int position) {
		// This maps a pager page to a banner index; for example, with 3 banners, page 7 gives 1
		// and page 0 gives 0.
		return realCount < 1 || position < 1 ? 0 : position % realCount;
	}

	public int getStartPos(int position) {
		// This returns a middle page aligned to banner 0; for example, with 3 banners, 5000/3 is
		// 1666, halved is 833, times 3 is 2499, plus position. That leaves room to swipe both
		// ways.
		return realCount > 1 ? (BIG_NUMBER / realCount) / 2 * realCount + position : 0;
	}

	private BannerSmall getBanner(int position) {
		return host.getBanners().get(position % realCount);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = inflater.inflate(R.layout.item_banner, container, false);
		view.setOnClickListener(this);

		BannerHolder holder = new BannerHolder(view);
		BannerSmall banner = getBanner(position);
		holder.bind(banner);
		holder.closeBtn.setOnClickListener(this);

		if (banner.bannerImageRef() != null) {
			if (banner.getBannerType() == BannerSmall.BANNER) {
				if (bannerImageWorker == null) {
					bannerImageWorker = ImageWorker.bannerSmallCache(Metrics.DSF_IMG_SIZE);
				}
				bannerImageWorker.loadImage(banner.bannerImageRef(), holder.image);
			} else {
				if (freeDocImageWorker == null) {
					freeDocImageWorker = ImageWorker.freeDocCache(Metrics.DSF_IMG_SIZE);
				}
				freeDocImageWorker.loadImage(banner.bannerImageRef(), holder.image);
			}
		}

		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void onClick(View v) {
		// bind set the banner as the tag on both the page and its close button, so one handler
		// serves both.
		BannerSmall banner = (BannerSmall) v.getTag();
		switch (v.getId()) {
			case R.id.close_btn:
				host.onCloseClick(banner);
				break;
			default:
				host.onBannerClick(banner);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key.
		return view == object;
	}
}
