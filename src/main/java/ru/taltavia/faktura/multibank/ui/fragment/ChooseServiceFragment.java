/*
 * Lists the services of one payment category, grouped by subcategory, for a chosen city, and opens
 * a payment screen for the tapped service. The city picker is a CursorControl used as the list
 * header, and its choice is kept in app preferences under CHOSEN_CITY_ID for the next visit.
 * Subcategories come from the ServicesDbHelper cache or, when it has none, from a
 * GetServicesRequest. checkCitiesVisibility and checkSubCategoriesVisibility choose between
 * content and empty text, and both listener classes end by calling one of them.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetRegionsAndCategories;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetServicesRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.Request;
import ru.taltavia.faktura.multibank.api.db.ServicesDbHelper;
import ru.taltavia.faktura.multibank.model.CategoryType;
import ru.taltavia.faktura.multibank.model.Service;
import ru.taltavia.faktura.multibank.model.SubCategory;
import ru.taltavia.faktura.multibank.model.forms.CursorControl;
import ru.taltavia.faktura.multibank.ui.adapter.SubCategoryAdapter;
import ru.taltavia.faktura.multibank.ui.dialog.ItemsFilteredDialog;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class ChooseServiceFragment extends PaymentSearchHostFragment implements ItemsFilteredDialog.IFilteredListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    public static final String CHOSEN_CITY_ID = "chosen_city_id";
    private static final String CATEGORY_CODE = "bundle_category_code_key";
    private static final String TITLE_KEY = "title_key_code_key";
    private ViewState viewState;
    private CursorControl city;
    private SubCategoryAdapter adapter;
    private List<SubCategory> subCategories;
    private ExpandableListView listView;
    private String categoryCode;

    protected static Fragment newInstance(Context context, CategoryType category) {
        Fragment fragment = new ChooseServiceFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CATEGORY_CODE, category.name());
        bundle.putString(TITLE_KEY, context.getString(category.getName()));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // getArguments() is used without a null check, so this fragment must be created through
        // newInstance.
        categoryCode = getArguments().getString(CATEGORY_CODE);
        View view = inflater.inflate(R.layout.fragment_choose_services, container, false);
        viewState = new ViewState(view, bundle, false);
        listView = (ExpandableListView) viewState.getContent();
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);
        city = new CursorControl(getContext());
        city.setValues(R.string.cities_name, this);
        listView.addHeaderView(city);
        adapter = new SubCategoryAdapter(getContext(), null);
        listView.setAdapter(adapter);
        Request request = new GetRegionsAndCategories();
        // While the regions request is still running, it is sent again with a
        // CitiesRequestListener so the city check waits for its result; otherwise the check runs
        // at once.
        if (requestManager.isRequestInProgress(request)) {
            sendRequest(request.addListener(new CitiesRequestListener(this)));
        } else {
            checkCitiesVisibility();
        }
        return view;
    }

    @Override
    public void setTitle() {
        setTitle(getArguments().getString(TITLE_KEY));
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    protected void checkCitiesVisibility() {
        // getRegions gets the saved city id (null on first use), and its boolean result picks the
        // branch: true goes on to the subcategory check, false shows the no-services text.
        if (city.getRegions(FakturaApp.getPrefs().getString(CHOSEN_CITY_ID, null))) {
            checkSubCategoriesVisibility();
        } else {
            viewState.setEmptyShow(R.string.no_services);
        }
    }

    protected void checkSubCategoriesVisibility() {
        // While requestList has entries this check does nothing, leaving the current view state in
        // place until a listener calls it again.
        if (!requestList.isEmpty()) {
            return;
        }
        adapter.updateData(subCategories);
        // Content is shown when no city is chosen yet or when there is at least one subcategory,
        // with every group expanded so all services are visible; only a chosen city with zero
        // groups gives the empty text.
        if (city.getValue() == null || adapter.getGroupCount() != 0) {
            viewState.setContentShowImmediately();
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        } else {
            viewState.setEmptyShowOnContent(R.string.no_services);
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        ((SubCategoryAdapter.HeaderItem) v.getTag()).animateRotation(!listView.isGroupExpanded(groupPosition));
        return false;
    }

    @Override
    public void onItemClick(String name, long id) {
        // requestList is cleared first because checkSubCategoriesVisibility does nothing while it
        // has entries.
        requestList.clear();
        city.updateValue(name, id);
        // The id is saved as a string, e.g. id 15 becomes "15", which is the form
        // checkCitiesVisibility reads back.
        FakturaApp.getPrefs().edit().putString(CHOSEN_CITY_ID, "" + id).apply();
        subCategories = ServicesDbHelper.getSubCategories(categoryCode, id);
        // A null result means the cache has nothing for this category and city: the list is
        // emptied, progress is shown, and the services are fetched, with ServicesRequestListener
        // finishing the display.
        if (subCategories == null) {
            adapter.updateData(null);
            viewState.setProgressAddImmediately();
            sendRequest(new GetServicesRequest(categoryCode,
                    city.getValueId()).addListener(new ServicesRequestListener(this)), false);
        } else {
            checkSubCategoriesVisibility();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Group and child positions index straight into subCategories, the same list handed to the
        // adapter.
        Service service = subCategories.get(groupPosition).getServiceList().get(childPosition);
        innerClick(ServicePaymentFragment.newInstanceFromService(service.getName(), service.getId(), categoryCode));
        return true;
    }

    protected static class ServicesRequestListener extends InsteadOfContentRequestListener<ChooseServiceFragment> {

        ServicesRequestListener(ChooseServiceFragment fragment) {
            super(fragment, null);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void setBundle(Bundle bundle) {
            // The fetched list replaces subCategories before the check, so onChildClick indexes
            // the data the adapter shows.
            fragment.subCategories = bundle.<SubCategory>getParcelableArrayList("saved_bundle_data");
            fragment.checkSubCategoriesVisibility();
        }
    }

    protected static class CitiesRequestListener extends InsteadOfContentRequestListener<ChooseServiceFragment> {
        CitiesRequestListener(ChooseServiceFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // Once the regions request finishes, the city check runs again from the start.
            fragment.checkCitiesVisibility();
        }
    }
}
