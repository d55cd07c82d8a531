/*
 * Shows one period's spending statistics as a pie chart with a legend list, usually as a page
 * inside a ViewPager. onCreateView either restores the saved PfmStats or sends a GetPfmStats
 * request. That request's listener stores the result and calls setData, which feeds both the
 * legend adapter and the chart. Tapping a slice or a legend row opens PfmCategoryDetailFragment
 * after a short delay, passing this fragment's arguments plus the chosen legend. The chart asks
 * getBitmap for category icons. Missing icons are downloaded through the shared ImageWorker and
 * tracked in loadedImages, and the chart is redrawn once that pending list empties.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.NotVisibleRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetPfmStats;
import ru.taltavia.faktura.multibank.model.PfmLegend;
import ru.taltavia.faktura.multibank.model.PfmStats;
import ru.taltavia.faktura.multibank.ui.adapter.PfmLegendsAdapter;
import ru.taltavia.faktura.multibank.ui.animation.AnimUtils;
import ru.taltavia.faktura.multibank.ui.inner.LastDividerDecoration;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;
import ru.taltavia.faktura.piechart.PieChart;
import ru.taltavia.faktura.piechart.animation.Easing;
import ru.taltavia.faktura.piechart.data.IEntry;
import ru.taltavia.faktura.piechart.data.PieData;
import ru.taltavia.faktura.piechart.data.PieDataSet;
import ru.taltavia.faktura.piechart.highlight.Highlight;
import ru.taltavia.faktura.piechart.listener.OnChartValueSelectedListener;
import ru.taltavia.faktura.piechart.provider.IconProvider;

public class PfmByPeriodFragment extends DataDroidFragment implements PfmLegendsAdapter.ClickListener, View.OnClickListener,
		OnChartValueSelectedListener, IconProvider
{
	protected static final String BEGIN_OF_PERIOD = "begin_of_period";
	protected static final String END_OF_PERIOD = "end_of_period";
	protected static final String NAME_OF_PERIOD = "name_of_period";
	protected static final String PRODUCT = "product";
	protected static final String PFM_LEGEND = "pfm_legend";
	protected static final String POSITION = "pager_position";
	/**
	 * Bundle key for the names of icons whose download has started but not yet arrived, so they
	 * are not requested again after recreation.
	 */
	protected static final String LOADED_IMAGES = "l_i_k";
	private PfmStats result;
	/**
	 * Static, so every instance of this fragment shares one PFM image cache.
	 */
	protected static ImageWorker imageWorker = ImageWorker.getPfmCache();
	/**
	 * Icon names requested but not yet received; getBitmap checks it so each name is downloaded at
	 * most once at a time.
	 */
	private ArrayList<String> loadedImages;
	private PfmLegendsAdapter adapter;
	private PieChart<PfmLegend> chart;
	private ViewState viewState;
	private ViewPager viewPager;
	private ImageListener imageListener;

	/**
	 * The position is this page's index in the pager and decides which paging arrows are hidden.
	 */
	public static PfmByPeriodFragment newInstance(String name, String begin, String end, String product, int position) {
		PfmByPeriodFragment fragment = new PfmByPeriodFragment();
		Bundle bundle = new Bundle();
		bundle.putString(NAME_OF_PERIOD, name);
		bundle.putString(BEGIN_OF_PERIOD, begin);
		bundle.putString(END_OF_PERIOD, end);
		bundle.putString(PRODUCT, product);
		bundle.putInt(POSITION, position);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(savedInstanceState == null){
			loadedImages = new ArrayList<>();
		} else {
			loadedImages = savedInstanceState.getStringArrayList(LOADED_IMAGES);
			// Restores the stats saved under the same key that PfmRequestListener reads; if they
			// were null when saved, the request below is sent again.
			result = savedInstanceState.getParcelable("saved_bundle_data");
		}
		Bundle bundle = getArguments();
		View view = inflater.inflate(R.layout.fragment_pfm, container, false);
		chart = view.findViewById(R.id.chart);
		chart.setIconProvider(this);
		chart.setOnChartValueSelectedListener(this);
		chart.setCenterText(bundle.getString(NAME_OF_PERIOD));
		RecyclerView categoryList = view.findViewById(R.id.category_list);
		categoryList.setLayoutManager(new LinearLayoutManager(getContext()));
		categoryList.addItemDecoration(new LastDividerDecoration(getContext()));
		viewState = ViewState.getViewStateForNestedRecycler(categoryList, savedInstanceState, 0);
		// The adapter may start with null stats; setData hands it the real PfmStats later.
		adapter = new PfmLegendsAdapter(this, result);
		categoryList.setAdapter(adapter);

		// Sends a network request only when nothing was restored; otherwise the saved stats are
		// shown at once.
		if(result == null){
			GetPfmStats request = new GetPfmStats(
					bundle.getString(BEGIN_OF_PERIOD),
					bundle.getString(END_OF_PERIOD),
					bundle.getString(PRODUCT));
			request.addListener(new PfmRequestListener(this));
			sendRequest(request);
		} else{
			setData();
		}
		// The arrows are wired up only when the fragment is hosted directly in a ViewPager.
		if(container instanceof ViewPager){
			viewPager = (ViewPager)container;
			int position = bundle.getInt(POSITION);
			View left = view.findViewById(R.id.left);
			left.setOnClickListener(this);
			// The first page hides the left arrow; with three pages, position 2 also hides the
			// right arrow, as does a pager without an adapter.
			left.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
			View right = view.findViewById(R.id.right);
			right.setOnClickListener(this);
			PagerAdapter adapter = viewPager.getAdapter();
			right.setVisibility(adapter != null && position != adapter.getCount() - 1 ? View.VISIBLE : View.GONE);
		}
		return view;
	}

	@Override
	public View getViewStateView() {
		return viewState.getContainer();
	}

	@Override
	public ImageWorker getImageWorker() {
		return imageWorker;
	}

	@Override
	public void onValueSelected(IEntry e, Highlight h) {
		int xIndex = e.getXIndex();
		// The entry's x index is also the legend's index in result, so the chart selection maps
		// straight to a legend; the chart has already highlighted it.
		onPfmLegendClick(result.get(xIndex));
	}

	@Override
	public void onNothingSelected() {}

	@Override
	public void onPfmLegendClick(int position) {
		// A legend-row click first highlights the matching slice in data set 0, so chart and list
		// stay in step.
		chart.highlightValue(position, 0);
		onPfmLegendClick(result.get(position));
	}

	public void onPfmLegendClick(final PfmLegend pfmLegend) {
		// Posting with a delay of AnimUtils.SHORT_DURATION lets the highlight be drawn before
		// innerClick opens the detail fragment.
		chart.postDelayed(new Runnable() {
			@Override
			public void run() {
				PfmCategoryDetailFragment fragment = new PfmCategoryDetailFragment();
				// The period arguments are reused, so the detail screen also receives
				// NAME_OF_PERIOD, the dates and the product together with PFM_LEGEND.
				Bundle arguments = getArguments();
				if(arguments == null){
					arguments = new Bundle();
				}
				arguments.putParcelable(PFM_LEGEND, pfmLegend);
				fragment.setArguments(arguments);
				innerClick(fragment);
			}
		}, AnimUtils.SHORT_DURATION);
	}

	@Override
	public void onClick(View v) {
		int position = viewPager.getCurrentItem();
		// Any other view id leaves the position unchanged, so the pager stays on the current page.
		switch(v.getId()){
			case R.id.left:
				position--;
				break;
			case R.id.right:
				position++;
				break;
		}
		viewPager.setCurrentItem(position, true);
	}

	protected void setData() {
		adapter.setPfmStats(result);
		// Empty stats show the no_expenses message without an image; otherwise the content is
		// shown and the chart gets one data set built from the legends, animated over 1500 ms.
		if(result.isEmpty()){
			viewState.setEmptyShow(R.string.no_expenses);
			viewState.setEmptyImage(0);
			chart.invalidate();
		} else{
			viewState.setContentShow();
			chart.setData(new PieData<>(null, new PieDataSet(result.getLegends())));
			chart.animateY(1500, Easing.EasingOption.EaseInOutQuad);
		}
	}

	/**
	 * Holds the fragment through its base listener and passes no swipe layout. The stats are read
	 * from the "saved_bundle_data" key, the same key onSaveInstanceState uses.
	 */
	protected static class PfmRequestListener extends InsteadOfContentRequestListener<PfmByPeriodFragment> {
		PfmRequestListener(PfmByPeriodFragment fragment) {
			super(fragment, null);
		}

		@Override
		public void setBundle(Bundle data) {
			fragment.result = data.getParcelable("saved_bundle_data");
			fragment.setData();
		}
	}

	@Override
	public ViewStateInterface getViewState() {
		return viewState;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving result lets onCreateView skip the request after recreation.
		outState.putParcelable("saved_bundle_data", result);
		outState.putStringArrayList(LOADED_IMAGES, loadedImages);
	}

	@Override
	public Bitmap getBitmap(String bitmapName) {
		// An empty icon name falls back to the bundled ic_pfm_other drawable.
		if(TextUtils.isEmpty(bitmapName))
			return BitmapFactory.decodeResource(getResources(), R.drawable.ic_pfm_other);
		Bitmap image = imageWorker.getImageDrawable(bitmapName);
		if(image != null){
			return image;
		}
		// On a cache miss, null is returned so the slice draws without an icon until the download
		// finishes and the chart is invalidated.
		if(!loadedImages.contains(bitmapName)){
			loadedImages.add(bitmapName);
			// Created lazily and cleared once all pending icons have arrived, so the next batch
			// gets a fresh listener.
			if(imageListener == null)
				imageListener = new ImageListener();
			imageWorker.downloadUrlToStream(bitmapName, imageListener);
		}
		return null;
	}

	@Override
	public int getSize() {
		return Metrics.PFM_IMG_SIZE;
	}

	/**
	 * Inner, not static, because it updates the enclosing fragment's loadedImages, chart and
	 * imageListener.
	 */
	protected class ImageListener extends NotVisibleRequestListener {
		@Override
		public void setBundle(Bundle data) {
			String fileName = data.getString("img_name");
			Bitmap image = data.getParcelable("saved_bundle_data");
			// Unless the response says otherwise, the image is also written to the file cache.
			boolean toFileCache = data.getBoolean("need_save", true);
			if(image != null){
				imageWorker.saveImageInCache(fileName, image, toFileCache);
				loadedImages.remove(fileName);
				// The chart is redrawn only after the last pending icon arrives. For example, with
				// two pending, the first arrival leaves one name and does not redraw; the second
				// empties the list and invalidates the chart.
				if(loadedImages.isEmpty()){
					chart.invalidate();
					imageListener = null;
				}
			}
		}
	}
}
