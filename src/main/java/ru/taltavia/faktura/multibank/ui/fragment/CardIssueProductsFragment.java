package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetCardIssueProductsRequest;
import ru.taltavia.faktura.multibank.model.CardProduct;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.CurrenciesAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.HorizontalItemsAdapter;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.ui.inner.SSLayoutManager;
import ru.taltavia.faktura.multibank.ui.view.CirclePageIndicator;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateWithBtn;
import ru.taltavia.faktura.multibank.ui.view.discretescrollview.DiscreteScrollView;
import ru.taltavia.faktura.multibank.ui.view.discretescrollview.InfiniteScrollAdapter;
import ru.taltavia.faktura.multibank.ui.view.discretescrollview.ScaleTransformer;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.BundleUtils;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.image.ImageCache;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

/**
 * Shows the issuable card products in a looping carousel and lets the user choose currency,
 * payment system and plastic type before moving on to the matching application screen. The product
 * list, cities and credit agreement come either from GetCardIssueProductsRequest through
 * ProductsRequestListener or from the saved state, and both paths end in setData. Each carousel
 * change goes through onCurrentItemChanged to onItemChanged, which rebuilds the currency and
 * system lists, and then onItemClick rebuilds the type list for the selected system. onBtnClick
 * reads the current product and those three lists to decide where to go next.
 */
public class CardIssueProductsFragment extends DataDroidFragment implements DiscreteScrollView.OnItemChangedListener,
        ViewStateWithBtn.Host, View.OnClickListener, HorizontalItemsAdapter.ClickListener {

    private static final String LIST_KEY = "card_products_key";
    private static final String FOCUS_PRODUCT_ID = "fcs_product";
    private static final String FOCUS_VIRTUAL = "fcs_virtual";

    private ArrayList<CardProduct> products;
    private ViewStateWithBtn viewState;
    private DiscreteScrollView recyclerView;
    private InfiniteScrollAdapter infiniteAdapter;
    private CirclePageIndicator indicator;
    private TextView descriptionView;
    private TextView urlView;
    private ArrayList<SelectItem> cities;
    private TextView currencyTitle;
    private TextView systemTitle;
    private TextView typeTitle;
    private RecyclerView currenciesView;
    private RecyclerView systemsView;
    private RecyclerView typesView;
    private String creditAgreement;

    /**
     * Opens the screen focused on the product with this id; setData scrolls to it once after the
     * list loads.
     */
    public static Fragment newInstance(long productId) {
        final Fragment f = new CardIssueProductsFragment();
        f.setArguments(new BundleUtils().putLong(FOCUS_PRODUCT_ID, productId).getBundle());
        return f;
    }

    /**
     * Opens the screen focused on the first virtual product in the list.
     */
    public static Fragment focusOnVirtual() {
        final Fragment f = new CardIssueProductsFragment();
        f.setArguments(new BundleUtils().putBoolean(FOCUS_VIRTUAL, true).getBundle());
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_card_products, container, false);

        viewState = new ViewStateWithBtn(view, savedInstanceState, true, R.id.btn, this);

        recyclerView = view.findViewById(R.id.recycler);
        recyclerView.addOnItemChangedListener(this);
        recyclerView.setItemTransformer(new ScaleTransformer.Builder()
                .setMinScale(0.8f)
                .build());

        indicator = view.findViewById(R.id.indicator);

        descriptionView = view.findViewById(R.id.description);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        urlView = view.findViewById(R.id.url);
        urlView.setOnClickListener(this);

        currencyTitle = view.findViewById(R.id.currency_title);
        systemTitle = view.findViewById(R.id.payment_system_title);
        typeTitle = view.findViewById(R.id.type_title);
        currenciesView = view.findViewById(R.id.currencies);
        currenciesView.setLayoutManager(new SSLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        systemsView = view.findViewById(R.id.payment_systems);
        systemsView.setLayoutManager(new SSLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        typesView = view.findViewById(R.id.types);
        typesView.setLayoutManager(new SSLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));


        // A saved list skips the network call; cities and the credit agreement are read back with
        // the same keys onSaveInstanceState writes.
        products = savedInstanceState == null ? null : savedInstanceState.getParcelableArrayList(LIST_KEY);
        if (products == null) {
            sendRequest(
                    new GetCardIssueProductsRequest()
                            .addListener(new ProductsRequestListener(this)));
        } else {
            cities = savedInstanceState.getParcelableArrayList("saved_bundle_data");
            creditAgreement = savedInstanceState.getString("crragrr");
            setData();
        }
        return view;
    }

    /**
     * The infinite adapter holds many copies of the list, so its real position is needed to index
     * products.
     */
    @Override
    public void setTitle() {
        setTitle(products != null && !products.isEmpty() ? products.get(infiniteAdapter.getRealCurrentPosition()).getName()
                : getString(R.string.card_issue));
    }

    /**
     * Пришел ответ с сервера
     */
    protected static class ProductsRequestListener extends InsteadOfContentRequestListener<CardIssueProductsFragment> {

        ProductsRequestListener(CardIssueProductsFragment f) {
            super(f, null);
        }

        /**
         * Copies the three values from the response bundle onto the fragment and then shows them
         * with setData.
         */
        @Override
        public void setBundle(Bundle bundle) {
            fragment.products = bundle.getParcelableArrayList("json/getCardIssueProducts");
            fragment.cities = bundle.getParcelableArrayList("saved_bundle_data");
            fragment.creditAgreement = bundle.getString("crragrr");
            fragment.setData();
        }
    }

    /**
     * Checked in order: a virtual product opens the virtual card form, a product linked to a
     * credit product opens the credit screen, then the currency, system and type lists must all
     * exist and each must have a current selection before the regular form opens.
     */
    @Override
    public void onBtnClick() {
        final CardProduct product = products.get(infiniteAdapter.getRealCurrentPosition());
        if (product.isVirtual()) {
            innerClick(VCardIssueFormFragment.newInstance(product));
        } else if (product.getCreditProduct() != null) {
            innerClick(CreditProductsFragment.fromCard(product.getName(), creditAgreement, product.getCreditProduct()));
        } else if (currenciesView.getAdapter() == null || systemsView.getAdapter() == null || typesView.getAdapter() == null) {
            SimpleDialogFragment.createBuilder(this)
                    .setTitle(R.string.ab_title)
                    .setMessage(getString(R.string.card_issue_not_valid))
                    .show();
        } else {
            final Currency currency = ((CurrenciesAdapter) currenciesView.getAdapter()).getCurrent();
            final ComboboxAdapter.IItem system = ((HorizontalItemsAdapter) systemsView.getAdapter()).getCurrent();
            final ComboboxAdapter.IItem type = ((HorizontalItemsAdapter) typesView.getAdapter()).getCurrent();
            if (currency == null || system == null || type == null) {
                // Names only the missing choices, joined with ", "; for example, with only the
                // type missing, just the type message is passed into the validation text.
                final String messages = StringUtils.unite(", ",
                        currency == null ? getString(R.string.card_issue_validate_currency) : null,
                        system == null ? getString(R.string.card_issue_validate_payment_system) : null,
                        type == null ? getString(R.string.card_issue_validate_type) : null);
                SimpleDialogFragment.createBuilder(this)
                        .setTitle(R.string.ab_title)
                        .setMessage(getString(R.string.card_issue_validate, messages))
                        .show();
            } else
                innerClick(CardIssueFormFragment.newInstance(product, currency, system, type, cities));
        }
    }

    /**
     * The tag holds the description URL that onItemChanged stored on the link view.
     */
    @Override
    public void onClick(View v) {
        ActionUtils.actionView(getContext(), (String) v.getTag());
    }

    /**
     * Runs after the first load and after every restore. An empty or missing list shows the "no
     * cards" state instead of the carousel.
     */
    private void setData() {
        if (products == null || products.isEmpty())
            viewState.setEmptyShow(R.string.no_cards_for_issue);
        else {
            indicator.setCount(products.size());
            recyclerView.setAdapter(infiniteAdapter = InfiniteScrollAdapter.wrap(new CardsAdapter(getContext(), products)));
            viewState.setContentShow();
            final Bundle args = getArguments();
            // The focus arguments are removed once used, so a later setData after a restore does
            // not jump to the product again.
            if (args != null && (args.containsKey(FOCUS_PRODUCT_ID) || args.containsKey(FOCUS_VIRTUAL))) {
                final boolean focusOnVirtual = args.getBoolean(FOCUS_VIRTUAL);
                final long productId = args.getLong(FOCUS_PRODUCT_ID, -1);
                int position = -1;
                for (int i = 0; i < products.size(); i++) {
                    // && binds before ||, so a product matches when it is virtual and virtual
                    // focus was asked for, or when its id equals the requested one; productId is
                    // -1 when only virtual focus was given.
                    if (focusOnVirtual && products.get(i).isVirtual() || productId == products.get(i).getId()) {
                        position = i;
                        break;
                    }
                }
                if (position != -1) {
                    // Moves by the distance from the real current item, keeping within the
                    // infinite adapter's range; for example, adapter position 1000 showing real
                    // item 2, with the target at 4, scrolls to 1002.
                    recyclerView.scrollToPosition(infiniteAdapter.getCurrentPosition() + position
                            - infiniteAdapter.getRealCurrentPosition());
                    args.remove(FOCUS_VIRTUAL);
                    args.remove(FOCUS_PRODUCT_ID);
                } else
                    viewState.setEmptyShow(R.string.no_cards_for_issue);
            }

        }
    }

    /**
     * The indicator uses indexOf, so it shows the first position of an equal product in the list.
     */
    private void onItemChanged(CardProduct p) {
        indicator.setCurrentItem(products.indexOf(p));
        setTitle(p.getName());
        descriptionView.setText(UiUtils.getHtmlFromString(p.getDescription()));
        if (TextUtils.isEmpty(p.getUrlDescription()))
            urlView.setVisibility(View.GONE);
        else {
            urlView.setTag(p.getUrlDescription());
            urlView.setVisibility(View.VISIBLE);
        }

        // A credit product, or an empty or missing list, gives a null adapter, which setAdapter
        // turns into a hidden list and title.
        setAdapter(currencyTitle, currenciesView,
                p.getCreditProduct() != null || p.getCurrencies() == null || p.getCurrencies().isEmpty()
                        ? null
                        : new CurrenciesAdapter(getContext(), p.getCurrencies(), null));
        setAdapter(systemTitle, systemsView,
                p.getCreditProduct() != null || p.getCardTypes() == null || p.getCardTypes().isEmpty()
                        ? null
                        : new HorizontalItemsAdapter(this, p.getCardTypes(), null));
        // Called last so the type list is built from the system list just created, not from the
        // previous product's.
        onItemClick();
    }

    /**
     * Fired by the system list, which is built with this as its click listener; the type list gets
     * only a context, so picking a type does not come back here.
     */
    @Override
    public void onItemClick() {
        CardProduct.CardType cardType = systemsView.getAdapter() == null ? null
                : (CardProduct.CardType) ((HorizontalItemsAdapter) systemsView.getAdapter()).getCurrent();
        setAdapter(typeTitle, typesView, cardType == null || cardType.getPlasticTypes() == null || cardType.getPlasticTypes().isEmpty()
                ? null
                : new HorizontalItemsAdapter(getContext(), cardType.getPlasticTypes(), null));
    }

    /**
     * The layout manager is given the adapter too, and the title follows the list's visibility, so
     * a null adapter hides both.
     */
    private void setAdapter(TextView title, RecyclerView recycler, RecyclerView.Adapter adapter) {
        recycler.setAdapter(adapter);
        if (recycler.getLayoutManager() instanceof SSLayoutManager)
            ((SSLayoutManager) recycler.getLayoutManager()).setAdapter(adapter);
        recycler.setVisibility(adapter == null ? View.GONE : View.VISIBLE);
        title.setVisibility(adapter == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Converts the carousel's position in the looping adapter into an index in products.
     */
    @Override
    public void onCurrentItemChanged(@Nullable RecyclerView.ViewHolder viewHolder, int position) {
        onItemChanged(products.get(infiniteAdapter.getRealPosition(position)));
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    /**
     * Uses the keys that onCreateView reads back on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(LIST_KEY, products);
        outState.putParcelableArrayList("saved_bundle_data", cities);
        outState.putString("crragrr", creditAgreement);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_card_issue_list", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks the cached images under the card design path as expiring once the screen is gone.
        ImageCache.setCacheExpires("img/cardDesign/");
    }

    /**
     * Shows each product's logo as a carousel card.
     */
    protected static class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.ViewHolder> {

        private LayoutInflater inflater;
        private List<CardProduct> data;
        private ImageWorker imageWorker;

        /**
         * With a null context neither field is set, so getItemCount reports 0 and no holders are
         * ever created from the null inflater.
         */
        CardsAdapter(Context context, List<CardProduct> products) {
            if (context != null) {
                inflater = LayoutInflater.from(context);
                data = products;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.card_product, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The same logo is loaded into both the main image and the blurred copy, and each call
            // passes on the worker returned by the previous one.
            final String uri = data.get(position).getLogo();
            imageWorker = ImageWorker.loadCardDesign(imageWorker, uri, holder.image);
            imageWorker = ImageWorker.loadCardDesign(imageWorker, uri, holder.blur);
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private ImageView image;
            private ImageView blur;

            ViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
                blur = itemView.findViewById(R.id.blur);
            }
        }
    }
}
