/*
 * Shows a paged list of bank documents of several kinds, each of which opens its own detail
 * screen. Pages are fetched with PageRequest through requestManager, and DocsRequestListener hands
 * each page to setData. setData appends it to freeDocs, the list that DocsAdapter also holds, so a
 * notify redraws the screen. EndlessScrollListener asks for further pages, and swipe-to-refresh or
 * a local broadcast asks for page 1 again, which clears the list first. The loaded list is put
 * into FragmentCache on state save, so a recreated view reuses it instead of reloading.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.FreeDocIsReadRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.PageRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.AccountDoc;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.CardReissueDoc;
import ru.taltavia.faktura.multibank.model.DepositDoc;
import ru.taltavia.faktura.multibank.model.Document;
import ru.taltavia.faktura.multibank.model.LoanEarlyRepaymentDoc;
import ru.taltavia.faktura.multibank.model.VCardIssueDoc;
import ru.taltavia.faktura.multibank.model.freedoc.CardLockDoc;
import ru.taltavia.faktura.multibank.model.freedoc.FreeDoc;
import ru.taltavia.faktura.multibank.ui.EndlessScrollListener;
import ru.taltavia.faktura.multibank.ui.adapter.DocsAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.EndlessAdapter;
import ru.taltavia.faktura.multibank.ui.fragment.loan_early_repayment_doc_fragment.LoanEarlyRepaymentDocFragment;
import ru.taltavia.faktura.multibank.ui.fragment.vcard_issue_doc_fragment.VCardIssueDocFragment;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.image.FragmentCache;
import ru.taltavia.faktura.multibank.util.image.ImageCache;
import ru.taltavia.faktura.network.request.Request;

/**
 * Список документов, связанных с картой, счетами
 */
public class DocsFragment extends DataDroidFragment implements DocsAdapter.ClickListener,
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Action that only redraws the list; it goes into the receiver's intent filter and is matched
     * in FreeDocReceiver's switch.
     */
    public static final String STATE_CHANGED_RECEIVER = "status_changed";
    /**
     * Registered in onCreateView and unregistered in onDestroy, and also before each new
     * registration.
     */
    private FreeDocReceiver receiver;

    private static final String DOC_KIND_KEY = "doc_kind_key";
    private static final String LIST_KEY = "docs_key";
    private static final String SELECT_ID = "select_id";
    private ViewState viewState;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    private EndlessScrollListener scrollListener;
    /**
     * The same instance is handed to DocsAdapter, so documents are added or cleared here and then
     * made visible with notifyDataSetChanged.
     */
    private ArrayList<Document> freeDocs;

    /**
     * Создание списка документов
     * @param docKind тип отображаемых документов, может быть {@code null}
     */
    public static DocsFragment newInstance(Document.DocKind docKind) {
        DocsFragment fragment = new DocsFragment();
        Bundle args = new Bundle();
        // The enum name is stored, so getDocsKind yields a string, or null when docKind is null,
        // and that value goes straight to PageRequest.getDocs.
        args.putString(DOC_KIND_KEY, docKind == null ? null : docKind.name());
        fragment.setArguments(args);
        return fragment;
    }

    public static DocsFragment newInstance(Long id) {
        DocsFragment fragment = new DocsFragment();
        Bundle args = new Bundle();
        // id must be non-null because putLong unboxes it.
        args.putLong(SELECT_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    private String getDocsKind() {
        Bundle args = getArguments();
        return args == null ? null : args.getString(DOC_KIND_KEY);
    }

    private Long getSelectDocId() {
        Bundle args = getArguments();
        // Returns 0 when the key is absent, for example for a fragment built with a DocKind or
        // after the listener removes it, and DocsRequestListener treats 0 as no selection.
        return args == null ? null : args.getLong(SELECT_ID, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final boolean isLiteMode = FakturaApp.isLiteMode();

        // Lite mode changes both the layout and the form of the create button added below.
        final ViewGroup view = (ViewGroup) inflater.inflate(isLiteMode ?
                R.layout.fragment_recycler_for_lite : R.layout.fragment_recycler_with_fab, container, false);
        viewState = new ViewState(view, savedInstanceState, true, R.drawable.empty_free_doc);
        viewState.inverseForm(FakturaApp.isLiteMode());

        recyclerView = view.findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        freeDocs = new ArrayList<>();
        recyclerView.setAdapter(new DocsAdapter(this, freeDocs));

        // isLoading stays true while requestList holds any page request not marked as failed, and
        // isDataEnd turns true once the adapter stops showing its progress row.
        scrollListener = new EndlessScrollListener(layoutManager, savedInstanceState) {
            @Override
            public void onLoadMore(int page) {
                setRequest(page);
            }

            @Override
            public boolean isLoading() {
                return !containsPageRequestsOnlyWithError();
            }

            @Override
            public boolean isDataEnd() {
                return !((EndlessAdapter) recyclerView.getAdapter()).isShowProgress();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        swipeLayout = UiUtils.settingSwipeRefreshLayout(view, ru.taltavia.faktura.fab.R.id.content, this);

        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        // The create button only appears when the selected bank's settings allow it; a tap goes to
        // onClick, which opens FreeDocTypesFragment.
        if (bankSettings != null && bankSettings.canCreateFreeDocs()) {
            if (isLiteMode) {
                UiUtils.addGreenBtnToRelativeLayout(view, viewState.getContent(), R.string.write_to_the_bank,
                        R.drawable.ic_fab_pencil, this);
            } else {
                View button = view.findViewById(R.id.btn_new);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(this);
            }
        }

        // After recreation the list cached in onSaveInstanceState is reused; on a first start, or
        // when the cache has no entry, page 1 is requested.
        ArrayList<Document> docs = null;
        if (savedInstanceState != null) {
            docs = FragmentCache.getInstance(getFragmentManager()).get(LIST_KEY);
        }
        if (docs == null)
            setRequest(1);
        else
            setData(docs);

        // Drops a receiver left from an earlier view of this same fragment instance, so broadcasts
        // are not handled twice.
        if (receiver != null)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        receiver = new FreeDocReceiver();
        IntentFilter intentFilter = ActionUtils.createIntentFilter("free_doc_is_answered", STATE_CHANGED_RECEIVER);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, intentFilter);

        return view;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.free_docs);
    }

    @Override
    public void onFreeDocClick(FreeDoc freeDoc) {
        // Only unread documents are marked, locally first so the row redraws at once, and then on
        // the server, so repeat clicks send no new request.
        if (freeDoc.isUnread()) {
            freeDoc.setUnread(false);
            recyclerView.getAdapter().notifyDataSetChanged();
            requestManager.execute(new FreeDocIsReadRequest(freeDoc.getId(), freeDoc.getOnlineOfferId()));
        }
        innerClick(FreeDocDetailFragment.newInstance(freeDoc));
    }


    @Override
    public void onDepositDocClick(DepositDoc depositDoc) {
        innerClick(DepositDocFragment.newInstance(depositDoc));
    }

    @Override
    public void onLoanRepaymentDocClick(LoanEarlyRepaymentDoc loanRepaymentDoc) {
        innerClick(LoanEarlyRepaymentDocFragment.newInstance(loanRepaymentDoc));
    }

    @Override
    public void onAccountDocClick(AccountDoc accountDoc) {
        innerClick(AccountDocFragment.newInstance(accountDoc));
    }

    @Override
    public void onCardReissueDocClick(CardReissueDoc cardReissueDoc) {
        innerClick(CardReissueDocFragment.newInstance(cardReissueDoc));
    }

    @Override
    public void onVCardIssueDocClick(VCardIssueDoc vCardIssueDoc) {
        innerClick(VCardIssueDocFragment.newInstance(vCardIssueDoc));
    }

    @Override
    public void onCardLockDocClick(CardLockDoc cardLockDoc) {
        innerClick(CardLockDocFragment.newInstance(cardLockDoc));
    }

    /**
     * Only the create button uses this fragment as its click listener.
     */
    @Override
    public void onClick(View v) {
        innerClick(new FreeDocTypesFragment());
    }

    @Override
    public void onRefresh() {
        // The list is not cleared here; DocsRequestListener clears it when the page-1 answer
        // arrives.
        setRequest(1);
    }

    /**
     * An empty page ends paging and shows the empty message only if nothing is listed yet.
     * Otherwise the page is appended, and a page shorter than 50 also ends paging: 50 items keep
     * the progress row, 37 remove it.
     */
    protected void setData(List<Document> result) {
        EndlessAdapter adapter = (EndlessAdapter) recyclerView.getAdapter();
        if (result.isEmpty()) {
            adapter.setNeedProgress(false);
            if (adapter.getItemCount() == 0)
                viewState.setEmptyShow(R.string.no_messages);
        } else {
            freeDocs.addAll(result);
            if (result.size() < 50) /* неполная страница - данные закончились */
                adapter.setNeedProgress(false);
            viewState.setContentShow();
        }
        adapter.notifyDataSetChanged();
    }

    private void setRequest(int page) {
        Request request = PageRequest.getDocs(page, getDocsKind()).
                addListener(new DocsRequestListener(this));
        requestManager.execute(request);
        // Kept so that containsPageRequestsOnlyWithError can check page requests.
        requestList.add(request);
    }

    /**
     * Проверяет имеются ли в списке requestList страничные запросы, завершившиеся без ошибки
     *
     * @return {@code true}, если все запросы завершились с ошибкой
     */
    protected boolean containsPageRequestsOnlyWithError() {
        // Other request types are ignored. For example, one failed page request plus one not
        // marked as failed gives false.
        for (Request request : requestList) {
            if (request instanceof PageRequest && !request.isReturnWithError())
                return false;
        }
        return true;
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list goes into FragmentCache rather than the Bundle, and onCreateView reads it back
        // under the same key.
        FragmentCache.getInstance(getFragmentManager()).put(LIST_KEY, freeDocs);
        scrollListener.saveState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        ImageCache.setCacheExpires("img/");
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_dsf", "dsf");
    }

    /**
     * Static, so it holds the fragment only through the base class's fragment field.
     */
    private static class DocsRequestListener extends InsteadOfContentRequestListener<DocsFragment> {

        DocsRequestListener(DocsFragment fragment) {
            super(fragment, fragment.swipeLayout);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void setBundle(Bundle bundle) {
            // Page 1 means a first load or a refresh, so earlier pages are dropped before the new
            // one is appended.
            int page = bundle.getInt("page.extra.page");
            if (page == 1)
                fragment.freeDocs.clear();

            List<Document> list = bundle.getParcelableArrayList("saved_bundle_data");
            if (list == null)
                return;

            // A preselected document is only looked for in loaded pages. On a match the id is
            // removed from the arguments so later pages and refreshes do not open it again, the
            // page is shown, and the match is opened as a FreeDoc detail.
            Long docId = fragment.getSelectDocId();
            if (docId != null && docId != 0) {
                for (Document document : list) {
                    // longValue makes this a value comparison rather than a comparison of Long
                    // objects.
                    if (document.getId() == docId.longValue()) {
                        fragment.getArguments().remove(SELECT_ID);
                        fragment.setData(list);
                        fragment.innerClick(FreeDocDetailFragment.newInstance((FreeDoc) document));
                        return;
                    }
                }
            }

            fragment.setData(list);
        }
    }

    /**
     * Non-static, so it reaches this fragment's recyclerView and freeDocs directly.
     */
    protected class FreeDocReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action))
                return;
            switch (action) {
                case "free_doc_is_answered":
                    // The list is scrolled to the top before reloading, and only when it already
                    // has items.
                    if (freeDocs != null && !freeDocs.isEmpty()) {
                        recyclerView.scrollToPosition(0);
                    }
                    onRefresh();
                    break;
                case STATE_CHANGED_RECEIVER:
                    recyclerView.getAdapter().notifyDataSetChanged();
                    break;
            }
        }
    }
}
