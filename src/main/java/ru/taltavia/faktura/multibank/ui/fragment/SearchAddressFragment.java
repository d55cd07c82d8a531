/*
 * Searches on a server in one of two modes chosen by the KEY argument. With KEY 0 it looks up
 * organizations; otherwise KEY is a view id for an address part (region, city, street or house),
 * and the parts already filled in the passed address serve as context. getRequest attaches a
 * listener that stores the results in orgs or items, copies "r_s" into lastResultString and calls
 * onContentChanged, and getItems returns the list for the current mode. A click hands the value to
 * a child view of the target fragment and closes the screen, and recent searches are turned off
 * here.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.FindAddressRequest;
import ru.taltavia.faktura.multibank.model.CreditUserForm;
import ru.taltavia.faktura.multibank.model.forms.AddressControl;
import ru.taltavia.faktura.multibank.model.forms.SearchItemControl;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.ItemSearchByServerAdapter;
import ru.taltavia.faktura.multibank.util.BundleUtils;
import ru.taltavia.faktura.network.request.Request;

public class SearchAddressFragment extends SearchTextByServerFragment implements TextView.OnEditorActionListener, ItemSearchByServerAdapter.Host {
	public static final String PARENT_ID = "par-id";
	public static final String FILLED_ADDRESS = "f-addr";

	private static final String NAME = "n";
	private static final String KEY = "k";

	private ArrayList<CreditUserForm.FormatAddress> items;
	private ArrayList<CreditUserForm.OrgInfo> orgs;

	/**
	 * Address mode: key is the id of the part being searched, and address holds the parts already
	 * filled. PARENT_ID is not set, so onItemClick reads it as 0.
	 */
	public static SearchAddressFragment newInstance(final String name, final int key, final CreditUserForm.Address address) {
		SearchAddressFragment fragment = new SearchAddressFragment();
		fragment.setArguments(new BundleUtils()
				.putString(NAME, name)
				.putInt(KEY, key)
				.putParcelable(FILLED_ADDRESS, address)
				.getBundle());
		return fragment;
	}

	/**
	 * Sets no KEY, so a fragment made this way always searches organizations; parentId later picks
	 * the child view in the target.
	 */
	public static SearchAddressFragment newInstance(final String name, final int parentId) {
		SearchAddressFragment fragment = new SearchAddressFragment();
		fragment.setArguments(new BundleUtils()
				.putString(NAME, name)
				.putInt(PARENT_ID, parentId)
				.getBundle());
		return fragment;
	}

	@Override
	protected Request getRequest(final String search) {
		Bundle args = getArguments();
		int key = args.getInt(KEY, 0);
		if (key == 0) {
			return FindAddressRequest.findOrg(search)
					.addListener(new OrgRequestListener(this));
		} else {
			CreditUserForm.Address address = args.getParcelable(FILLED_ADDRESS);
			String region = null;
			String city = null;
			String street = null;
			String house = null;
			// Parts before the edited one come from the filled address, the edited part gets the
			// search text, and later parts stay null. For example, with key R.id.street and a
			// filled region and city, region and city come from the address, street is the search
			// text and house is null.
			if (key == R.id.region) {
				region = search;
			} else {
				if (address != null && address.getRegion() != null)
					region = address.getRegion().getName();
				if (key == R.id.city) {
					city = search;
				} else {
					if (address != null && address.getCity() != null)
						city = address.getCity().getName();
					if (key == R.id.street) {
						street = search;
					} else {
						if (address != null && address.getStreet() != null)
							street = address.getStreet().getName();
						if (key == R.id.house) {
							house = search;
						}
					}
				}
			}
			return FindAddressRequest.findAddress(region, city, street, house, search)
					.addListener(new AddrRequestListener(this));
		}
	}

	/**
	 * Returns the id of the first address part that is still empty, and counts the part being
	 * edited as empty. With key R.id.city and a filled region, the result is R.id.city; with the
	 * region empty, it is R.id.region whatever the key. Once region, city and street are all
	 * filled, it returns R.id.house without checking the house.
	 */
	protected int getFirstEmptyIdOrCurrent() {
		Bundle args = getArguments();
		int key = args.getInt(KEY);
		CreditUserForm.Address address = args.getParcelable(FILLED_ADDRESS);
		if (key != R.id.region && address != null && address.getRegion() != null && !TextUtils.isEmpty(address.getRegion().getValue())) {
			if (key != R.id.city && address.getCity() != null && !TextUtils.isEmpty(address.getCity().getValue())) {
				if (key != R.id.street && address.getStreet() != null && !TextUtils.isEmpty(address.getStreet().getValue()))
					return R.id.house;
				return R.id.street;
			}
			return R.id.city;
		}
		return R.id.region;

	}

	@Override
	public void setTitle() {
		setTitle(getArguments().getString(NAME));
	}

	/**
	 * Returning null and 0 makes the base class keep no list of recent searches for this screen.
	 */
	@Override
	protected String getRecentKey() {
		return null;
	}

	@Override
	protected int getRecentSize() {
		return 0;
	}

	@Override
	public List<? extends ComboboxAdapter.IItem> getItems() {
		// Either list is null until the first response for its mode arrives.
		return getArguments().getInt(KEY, 0) == 0 ? orgs : items;
	}

	@Override
	public void onItemClick(final Object item) {
		Fragment target = getTargetFragment();
		// If the target is not a NestedHost, the click is ignored and the screen stays open.
		if (target instanceof SearchItemFragment.NestedHost) {
			SearchItemFragment.NestedHost nestedHost = (SearchItemFragment.NestedHost) target;
			// The child is found from the PARENT_ID argument together with the request code this
			// fragment was started with.
			View child = nestedHost.getChildById(getArguments().getInt(PARENT_ID), getTargetRequestCode());
			if (getArguments().getInt(KEY, 0) == 0) {
				CreditUserForm.OrgInfo org = (CreditUserForm.OrgInfo) item;
				if (child instanceof SearchItemControl)
					((SearchItemControl) child).updateValue(org);
			} else {
				CreditUserForm.Address addr = (CreditUserForm.Address) item;
				if (child instanceof AddressControl)
					((AddressControl) child).setAddress(addr);
			}
			// Closes the search only after the value has been delivered to the child.
			onBackPressed();
		}
	}

	protected static class OrgRequestListener extends InsteadOfContentRequestListener<SearchAddressFragment> {

		OrgRequestListener(SearchAddressFragment fragment) {
			super(fragment, null);
		}

		@Override
		public void setBundle(final Bundle data) {
			// "res" holds the results and "r_s" the string they were found for; onContentChanged
			// compares that string with the current text.
			fragment.orgs = data.getParcelableArrayList("res");
			fragment.lastResultString = data.getString("r_s");
			fragment.onContentChanged();
		}
	}

	protected static class AddrRequestListener extends InsteadOfContentRequestListener<SearchAddressFragment> {

		AddrRequestListener(SearchAddressFragment fragment) {
			super(fragment, null);
		}

		@Override
		public void setBundle(final Bundle data) {
			fragment.items = data.getParcelableArrayList("res");
			// A null result skips stamping. Otherwise every result is marked with the same first
			// empty part, computed once per response.
			if (fragment.items != null) {
				int id = fragment.getFirstEmptyIdOrCurrent();
				for (CreditUserForm.FormatAddress item : fragment.items)
					item.setFillStartId(id);
			}
			fragment.lastResultString = data.getString("r_s");
			fragment.onContentChanged();
		}
	}
}
