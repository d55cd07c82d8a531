/*
 * Shows the bonus categories of one loyalty programme for a card and lets the user activate one.
 * In normal mode the categories, loyalty id and card id arrive as arguments, and setData shows
 * them at once. In deep-link mode onCreateView first requests the accounts. endSearchCard, the
 * SearchBonusCardHost callback, then receives the card, resolves its loyalty settings and loads
 * the categories through CategoriesListener. Activation sends a request whose listener stores the
 * returned categories, redraws the list and passes them to the target fragment. The
 * loyaltyCategories and ls fields are shared by these paths and must be set before setData or the
 * menu read them.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.SearchBonusCardHost;
import ru.taltavia.faktura.multibank.api.datadroid.listener.SearchBonusCardInAccountsListner;
import ru.taltavia.faktura.multibank.api.datadroid.request.ActivateLoyaltyCategoryRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetFinancesRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetLoyaltyCategoriesRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.LoyaltyCategories;
import ru.taltavia.faktura.multibank.model.LoyaltySettings;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.multibank.ui.adapter.BonusCategoriesAdapter;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;

public class BonusCategoriesFragment extends DataDroidFragment implements BonusCategoriesAdapter.OnActionListener,
    BackInterface, SearchBonusCardHost {

    /**
     * Argument keys for the loyalty id, card id and parcelled categories passed by newInstance.
     */
    private static final String LOYALTY_ID = "questionlid";
    private static final String CARD_ID = "qcardid";

    private static final String CATEGORIES_ARGS = "sta";
    private LoyaltyCategories loyaltyCategories;
    private LoyaltySettings ls;
    private boolean isDeeplink = false;

    private Card selectedCard;
    private ViewState viewState;

    /**
     * Normal-mode factory: every value setData and onOActivate read later is packed into the
     * arguments, and the caller becomes the target fragment that receives changed categories after
     * activation.
     */
    protected static Fragment newInstance(LoyaltyCategories loyaltyCategories,
                                          long loyaltyId,
                                          String cardId,
                                           DataDroidFragment targetFragment, boolean opkOneProd) {
        Fragment fragment = new BonusCategoriesFragment();
        final Bundle args = new Bundle();
        args.putLong(LOYALTY_ID, loyaltyId);
        args.putString(CARD_ID,cardId);
        args.putParcelable(CATEGORIES_ARGS, loyaltyCategories);
        args.putBoolean("opk_one_prod", opkOneProd);
        fragment.setArguments(args);
        fragment.setTargetFragment(targetFragment, 42);
        return fragment;
    }

    /**
     * The deep-link arguments hold only the flag, so onCreateView reads loyalty id 0 by default;
     * endSearchCard later replaces ls with the settings for the found card.
     */
    public static Fragment newInstanceDeepLink() {
        Fragment fragment = new BonusCategoriesFragment();
        final Bundle args = new Bundle();
        args.putBoolean("is_deeplink", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();

        // Both factories set arguments, so args is expected to be non-null here.
        isDeeplink = args.getBoolean("is_deeplink", false);

        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        // A missing bank setting leaves ls null, and onCreateOptionsMenu then adds no help item.
        ls = bankSettings == null ? null :
                bankSettings.getLoyaltySettingsById(args.getLong(LOYALTY_ID));

        View root = inflater.inflate(R.layout.fragment_bonus_categories, container, false);

        viewState = new ViewState(root, savedInstanceState, true);

        if (isDeeplink) {
            // the card is not known yet: look it up among the accounts first
            GetFinancesRequest request = GetFinancesRequest.newAccountsRequest();
            request.addListener(new SearchBonusCardInAccountsListner(this));
            sendRequest(request);
        } else {
            setData();
        }

        return root;
    }

    @Override
    public void setTitle() {
        // In deep-link mode the title stays empty until endSearchCard finds a card and sets the
        // real one.
        setTitle(isDeeplink ? R.string.empty : R.string.bonus_categories);
    }

    protected void setData() {
        final Bundle args = getArguments();
        // In deep-link mode the categories come from CategoriesListener into the field, so the
        // arguments, which hold none, are not read and cannot overwrite them.
        if (!isDeeplink) {
            loyaltyCategories = args == null ? null :
                    (LoyaltyCategories) args.getParcelable(CATEGORIES_ARGS);
        }

        BonusCategoriesAdapter adapter = new BonusCategoriesAdapter(this, loyaltyCategories);
        // With no items the content area is replaced by the empty message, and no adapter is
        // attached.
        if (adapter.getItemCount() == 0) {
            viewState.setEmptyShow(R.string.no_objects);
        } else {
            viewState.setContentShow();
            ((RecyclerView) viewState.getContent().findViewById(R.id.recycler)).setAdapter(adapter);
            // The helper text appears only when categories are loaded and none is active; null
            // categories hide it.
            final boolean showHelper = loyaltyCategories == null? false : !loyaltyCategories.hasActiveCategories();
            viewState.getContent().findViewById(R.id.helper_text).setVisibility(showHelper ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onOActivate(String categoryId) {
        Bundle args = getArguments();

        if (args != null) {
            sendRequest(new ActivateLoyaltyCategoryRequest(
                    ls.getLoyaltyId(),
                    isDeeplink ? selectedCard.getProductId() : args.getString(CARD_ID),
                    categoryId)
                    .addListener(new ActivateCategoryListener(this)));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The help item exists only while ls allows an info page; endSearchCard invalidates the
        // menu so this runs again with the new ls.
        if (ls != null && ls.isAvailablePageInfo()) {
            inflater.inflate(R.menu.menu_question, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.notifications_help) {
            // This item is inflated only when ls was non-null, so ls can be read here.
            innerClick(LoyaltyInfoFragment.newInstance(ls.getLoyaltyId()));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean customBackBehaviour() {
        return oneProductBackBehaviour();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("saved_bundle_data", loyaltyCategories);
    }

    protected static class ActivateCategoryListener extends OverContentRequestListener<BonusCategoriesFragment> {

        ActivateCategoryListener(BonusCategoriesFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // The activation response carries the full updated category list, not just the changed
            // entry.
            LoyaltyCategories loyaltyCategories = (LoyaltyCategories) bundle
                    .getParcelable("json/activateLoyaltyCategory");

            // In normal mode setData rereads CATEGORIES_ARGS, so without this write-back it would
            // redraw the old list instead of the response.
            if (fragment.getArguments() != null) {
                fragment.getArguments().putParcelable(CATEGORIES_ARGS, loyaltyCategories);
            }
            fragment.loyaltyCategories = loyaltyCategories;

            fragment.setData();

            // The target is told only if it implements OnChaneCategories; any other target, or
            // none, is skipped.
            if (fragment.getTargetFragment() instanceof OnChaneCategories) {
                ((OnChaneCategories) fragment.getTargetFragment())
                        .onChangeCategories(fragment.loyaltyCategories);
            }
        }
    }

    public interface OnChaneCategories {
        void onChangeCategories(LoyaltyCategories loyaltyCategories);
    }

    @Override
    public void endSearchCard(Card card) {
        selectedCard = card;
        // With no card, or a card without a loyalty id, there is nothing to show, so this screen
        // is replaced by the finances list.
        if (selectedCard == null || selectedCard.getLoyaltyId() == null) {
            replaceLastFragment(new FinancesFragment());
        } else {
            setTitle(R.string.bonus_categories);
            BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
            ls = bankSettings == null ? null :
                    bankSettings.getLoyaltySettingsById(selectedCard.getLoyaltyId());
            // Rebuilds the options menu because the help item depends on the ls just assigned.
            invalidateOptionsMenu();

            GetLoyaltyCategoriesRequest request = new GetLoyaltyCategoriesRequest(
                    selectedCard.getLoyaltyId(),
                    selectedCard.getProductId()
            );
            request.addListener(new CategoriesListener(this));
            sendRequest(request);
        }
    }

    private static class CategoriesListener extends OverContentRequestListener<BonusCategoriesFragment> {

        CategoriesListener(BonusCategoriesFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // Only the field is set here; setData skips the arguments in deep-link mode and uses
            // it directly.
            fragment.loyaltyCategories =
                    (LoyaltyCategories) bundle.getParcelable("json/getLoyaltyCategories");
            fragment.setData();
        }
    }
}
