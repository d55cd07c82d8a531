/*
 * Shows one loyalty program identified by a long id. On first creation it sends a request, and
 * when the listener receives the result bundle it stores the model and calls setData. After a
 * configuration change the model comes from the saved state instead, so no request is sent.
 * setData fills a banner pager with its dot indicator, two tables, text and clickable links
 * through PropsHelper, then switches the view state to content.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.LoyaltyInfoRequest;
import ru.taltavia.faktura.multibank.model.LoyaltyInfo;
import ru.taltavia.faktura.multibank.ui.PropsHelper;
import ru.taltavia.faktura.multibank.ui.view.CirclePageIndicator;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.request.Request;

public class LoyaltyInfoFragment extends DataDroidFragment implements View.OnClickListener {
    private static final String LOYALTY_ID = "liil";

    private ViewState viewState;
    private View pagerContainer;
    private PropsHelper propsHelper;

    /**
     * Null until the request result arrives or the saved state is restored; setData treats null as
     * an empty result.
     */
    protected LoyaltyInfo loyaltyInfo;

    public static Fragment newInstance(long id) {
        Fragment fragment = new LoyaltyInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(LOYALTY_ID, id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loyalty_info, container, false);
        viewState = new ViewState(view, savedInstanceState, true);
        viewState.inverseForm(FakturaApp.isLiteMode());
        pagerContainer = view.findViewById(R.id.pager_container);
        propsHelper = new PropsHelper((LinearLayout) view.findViewById(R.id.props_layout));

        // The key read here must match the one written in onSaveInstanceState, or every restore
        // would send the request again.
        if (savedInstanceState != null) {
            loyaltyInfo = savedInstanceState.getParcelable("loyaltyInfo");
        }

        if (loyaltyInfo == null) {
            // Requires the arguments set by newInstance, since the id is read from them.
            Request request = new LoyaltyInfoRequest(getArguments().getLong(LOYALTY_ID));
            request.addListener(new InfoListener(this));
            sendRequest(request);
        } else {
            setData();
        }
        return view;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.bonus_program);
    }

    protected void setData() {
        // A null model, for example when the result bundle lacks the key, shows the no-objects
        // message instead of content.
        if (loyaltyInfo == null) {
            viewState.setEmptyShow(R.string.no_objects);
        } else {
            List<LoyaltyInfo.Image> images = loyaltyInfo.getImages();
            if (images == null || images.isEmpty()) {
                // With no images the whole pager area, indicator included, is hidden rather than
                // showing an empty pager.
                pagerContainer.setVisibility(View.GONE);
            } else {
                ViewPager pager = pagerContainer.findViewById(R.id.banners_pager);
                // The child fragment manager is used because the banner pages are nested inside
                // this fragment and follow its lifecycle.
                pager.setAdapter(new BannerAdapter(getChildFragmentManager(), images));
                CirclePageIndicator indicator = pagerContainer.findViewById(R.id.indicator);
                indicator.setViewPager(pager);
            }
            // The order of these calls is the order on screen: conditions table, text, links, then
            // compensation table. Only the first table passes true for noCountLabel.
            addTable(loyaltyInfo.getConditionalTable(), true);
            propsHelper.addPropsName(loyaltyInfo.getText(), true);
            List<LoyaltyInfo.Link> links = loyaltyInfo.getLinks();
            if (links != null) {
                for (LoyaltyInfo.Link link : links) {
                    View linkView = propsHelper.addFile(link.getTitle());
                    // Links without a URL are still listed but not clickable. The URL rides in the
                    // view tag so one shared onClick can open any of them.
                    if (!TextUtils.isEmpty(link.getUrl())) {
                        linkView.setTag(link.getUrl());
                        linkView.setOnClickListener(this);
                    }
                }
            }
            addTable(loyaltyInfo.getCompensationTable(), false);
            propsHelper.checkVisibility();
            viewState.setContentShow();
        }
    }

    /**
     * Adds the title, then the header row flagged true, then each data row flagged false. A null
     * table adds nothing, and a null header or null rows are skipped on their own.
     */
    private void addTable(LoyaltyInfo.Table table, boolean noCountLabel) {
        if (table != null) {
            propsHelper.addMediumPropsName(table.getTitle(), true);
            ArrayList<String> header = table.getHeader();
            if (header != null) {
                propsHelper.addTableRow(noCountLabel, header, true);
            }
            List<LoyaltyInfo.Row> rows = table.getRows();
            if (rows != null) {
                for (LoyaltyInfo.Row row : rows) {
                    propsHelper.addTableRow(noCountLabel, row.getValues(), false);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only link views with a URL got this listener, so the tag check skips any other view.
        if (view.getTag() != null) {
            ActionUtils.actionView(getActivity(), view.getTag().toString());
        }
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("loyaltyInfo", loyaltyInfo);
    }

    /**
     * Being static, it holds no implicit reference to the fragment and reaches it through the
     * fragment field of its base listener.
     */
    private static class InfoListener extends InsteadOfContentRequestListener<LoyaltyInfoFragment> {

        InfoListener(LoyaltyInfoFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // Uses the same key as the saved state, so both paths feed setData in the same way.
            fragment.loyaltyInfo = bundle.getParcelable("loyaltyInfo");
            fragment.setData();
        }
    }

    /**
     * Builds each page on demand from newInstance, so a page can be destroyed and later re-created
     * from its image.
     */
    private static class BannerAdapter extends FragmentStatePagerAdapter {
        private List<LoyaltyInfo.Image> images;

        private BannerAdapter(FragmentManager fragmentManager, List<LoyaltyInfo.Image> images) {
            super(fragmentManager);
            this.images = images;
        }

        @Override
        public Fragment getItem(int position) {
            return LoyaltyInfoBanner.newInstance(images.get(position));
        }

        @Override
        public int getCount() {
            // A null list yields zero pages, although setData only creates the adapter with a
            // non-empty list.
            return images == null ? 0 : images.size();
        }
    }
}
