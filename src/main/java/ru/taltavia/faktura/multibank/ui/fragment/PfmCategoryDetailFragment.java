/*
 * Shows one spending category full-screen: the amount in rubles, the period name, the icon and a
 * header tinted with the legend color. All of these come from the arguments built by
 * PfmByPeriodFragment. It embeds PfmOperationsByCategoryFragment in R.id.container with the same
 * arguments. A ToolbarAppearBehavior, sized by the toolbar height, is attached to that container.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.PfmLegend;
import ru.taltavia.faktura.multibank.ui.FullScreen;
import ru.taltavia.faktura.multibank.ui.inner.ToolbarAppearBehavior;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.analytics.AnalyticsScreen;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class PfmCategoryDetailFragment extends BaseFragment implements FullScreen, AnalyticsScreen
{
	private PfmLegend pfmLegend;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		pfmLegend = bundle.getParcelable(PfmByPeriodFragment.PFM_LEGEND);
		View view = inflater.inflate(R.layout.fragment_pfm_category_detail, container, false);
		((SumTextView)view.findViewById(R.id.main_sum)).setSum(pfmLegend.getAmount(), Currency.RUB);
		((TextView)view.findViewById(R.id.sum_hint)).setText(bundle.getString(PfmByPeriodFragment.NAME_OF_PERIOD));
		ImageWorker.loadPfmIcon(null, pfmLegend.getBitmapName(), (ImageView)view.findViewById(R.id.icon));
		// The child is added only when none exists yet, so the one restored by the child fragment
		// manager after recreation is not duplicated.
		if(getChildFragmentManager().findFragmentById(R.id.container) == null){
			PfmOperationsByCategoryFragment fragment = new PfmOperationsByCategoryFragment();
			// The child gets the whole bundle, including the legend, dates and product.
			fragment.setArguments(bundle);
			getChildFragmentManager().beginTransaction().replace(R.id.container, fragment, null).commit();
		}
		int toolbarHeight = getToolbarHeight();
		View frame = view.findViewById(R.id.frame);
		frame.setBackgroundColor(pfmLegend.getColor());
		((ViewGroup.MarginLayoutParams)frame.getLayoutParams()).setMargins(0, toolbarHeight, 0, 0);
		view.findViewById(R.id.fake_toolbar).setBackgroundColor(pfmLegend.getColor());
		ToolbarAppearBehavior behavior = new ToolbarAppearBehavior(false);
		behavior.initToolbar(view, toolbarHeight);
		((CoordinatorLayout.LayoutParams)view.findViewById(R.id.container).getLayoutParams()).setBehavior(behavior);
		return view;
	}

	@Override
	public void setTitle() {
		// This depends on onCreateView having already read pfmLegend from the arguments.
		setTitle(pfmLegend.getName(getContext()));
	}

	@Override
	public void onScreenView() {
		Analytics.onScreenView("screen_pfm_category", null);
	}

	@Override
	public boolean isFullScreen() {
		return true;
	}
}
