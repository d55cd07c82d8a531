/*
 * Shows one totals block expanded as a header above a nested recycler list, and closes it by a
 * header tap or by an over-scroll drag past a threshold. The totals object lives in the fragment
 * arguments, and updateTotalsInfo rewrites it there so a recreated fragment shows the latest
 * values. The closed flag is shared by the tap handler and the over-scroll callback so that only
 * the first of them triggers a back press. Open and close animations run on swipeLayout, and
 * replacing this fragment waits for any animation attached to it.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollUpdateListener;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.TotalsInfo;
import ru.taltavia.faktura.multibank.ui.animation.AnimUtils;
import ru.taltavia.faktura.multibank.ui.animation.FragmentAnimation;
import ru.taltavia.faktura.multibank.ui.view.TotalBlocksView;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class MainBlockExpandFragment extends FinancesFragment implements IOverScrollUpdateListener, FragmentAnimation {

	private View headerView;
	private long animTime;
	private boolean closed;

	public static MainBlockExpandFragment newInstance(View detailBlockView, TotalsInfo totalsInfo, androidx.fragment.app.Fragment targetFragment) {
		MainBlockExpandFragment fragment = new MainBlockExpandFragment();
		Bundle args = new Bundle();
		args.putParcelable("saved_bundle_data", totalsInfo);
		fragment.setArguments(args);
		fragment.generateArgs(detailBlockView);
		fragment.setTargetFragment(targetFragment, 42);
		return fragment;
	}

	/**
	 * Does nothing until a totals object has been set. Otherwise it picks the entry whose type
	 * matches the current one, and the last match wins if several do. With no match, or a null
	 * list, a zero copy of the current totals is shown instead.
	 */
	public void updateTotalsInfo(List<TotalsInfo> totalsInfoList) {
		if (totalsInfo == null) {
			return;
		}
		TotalsInfo totalsInfo = null;
		if (totalsInfoList != null) {
			for (TotalsInfo info : totalsInfoList) {
				if (this.totalsInfo.getType() == info.getType()) {
					totalsInfo = info;
				}
			}
		}
		if (totalsInfo == null) {
			totalsInfo = TotalsInfo.createZeroCopy(this.totalsInfo);
		}
		// Writing the new value back to the arguments means a recreated fragment starts from it
		// rather than from the value given to newInstance.
		getArguments().putParcelable("saved_bundle_data", totalsInfo);
		this.totalsInfo = totalsInfo;
		updateTotal();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		androidx.fragment.app.Fragment targetFragment = getTargetFragment();
		// Mirrors this fragment's hidden state onto the target fragment, in a separate
		// transaction.
		if (targetFragment != null && getActivity() != null) {
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			if (hidden) {
				transaction.hide(targetFragment);
			} else {
				transaction.show(targetFragment);
			}
			transaction.commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		createExpandBlock(view, savedInstanceState);
		// Pull-to-refresh is turned off here because the vertical drag is taken by the bounce
		// decorator, which reports to onOverScrollUpdate.
		swipeLayout.setEnabled(false);
		view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.toolbar_shadow));
		recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fr_light_accent_bg));
		new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(recyclerView))
				.setOverScrollUpdateListener(this);
		// The duration grows with screen height but never drops below SHORT_DURATION. For example,
		// a 640 dp screen gives 320 unless SHORT_DURATION is larger.
		animTime = Math.max(Metrics.getAppScreenHeightInDp(getContext()) / 2, AnimUtils.SHORT_DURATION);
		return view;
	}

	protected void createExpandBlock(View view, Bundle savedInstanceState) {
		// The inherited view state is switched to show content immediately before being replaced
		// by one bound to the nested recycler.
		viewState.setContentShowImmediately();
		viewState = ViewState.getViewStateForNestedRecycler(recyclerView, savedInstanceState, 0);
		header = new TotalBlocksView(getContext());
		header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		header.setBackgroundColor(UiUtils.TOOLBAR_BG_COLOR);
		updateTotal();
		header.rotateArrow(headerView, false);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();
				// The closed check stops a second back press if the user taps again, or if the
				// over-scroll close already fired.
				if (!closed && activity != null) {
					closed = true;
					activity.onBackPressed();
				}
			}
		});
		UiUtils.setBackgroundCompat(viewState.getProgressView(), null);
		recyclerView.setAdapter(getAdapter());
	}

	private void updateTotal() {
		// Clearing first keeps exactly one totals block in the header. The returned view is kept
		// as the target for rotateArrow.
		header.clearBlocks();
		headerView = header.addTotalsView(totalsInfo);
	}

	@Override
	public void setTitle() {
		showAppNameInToolbar();
	}

	@Override
	public void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset) {
		// state 3: bounce back after the drag has been released
		if (state == 3 && !closed && Math.abs(offset) > Metrics.FIFTY_DP) {
			closed = true;
			onBackPressed();
		}
		if (!closed && header != null) {
			// The arrow turns as the list is dragged and is clamped at zero. An offset of 30 gives
			// 150 degrees, and 200 or more gives 0.
			header.rotateArrow(headerView, Math.max(0.0f, 180.0f - offset));
		}
	}

	@Override
	public long getAnimTime() {
		return animTime;
	}

	@Override
	public void onOpen() {
		onOpenExpandAnimation(swipeLayout);
	}

	@Override
	public void onClose() {
		if (header != null) {
			header.rotateArrow(headerView, true);
		}
		onCloseExpandAnimation(swipeLayout);
	}

	@Override
	protected void replaceThisFragmentByDetail(final androidx.fragment.app.Fragment detail) {
		Animation animation = swipeLayout.getAnimation();
		// If an animation is attached to swipeLayout, the replacement is posted for that
		// animation's duration so it happens after the animation rather than cutting it off.
		if (animation != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					MainBlockExpandFragment.super.replaceThisFragmentByDetail(detail);
				}
			}, animation.getDuration());
		} else {
			super.replaceThisFragmentByDetail(detail);
		}
	}
}
