/*
 * Lists the services found for an address, lets the user pick some and saves the picks as
 * templates through a request. The list comes in the fragment arguments; if it is missing or
 * empty, an empty message is shown and no adapter is built. Adapter selection callbacks drive the
 * action button, its label and the title. While anything is selected, back only clears the
 * selection. On a successful save, the nested listener goes back two steps and shows a toast.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.AddTemplatesByAbonentsRequest;
import ru.taltavia.faktura.multibank.model.FoundServiceList;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.multibank.ui.adapter.FoundServicesAdapter;
import ru.taltavia.faktura.multibank.ui.inner.LastDividerDecoration;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateWithBtn;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.listener.RequestListener;

public class AddServicesByAddressFragment extends DataDroidFragment implements FoundServicesAdapter.SelectionListener, ViewStateWithBtn.Host, BackInterface {

    /**
     * Key under which newInstance stores the list and onCreateView reads it back.
     */
    private static final String LIST_KEY = "found_servs_key";
    private ViewStateWithBtn viewState;

    public static Fragment newInstance(FoundServiceList list) {
        Fragment f = new AddServicesByAddressFragment();
        Bundle b = new Bundle();
        b.putParcelable(LIST_KEY, list);
        f.setArguments(b);
        return f;
    }

    private FoundServicesAdapter adapter;
    private FoundServiceList serviceList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_recycler_with_btn, container, false);
        viewState = new ViewStateWithBtn(v, savedInstanceState, false, R.id.btn, this);

        Bundle data = getArguments();
        serviceList = data == null ? null : (FoundServiceList) data.getParcelable(LIST_KEY);

        // When this branch runs, adapter stays null, so setTitle and customBackBehaviour both
        // treat the selection count as zero.
        if (serviceList == null || serviceList.isEmpty()) {
            viewState.setEmptyShow(R.string.no_services_by_address);
        } else {
            RecyclerView recyclerView = v.findViewById(R.id.recycler);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new FoundServicesAdapter(this, serviceList, UiUtils.getSpace(getContext(), Metrics.FAB_SIZE));
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new LastDividerDecoration(getContext(), R.drawable.divider_thin));
            viewState.setContentShow();
        }
        return v;
    }

    @Override
    public void setTitle() {
        // Nothing selected gives the generic title; with, say, three selected, the title becomes
        // the count text from StringUtils.formatServices.
        int count = adapter == null ? 0 : adapter.getSelectCount();
        setTitle(count == 0 ? getString(R.string.services_on_address) : StringUtils.formatServices(getContext(), count));
    }

    @Override
    public boolean customBackBehaviour() {
        // Returning false lets the default back handling run; with a selection, back only
        // unselects and stays on this screen.
        if ((adapter == null ? 0 : adapter.getSelectCount()) == 0) return false;
        adapter.unselectAll();
        return true;
    }

    @Override
    public void onSelectionChange(int count) {
        if (count > 0) {
            viewState.setBtnShow();
            // One selected gives the singular label; two or more give the plural one.
            viewState.setBtnText(count > 1 ? R.string.save_as_templates : R.string.save_as_template);
        } else {
            viewState.setBtnHide();
        }
        setTitle();
    }

    @Override
    public void onBtnClick() {
        // Sends only the services that serviceList reports as selected; the button is shown only
        // while the count is above zero.
        sendRequest(new AddTemplatesByAbonentsRequest(serviceList.getSelectServices())
                .addListener(getVerifyListener()));
    }

    @Override
    protected RequestListener getVerifyListener() {
        return new AddListener(this);
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_add_services_by_address", null);
    }

    protected static class AddListener extends OverContentRequestListener<AddServicesByAddressFragment> {

        AddListener(AddServicesByAddressFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle args) {
            // The activity can be null once the fragment is detached; navigation is then skipped,
            // but the toast still shows because it uses the application context.
            FragmentActivity activity = fragment.getActivity();
            if (activity != null) {
                // Adapter is cleared first so customBackBehaviour returns false, making both back
                // presses navigate instead of just clearing the selection.
                fragment.adapter = null;
                activity.onBackPressed();
                activity.onBackPressed();
            }

            // With no args the result is 0, which gives the singular message; only a count above 1
            // picks the plural one.
            int result = args == null ? 0 : args.getInt("json/addTemplatesByAbonents");
            UiUtils.showCenterToast(FakturaApp.getContext(), result > 1 ? R.string.save_as_templates_success : R.string.save_as_template_success);
        }
    }
}
