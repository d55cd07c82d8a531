/*
 * Hosts a pager of small banners built from a BannerContainer, which is restored from saved state
 * or created from the selected bank's settings. It requests first offers and the banner list only
 * when the container lacks them, and it draws the pager only after both have arrived. A click
 * opens the banner's detail page as a dialog or on the back stack. A close click hides a promo or
 * removes an offer: the pager first slides one page on, then after an animation delay the
 * container is changed and the pager rebuilt. Two local broadcast receivers keep the container in
 * step with answered free documents and pay promo flags, and a bank change resets the container
 * and requests everything again.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.BannerListRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.FreeDocIsReadRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetFirstOffersRequest;
import ru.taltavia.faktura.multibank.api.tapandpay.AndroidPayApi;
import ru.taltavia.faktura.multibank.api.tapandpay.SamsungPayApi;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.OffersHelper;
import ru.taltavia.faktura.multibank.model.BannerContainer;
import ru.taltavia.faktura.multibank.model.BannerSmall;
import ru.taltavia.faktura.multibank.model.freedoc.FreeDoc;
import ru.taltavia.faktura.multibank.ui.adapter.BannersAdapter;
import ru.taltavia.faktura.multibank.ui.animation.AnimUtils;
import ru.taltavia.faktura.multibank.ui.view.CirclePageIndicator;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.image.ImageCache;

public class BannersFragment extends DataDroidFragment
        implements BannersAdapter.Host, BanksHelper.Changed {
    /**
     * Saved state key for the container, so data already fetched survives recreation and
     * requestInfo skips it.
     */
    private static final String OFFERS_FOR_PAGER_KEY = "offers_for_pager_key";
    /**
     * Preferences flag, true by default, that is cleared after the close hint for an offer has
     * been shown once.
     */
    private static final String OFFER_HINT_KEY = "offer_hint_visible";

    private ViewPager offersViewPager;
    private CirclePageIndicator indicator;
    private BannerContainer banners;
    private BroadcastReceiver freeDocReceiver;
    private BroadcastReceiver paysReceiver;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_banners_pager, container, false);
        offersViewPager = (ViewPager) view.findViewById(R.id.banners_pager);
        indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        // A restored container may already hold offers and banners, so requestInfo below sends
        // only the requests still needed.
        banners = savedInstanceState == null ? null : savedInstanceState.getParcelable(OFFERS_FOR_PAGER_KEY);
        if (banners == null)
            banners = new BannerContainer(BanksHelper.getSelectedBankSettings());
        requestInfo();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(inflater.getContext());
        // onCreateView can run again on the same instance when its view is recreated, so the old
        // receivers are dropped before new ones are registered; otherwise each broadcast would be
        // handled twice.
        if (freeDocReceiver != null)
            manager.unregisterReceiver(freeDocReceiver);
        if (paysReceiver != null)
            manager.unregisterReceiver(paysReceiver);
        manager.registerReceiver(freeDocReceiver = new FreeDocReceiver(),
                ActionUtils.createIntentFilter("free_doc_is_answered"));
        manager.registerReceiver(paysReceiver = new PaysReceiver(),
                ActionUtils.createIntentFilter("btap_received"));
        return view;
    }

    @Override
    public ViewStateInterface getViewState() {
        return null;
    }

    @Override
    public BannerContainer getBanners() {
        return banners;
    }

    @Override
    public void onBannerClick(final BannerSmall banner) {
        // An offer is marked read before its detail page opens.
        if (banner.getBannerType() == BannerSmall.OFFER)
            setOfferIsRead((FreeDoc) banner);
        Fragment detailPage = banner.getBannerDetailPage();
        if (detailPage instanceof DialogFragment) {
            // The parent fragment is set as target, so a result from the dialog goes to the parent
            // and not to this fragment.
            detailPage.setTargetFragment(getParentFragment(), 42);
            showDialog((DialogFragment) detailPage);
        } else {
            addToBackStack(detailPage, getParentFragment());
        }
    }

    @Override
    public void onCloseClick(final BannerSmall banner) {
        // Every close branch passes its container change to refreshList as a lambda, so the change
        // waits until the slide animation has run; banner types not listed here are ignored.
        switch (banner.getBannerType()) {
            case BannerSmall.ANDROID_PROMO:
                AndroidPayApi.closePromo();
                UiUtils.showToast(getContext(), R.string.promo_android_close, 1);
                refreshList(() -> banners.setShowAndroidPromo(false));
                break;
            case BannerSmall.SAMSUNG_PROMO:
                SamsungPayApi.closePromo();
                UiUtils.showToast(getContext(), R.string.promo_samsung_close, 1);
                refreshList(() -> banners.setShowSamsungPromo(false));
                break;
            case BannerSmall.ADMITAD_PROMO:
                BannerContainer.closePromo("admitad_promo_visible", 5);
                refreshList(() -> banners.setShowAdmitadPromo(false));
                break;
            case BannerSmall.OFFER:
                FreeDoc freeDoc = (FreeDoc) banner;
                setOfferIsRead(freeDoc);
                if (!freeDoc.isOnlineOffer()) {
                    SharedPreferences prefs = FakturaApp.getPrefs();
                    Context context = getContext();
                    // The context check covers a fragment that is no longer attached; the flag is
                    // written right after the toast, so the hint appears at most once per install
                    // of the preferences.
                    if (context != null && prefs.getBoolean(OFFER_HINT_KEY, true)) {
                        Toast.makeText(context, getString(R.string.offer_close,
                                getString(R.string.application_complete_go_to)),
                                Toast.LENGTH_LONG).show();
                        prefs.edit().putBoolean(OFFER_HINT_KEY, false).apply();
                    }
                }
                // The offer is removed by getAnyId, the same id that setOfferIsRead records in
                // OffersHelper.
                refreshList(() -> banners.removeFreeDoc(freeDoc.getAnyId()));
                break;
        }
    }

    /**
     * The read request is sent only while the item is unread, and the flag is cleared first, so a
     * repeat call sends nothing; OffersHelper.add runs every time.
     */
    private void setOfferIsRead(final FreeDoc item) {
        if (item.isUnread()) {
            item.setUnread(false);
            requestManager.execute(new FreeDocIsReadRequest(item.getId(),
                    item.getOnlineOfferId()));
        }
        OffersHelper.add(item.getAnyId());
    }

    @Override
    public void onBankChanged() {
        // Hides the pager and indicator until the new bank's data arrives; the new container has
        // neither part, so requestInfo sends both requests.
        offersViewPager.setVisibility(View.GONE);
        indicator.setVisibility(View.GONE);
        banners = new BannerContainer(BanksHelper.getSelectedBankSettings());
        requestInfo();
    }

    private void requestInfo() {
        if (!banners.hasOffersInfo())
            sendRequest(new GetFirstOffersRequest().addListener(new FirstOffersListener(this)), false);
        if (!banners.hasBannnersInfo())
            sendRequest(new BannerListRequest().addListener(new BannersListener(this)), false);
    }

    /**
     * Returns at once until both parts are present, so whichever listener finishes first draws
     * nothing and the second draws the pager. pos is the container index to open at.
     */
    private void showBanners(int pos) {
        if (!banners.hasAllInfo())
            return;
        int count = banners.size();
        // The height is read before the adapter changes, so it can be restored after the collapse
        // animation.
        int height = offersViewPager.getHeight();
        BannersAdapter adapter = new BannersAdapter(this);
        offersViewPager.setAdapter(adapter);
        indicator.setLoopViewPager(offersViewPager, count);
        if (count > 1) {
            offersViewPager.setCurrentItem(adapter.getStartPos(pos), false);
        }
        indicator.setVisibility(count > 1 ? View.VISIBLE : View.GONE);

        // An emptied pager that was visible shrinks to zero height and is hidden. Its layout
        // height is then set back to the old value 3 ms later, so a later showBanners shows it at
        // full size.
        if (count == 0 && height > 0) {
            AnimUtils.resizeHeight(offersViewPager, 0,
                    () -> {
                        offersViewPager.setVisibility(View.GONE);
                        offersViewPager.postDelayed(() ->
                                offersViewPager.getLayoutParams().height = height, 3);
                    });
        } else {
            offersViewPager.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        manager.unregisterReceiver(freeDocReceiver);
        manager.unregisterReceiver(paysReceiver);
        ImageCache.setCacheExpires("img/");
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(OFFERS_FOR_PAGER_KEY, banners);
    }

    /**
     * Example: current item 4 gives pos 5, and the pager slides to 5 if that page exists. pos is
     * then set back to 4 and mapped with getRealPos to the closed banner's container index. After
     * LONG_DURATION the element is removed and the pager is rebuilt at that index. Before any
     * adapter exists, the removal happens at once and nothing is redrawn.
     */
    public void refreshList(final IRemoveElement removeElement) {
        BannersAdapter adapter = (BannersAdapter) offersViewPager.getAdapter();
        final int realPos;
        if (adapter != null) {
            int pos = offersViewPager.getCurrentItem() + 1;
            if (pos < adapter.getCount())
                offersViewPager.setCurrentItem(pos, true);
            pos -= 1;
            realPos = adapter.getRealPos(pos);
            offersViewPager.postDelayed(() -> {
                removeElement.removeElement();
                showBanners(realPos);
            }, AnimUtils.LONG_DURATION);
        } else {
            removeElement.removeElement();
        }
    }

    /**
     * Opens only the first offer flagged to show expanded, through the same path as a user click.
     */
    private void showOffersAtStartApp(final List<FreeDoc> newFreeDocs) {
        if (newFreeDocs == null)
            return;
        for (FreeDoc item : newFreeDocs) {
            if (item.isShowExpanded()) {
                onBannerClick(item);
                return;
            }
        }
    }

    /**
     * Defers a container change so refreshList can run it after the slide.
     */
    private interface IRemoveElement {
        void removeElement();
    }

    protected static class FirstOffersListener
            extends OverContentRequestListener<BannersFragment> {

        @Override
        public void setBundle(final Bundle bundle) {
            // Stores the offers, tries to draw (which only works if the banners are already in),
            // and then opens any offer that should start expanded.
            fragment.banners.setFirstOffers(bundle.getParcelableArrayList("com.ftc.faktura.extra.FirstOffersResponse"));
            fragment.showBanners(0);
            fragment.showOffersAtStartApp(bundle.getParcelableArrayList("com.ftc.faktura.extra.FirstOffersResponse"));
        }

        FirstOffersListener(final BannersFragment fragment) {
            super(fragment);
        }
    }

    protected class FreeDocReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ("free_doc_is_answered".equals(intent.getAction())) {
                String docAnyId = intent.getStringExtra("free_doc_id");
                // Refreshes only if the answered document is among the shown offers.
                if (banners.containsFreeDoc(docAnyId))
                    refreshList(() -> banners.removeFreeDoc(docAnyId));
            }
        }
    }

    protected static class BannersListener extends OverContentRequestListener<BannersFragment> {

        @Override
        public void setBundle(final Bundle bundle) {
            // Stores the banner list and draws only if the offers are already present.
            fragment.banners.setBanners(bundle.getParcelableArrayList("json/bannerList"));
            fragment.showBanners(0);
        }

        BannersListener(final BannersFragment fragment) {
            super(fragment);
        }
    }

    protected class PaysReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ("btap_received".equals(intent.getAction())) {
                // Each promo flag changes only when its extra is present, and the pager is then
                // redrawn from the start.
                if (intent.hasExtra("show_sam_promo")) {
                    boolean show = intent.getBooleanExtra("show_sam_promo", false);
                    banners.setShowSamsungPromo(show);
                }

                if (intent.hasExtra("show_and_promo")) {
                    boolean show = intent.getBooleanExtra("show_and_promo", false);
                    banners.setShowAndroidPromo(show);
                }
                showBanners(0);
            }
        }
    }
}
