/*
 * Pages through a list of RSS items in a dialog and marks each item read when its page is shown.
 * newInstance packs the list and start position into arguments. onCreateView builds a ViewPager
 * whose adapter creates one RssDetailFragment per item. Its page-change listener routes each
 * selected position to setItemRead, which updates the item, the target RssFragment, the drawer
 * counter and the database.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.db.RssDbHelper;
import ru.taltavia.faktura.multibank.model.RSSItem;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.fragment.RssDetailFragment;
import ru.taltavia.faktura.multibank.ui.fragment.RssFragment;

public class RssPopup extends DialogFragment {

	private static final String ITEMS_FOR_PAGER_KEY = "items_for_pager_key";
	private static final String POSITION_OF_ITEM_KEY = "position_of_item_key";
	protected RssDbHelper dbHelper;
	private List<RSSItem> items;

	public static RssPopup newInstance(ArrayList<RSSItem> list, int position) {
		RssPopup popupFragment = new RssPopup();
		Bundle args = new Bundle();
		args.putParcelableArrayList(ITEMS_FOR_PAGER_KEY, list);
		args.putInt(POSITION_OF_ITEM_KEY, position);
		popupFragment.setArguments(args);
		return popupFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		dbHelper = RssDbHelper.getInstance();
		items = getArguments().getParcelableArrayList(ITEMS_FOR_PAGER_KEY);
		RssCollectionPagerAdapter rssCollectionPagerAdapter =
						new RssCollectionPagerAdapter(getChildFragmentManager());

		ViewPager viewPager = new ViewPager(getContext());
		// A ViewPager backed by a fragment adapter needs a view id so its child fragments can be
		// attached and restored.
		viewPager.setId(R.id.tag_position);
		viewPager.setAdapter(rssCollectionPagerAdapter);
		viewPager.addOnPageChangeListener(new RssCollectionPageChangeListener());
		int itemPosition = getArguments().getInt(POSITION_OF_ITEM_KEY, 0);
		// Moving to page 0 while already on page 0 fires no onPageSelected, so the first item is
		// marked read directly. Any other position reaches setItemRead through the listener added
		// above.
		if (itemPosition == 0) {
			setItemRead(0);
		} else {
			viewPager.setCurrentItem(itemPosition);
		}

		// requestFeature only works before the dialog window receives its content, which is why it
		// runs here while the view is being built.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return viewPager;
	}

	private void setItemRead(int position) {
		RSSItem item = items.get(position);
		// Items already read return early, so revisiting a page neither decrements the drawer
		// counter again nor writes to the database again.
		if (item.isRead())
			return;

		item.setRead(true);
		Fragment fragment = getTargetFragment();
		if (fragment != null && fragment instanceof RssFragment) {
			((RssFragment) getTargetFragment()).updateList(item);
		}
		((MainActivity) getActivity()).getDrawerList().setRssDecrement();
		dbHelper.setRead(item);
	}

	protected class RssCollectionPagerAdapter extends FragmentStatePagerAdapter {

		RssCollectionPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			return RssDetailFragment.newInstance(items.get(i));
		}

		@Override
		public int getCount() {
			return items.size();
		}
	}

	protected class RssCollectionPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			setItemRead(position);
		}
	}
}
