/*
 * Shows a list of credit applications and opens a detail screen when one is tapped. The list comes
 * from one of three places: the fragment arguments, a credit variants object that is turned into a
 * list with positions, or a network request whose listener fills it in setBundle. setData then
 * chooses what to show: an empty message, the single application opened at once, or the list
 * adapter. When a variants object is present, each tap uses the application's position to look up
 * the matching variant entry.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.CreditApplicationsRequest;
import ru.taltavia.faktura.multibank.model.CreditApplication;
import ru.taltavia.faktura.multibank.model.creditvariants.CreditApplicationVariantTO;
import ru.taltavia.faktura.multibank.model.creditvariants.CreditVariantsTO;
import ru.taltavia.faktura.multibank.ui.adapter.CreditApplicationsAdapter;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

public class CreditApplicationsFragment extends DataDroidFragment implements CreditApplicationsAdapter.ClickListener {
    /**
     * Key for the list saved in onSaveInstanceState, read back in onCreateView only when the
     * arguments hold no variants object.
     */
    private static final String LIST_KEY = "acc_products_key";
    private static final String APPLICATIONS_KEY = "applications_key";
    private static final String NEW_APPLICATIONS_KEY = "new_applications_key";

    private ViewState viewState;
    private ArrayList<CreditApplication> applications;
    private RecyclerView recyclerView;
    /**
     * Set only for instances made by newInstanceForNewCreditVariants; when non-null,
     * onApplicationClick looks up variant entries by position instead of opening the tapped
     * application as is.
     */
    private CreditVariantsTO mCreditVariantsTO;

    public static CreditApplicationsFragment newInstance(ArrayList<CreditApplication> applications) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(APPLICATIONS_KEY, applications);
        CreditApplicationsFragment fragment = new CreditApplicationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the variants object in the same arguments bundle as the converted list, so
     * onCreateView can take the variants path.
     */
    public static CreditApplicationsFragment newInstanceForNewCreditVariants(CreditVariantsTO creditVariantsTO) {
        CreditApplicationsFragment instance = newInstance(convertToCreditApplicationList(creditVariantsTO));
        Bundle args = instance.getArguments();
        if (args != null) {
            args.putParcelable(NEW_APPLICATIONS_KEY, creditVariantsTO);
        }
        instance.setArguments(args);
        return instance;
    }

    /**
     * Each entry gets its index in the variants list as its position, so the third variant gets 2;
     * onApplicationClick uses that number to index back into getCreditApplications(). The cast
     * expects the returned list to be an ArrayList.
     */
    private static ArrayList<CreditApplication> convertToCreditApplicationList(CreditVariantsTO creditVariantsTO) {
        ArrayList<CreditApplicationVariantTO> creditApplications = (ArrayList<CreditApplicationVariantTO>) creditVariantsTO.getCreditApplications();
        ArrayList<CreditApplication> list = new ArrayList<>();
        int position = 0;
        for (CreditApplicationVariantTO creditApplicationVariant : creditApplications) {
            list.add(new CreditApplication(creditApplicationVariant, position++));
        }
        return list;
    }

    /**
     * Uses position 0 because this application is opened directly and never indexed back into the
     * variants list.
     */
    public static CreditApplication convertToCreditApplication(CreditApplicationVariantTO creditApplicationVariant) {
        return new CreditApplication(creditApplicationVariant, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_recycler, container, false);
        viewState = new ViewState(view, savedInstanceState, true);
        recyclerView = (RecyclerView) view.findViewById(ru.taltavia.faktura.fab.R.id.content);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        if (getArguments() != null &&
                getArguments().getParcelableArrayList(APPLICATIONS_KEY) != null) {
            applications = getArguments().getParcelableArrayList(APPLICATIONS_KEY);
        }
        // With a variants object in the arguments, saved state is ignored and the list from the
        // arguments is shown.
        if (getArguments() != null &&
                getArguments().getParcelable(NEW_APPLICATIONS_KEY) != null) {
            mCreditVariantsTO = getArguments().getParcelable(NEW_APPLICATIONS_KEY);
            setData();
        } else {
            // A saved list takes priority over the arguments; if neither holds a list, the
            // applications are requested.
            applications = savedInstanceState == null ? applications :
                    savedInstanceState.<CreditApplication>getParcelableArrayList(LIST_KEY);
            if (applications == null) {
                sendRequest(CreditApplicationsRequest.getApplications().addListener(new ProductsRequestListener(this)));
            } else {
                setData();
            }
        }
        return view;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.applications_for_loan);
    }

    @Override
    public void onApplicationClick(CreditApplication application, boolean mainCard) {
        // The position must be a valid index into the variants list, which holds because the list
        // was built from it. Entries that have a credit variant open the variants screen with
        // their id; entries without one open the single application screen built from the variant
        // entry.
        if (mCreditVariantsTO != null && mCreditVariantsTO.getCreditApplications().get(application.getPosition()).getCreditVariant() != null) {
            innerClick(CreditVariantsFragment.newInstance(mCreditVariantsTO,
                    application.getPosition(), mainCard,
                    mCreditVariantsTO.getCreditApplications().get(application.getPosition()).getPprId()));
        } else if (mCreditVariantsTO != null && mCreditVariantsTO.getCreditApplications().get(application.getPosition()).getCreditVariant() == null) {
            innerClick(CreditApplicationFragment.newInstance(
                            convertToCreditApplication(mCreditVariantsTO.getCreditApplications().get(application.getPosition())),
                            mainCard)

            );
        } else {
            // Without a variants object, the tapped application from the list is opened unchanged.
            innerClick(CreditApplicationFragment.newInstance(application, mainCard));
        }
    }

    /**
     * With two applications, an adapter is attached and content is shown. With one, it is opened
     * right away as the main card and no list is shown. With zero or a null list, the empty
     * message is shown.
     */
    private void setData() {
        int count = applications == null ? 0 : applications.size();
        if (count == 0) {
            viewState.setEmptyShow(R.string.no_products_accounts);
        } else if (count == 1) {
            onApplicationClick(applications.get(0), true);
        } else {
            recyclerView.setAdapter(new CreditApplicationsAdapter(this, applications));
            viewState.setContentShow();
        }
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null list is saved as is, and onCreateView then treats it as a reason to request the
        // data again.
        outState.putParcelableArrayList(LIST_KEY, applications);
    }

    protected static class ProductsRequestListener extends InsteadOfContentRequestListener<CreditApplicationsFragment> {

        ProductsRequestListener(CreditApplicationsFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle data) {
            // A response without this key gives null, which setData shows as the empty state.
            fragment.applications = data.getParcelableArrayList("json/creditApplications");
            fragment.setData();
        }
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_application_credit_list", null);
    }
}
