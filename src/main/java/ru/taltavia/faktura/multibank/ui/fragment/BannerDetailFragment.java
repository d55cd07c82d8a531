/*
 * Shows one banner full screen as a pager with one page per inner banner: each page renders the
 * inner banner's HTML text in a WebView above a picture and, when there are several pages, a dot
 * indicator. The outer fragment reads the banner from its arguments and hands it to a state pager
 * adapter, which builds one InnerBannerFragment per position; each page reads the banner and its
 * own index back from its arguments. A single button under the pager steps to the next page, and
 * on the last page it opens the banner's button URL or, when there is none, goes back. Its label
 * is recomputed on creation and on every page selection.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Banner;
import ru.taltavia.faktura.multibank.ui.FullScreen;
import ru.taltavia.faktura.multibank.ui.view.CirclePageIndicator;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.DeepLinkWebViewClient;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class BannerDetailFragment extends BaseFragment
        implements FullScreen, View.OnClickListener {
    /**
     * Both argument keys are shared by the outer fragment and the page fragments.
     */
    public static final String ARG_BANNER = "arg_doc_for_fragment_key";
    public static final String ARG_POS = "arg_pos_for_fragment_key";

    private Banner banner;
    private ViewPager viewPager;

    /**
     * Passing the banner through the argument bundle lets Android rebuild the fragment with the
     * same banner after it is recreated.
     */
    public static Fragment newInstance(final Banner banner) {
        Fragment fragment = new BannerDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_BANNER, banner);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh instance has no banner yet and takes it from the arguments, so the fragment must
        // be made through newInstance or getArguments has nothing to read.
        if (banner == null)
            banner = getArguments().getParcelable(ARG_BANNER);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_banner_detail, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        TextView btn = (TextView) view.findViewById(R.id.btn);
        btn.setOnClickListener(this);
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        viewPager.setAdapter(new DepositInfoAdapter(getChildFragmentManager(), banner));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setBtnText(btn);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Sets the first label here, because onPageSelected is not called for the page shown on
        // creation.
        setBtnText(btn);
        return view;
    }

    /**
     * Uses the same rule as onClick, so the label names what a click will do. With 3 inner
     * banners, items 0 and 1 read "continue", and item 2 reads "go to" if getUrlButton is
     * non-empty and "close" if it is empty; with no adapter the label is "continue".
     */
    private void setBtnText(final TextView view) {
        PagerAdapter adapter = viewPager.getAdapter();
        view.setText(adapter != null && viewPager.getCurrentItem() == adapter.getCount() - 1
                ? !TextUtils.isEmpty(banner.getUrlButton()) ? R.string.go_to : R.string.close
                : R.string.continue_btn);
    }

    @Override
    public void setTitle() {
        setTitle(R.string.empty);
    }

    @Override
    public void onClick(final View v) {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            if (viewPager.getCurrentItem() == adapter.getCount() - 1) {
                if (!TextUtils.isEmpty(banner.getUrlButton())) {
                    ActionUtils.actionView(getContext(), banner.getUrlButton());
                } else {
                    onBackPressed();
                }
            } else {
                // Animates one page forward; the last page never reaches this branch, so the index
                // stays below getCount.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        }
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    /**
     * The page count is the size of the inner banner list. The state adapter may drop and rebuild
     * page fragments, so every page gets the banner and its index as arguments, not as live
     * references.
     */
    public static class DepositInfoAdapter extends FragmentStatePagerAdapter {
        private Banner banner;

        DepositInfoAdapter(final FragmentManager fm, final Banner banner) {
            super(fm);
            this.banner = banner;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return null;
        }

        @Override
        public Fragment getItem(final int position) {
            return InnerBannerFragment.newInstance(banner, position);
        }

        @Override
        public int getCount() {
            return banner.getInnerBanners().size();
        }
    }

    public static class InnerBannerFragment extends BaseFragment {
        private Banner banner;
        private int pos;

        public static Fragment newInstance(final Banner banner, final int pos) {
            Fragment fragment = new InnerBannerFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable(ARG_BANNER, banner);
            bundle.putInt(ARG_POS, pos);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle arguments = getArguments();
            banner = arguments.getParcelable(ARG_BANNER);
            pos = arguments.getInt(ARG_POS);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater,
                                 final ViewGroup container, final Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_inner_banner, container, false);
            // pos comes from the adapter position, so it lies within 0 to size minus 1 of the same
            // list.
            Banner.InnerBanner banner1 = (Banner.InnerBanner) banner.getInnerBanners().get(pos);
            WebView webView = (WebView) view.findViewById(R.id.doc_content);
            webView.setWebViewClient(new DeepLinkWebViewClient());
            // The HTML is loaded from the string itself with no base URL, as UTF-8 text.
            webView.loadDataWithBaseURL(null, banner1.getBigBannerText(), "text/html", "UTF-8", null);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
            // The picture height is 70% of the screen width, truncated by the cast: a 1080 px wide
            // screen gives 756 px.
            layoutParams.height = (int) (getResources().getDisplayMetrics().widthPixels * 0.7);
            ImageWorker.bannerCache().loadImage(banner1.getBigBanner(), image);
            CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
            // The indicator is shown only with two or more pages, and it marks this page's own
            // index.
            if (this.banner.getInnerBanners().size() > 1) {
                indicator.setCount(this.banner.getInnerBanners().size());
                indicator.setCurrentItem(pos);
                indicator.setVisibility(View.VISIBLE);
            } else {
                indicator.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
