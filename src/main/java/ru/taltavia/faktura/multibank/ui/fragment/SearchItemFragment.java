/*
 * Searches the server for one kind of value picked by a type key, such as banks, KBK or OKTMO
 * codes, address parts, countries and cities, or foreign-currency bank details, and hands the
 * chosen item back to the form that opened it. onCreateView reads the type from the arguments, and
 * getRequest uses it to pick a request. The attached SearchRequestListener stores the returned
 * items and search string, prepends synthetic entries via addFakeResults, and refreshes the list.
 * A click writes the item into the target fragment's SearchItemControl and goes back. The type
 * also keys the recent-search history, so each kind keeps its own list.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.SearchRequest;
import ru.taltavia.faktura.multibank.model.BankSelectItem;
import ru.taltavia.faktura.multibank.model.CurrencyBankSelectItem;
import ru.taltavia.faktura.multibank.model.forms.SearchItemControl;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.ui.adapter.ItemSearchByServerAdapter;
import ru.taltavia.faktura.network.request.Request;

/**
 * Экран поиска элементов (банков, КБК, ОКТМО, адресов, реквизитов валютных платежей) на сервере
 */
public class SearchItemFragment extends SearchTextByServerFragment implements TextView.OnEditorActionListener, ItemSearchByServerAdapter.Host {

    /**
     * Поиск банков
     */
    public static final String BANKS = "recent_search_bank_set";
    /**
     * Поиск кода КБК
     */
    public static final String KBK = "recent_search_kbk_set";
    /**
     * Поиск кода ОКТМО
     */
    public static final String OKTMO = "recent_search_oktmo_set";
    /**
     * Поиск адресов
     */
    public static final String CITY = "recent_search_CITY_set";
    /**
     * STREET, HOUSE and FLAT searches are narrowed by the address parts the target fragment
     * already holds: city for a street, then street for a house, then house for a flat.
     */
    public static final String STREET = "recent_search_STREET_set";
    public static final String HOUSE = "recent_search_HOUSE_set";
    public static final String FLAT = "recent_search_FLAT_set";
    /**
     * Поиск страны и города
     */
    public static final String DP_CITY = "recent_search_DP_CI_set";
    /**
     * DP_COUNTRY searches countries unscoped, while DP_CITY is scoped by the country code the
     * target fragment supplies.
     */
    public static final String DP_COUNTRY = "recent_search_DP_CO_set";
    /**
     * Поиск для валютных платежей
     */
    public static final String CURRENCY_COUNTRY = "recent_search_CUR_CO_set";
    public static final String CURRENCY_BANK_NAME = "recent_search_CUR_B_set";
    public static final String CURRENCY_BIC_OR_SWIFT = "recent_search_CUR_SW_set";
    /**
     * Argument keys written by newInstance and read back in onCreateView, getHint and setTitle.
     */
    private static final String NAME = "n";
    private static final String TYPE = "t";
    private static final String HINT = "hn";
    /**
     * One of the public constants above; it selects the request and is the recent-history key.
     */
    private String type;
    /**
     * Latest server results, replaced on every response and possibly null; synthetic entries are
     * inserted at index 0.
     */
    private ArrayList<SelectItem> items;

    /**
     * The name becomes the screen title, and the hint is shown only for bank and DP searches (see
     * getHint).
     */
    public static SearchItemFragment newInstance(String type, String name, String hint) {
        SearchItemFragment fragment = new SearchItemFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TYPE, type);
        bundle.putString(NAME, name);
        bundle.putString(HINT, hint);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected Request getRequest(String string) {
        Request request;
        String city = null;
        // Address and DP cases cast the target fragment to AddressItemListener or DpItemListener,
        // so a target of any other type makes these casts throw ClassCastException.
        switch (type) {
            case BANKS:
                request = SearchRequest.getBanksLikeString(string);
                break;
            case KBK:
                request = SearchRequest.findKbk104(string);
                break;
            case OKTMO:
                request = SearchRequest.findOktmo105(string);
                break;
            case CITY:
            case STREET:
                // A CITY search passes a null city and is unscoped; a STREET search is limited to
                // the city already chosen.
                city = STREET.equals(type)
                        ? ((AddressItemListener) getTargetFragment()).getCity() : null;
                request = SearchRequest.getAvailableAddressValues(city, string);
                break;
            case HOUSE:
            case FLAT:
                // HOUSE and FLAT both need city and street, and only FLAT also passes the chosen
                // house.
                city = ((AddressItemListener) getTargetFragment()).getCity();
                String street = ((AddressItemListener) getTargetFragment()).getStreet();
                String house = FLAT.equals(type)
                        ? ((AddressItemListener) getTargetFragment()).getHouse() : null;
                request = SearchRequest.getAvailableAddressXMBValues(
                        city,
                        street,
                        house, string);
                break;
            case DP_CITY:
            case DP_COUNTRY:
                String country = DP_CITY.equals(type)
                        ? ((DpItemListener) getTargetFragment()).getCountryCode() : null;
                request = SearchRequest.getDpCountryAndCity(country, string);
                break;
            case CURRENCY_COUNTRY:
                request = SearchRequest.findCurrencyCountry(string);
                break;
            case CURRENCY_BIC_OR_SWIFT:
                request = SearchRequest.findCurrencyBicOrSwift(string);
                break;
            case CURRENCY_BANK_NAME:
                request = SearchRequest.findCurrencyBank(string);
                break;
            // Any unrecognised type falls back to a bank search.
            default:
                request = SearchRequest.getBanksLikeString(string);
                break;
        }

        // The listener routes the response to setBundle, which fills items and lastResultString.
        return request.addListener(new SearchRequestListener(this));
    }

    protected String getHint() {
        // The custom hint is used only when it is non-empty and the type is BANKS, DP_CITY or
        // DP_COUNTRY; for example, a KBK search with hint "x" still shows the generic search text.
        String hn = getArguments() == null ? null : getArguments().getString(HINT);
        return !TextUtils.isEmpty(hn) && (BANKS.equals(type) || DP_CITY.equals(type) || DP_COUNTRY
                .equals(type)) ? hn : getString(R.string.action_search);
    }

    protected void addFakeResults() {
        // Runs after each response; with no search string there is nothing to offer, so the list
        // stays as the server returned it.
        if (TextUtils.isEmpty(lastResultString)) {
            return;
        }
        switch (type) {
            case KBK:
                // A search for "0" always gets its special entry on top, even beside real results;
                // a 20-character all-digit string gets an entry only when the server found
                // nothing, e.g. twenty digits with an empty result list yields one entry carrying
                // that code.
                if ("0".equals(lastResultString)) {
                    addFakeResult(new BankSelectItem("0", getString(R.string.kbk_0_not_found)));
                } else if (lastResultString.length() == 20 && TextUtils.isDigitsOnly
                        (lastResultString) && (items == null || items.isEmpty())) {
                    addFakeResult(new BankSelectItem(lastResultString, getString(R.string
                            .kbk_not_found, lastResultString)));
                }
                break;
            case OKTMO:
                // Same rule as KBK, but the not-found entry needs exactly 8 digits.
                if ("0".equals(lastResultString)) {
                    addFakeResult(new BankSelectItem("0", getString(R.string.oktmo_0_not_found)));
                } else if (lastResultString.length() == 8 && TextUtils.isDigitsOnly
                        (lastResultString) && (items == null || items.isEmpty())) {
                    addFakeResult(new BankSelectItem(lastResultString, getString(R.string
                            .oktmo_not_found, lastResultString)));
                }
                break;
            case CURRENCY_BANK_NAME:
                if (!TextUtils.isEmpty(lastResultString)) {
                    boolean found = false;
                    // Bank names are compared case-insensitively, so typing "abc" when the server
                    // returned "ABC" adds nothing; otherwise the typed text is prepended as a
                    // CurrencyBankSelectItem built with true.
                    if (items != null) {
                        for (int i = 0; i < items.size(); i++) {
                            SelectItem selectItem = items.get(i);
                            if (selectItem instanceof CurrencyBankSelectItem
                                    && lastResultString.equalsIgnoreCase((
                                    (CurrencyBankSelectItem) selectItem).getBankName())) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        addFakeResult(new CurrencyBankSelectItem(true, lastResultString));
                    }
                }
                break;
        }
    }

    private void addFakeResult(SelectItem addr) {
        // The list is created lazily because the response may carry no results; inserting at 0
        // puts the synthetic entry above the server rows.
        if (items == null) {
            items = new ArrayList<>(2);
        }
        items.add(0, addr);
    }

    @Override
    protected String getRecentKey() {
        return type;
    }

    @Override
    protected int getRecentSize() {
        return 5;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments exist only when the fragment was built by newInstance; type must be set here
        // before any request is made.
        type = getArguments().getString(TYPE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void setTitle() {
        String title = getArguments().getString(NAME);
        setTitle(title);
    }

    @Override
    public boolean isBankSearch() {
        return BANKS.equals(type);
    }

    @Override
    public List<SelectItem> getItems() {
        return items;
    }

    @Override
    public void onItemClick(Object ob) {
        super.onItemClick(ob);
        // Only a target implementing Host gets the value; it finds the field by the target request
        // code, and the screen closes only in that case.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof Host) {
            SelectItem item = (SelectItem) ob;
            View child = ((Host) targetFragment).getChildById(getTargetRequestCode());
            if (child instanceof SearchItemControl) {
                ((SearchItemControl) child).updateValue(item);
            }
            onBackPressed();
        }
    }

    /**
     * Implemented by the form that opened the search so the picked item can be written into the
     * view whose id equals the target request code.
     */
    @SuppressWarnings("WeakerAccess")
    public interface Host {

        View getChildById(int id);

    }

    /**
     * Looks a view up by a parent id and a child id.
     */
    @SuppressWarnings("WeakerAccess")
    public interface NestedHost {

        @SuppressWarnings("SameParameterValue") View getChildById(int parentId, int childId);
    }

    /**
     * Supplies the address parts chosen so far, used to narrow street, house and flat searches.
     */
    public interface AddressItemListener extends Host {

        String getCity();

        String getStreet();

        String getHouse();
    }

    /**
     * Supplies the country code that scopes a DP_CITY search.
     */
    public interface DpItemListener extends Host {

        String getCountryCode();
    }

    protected static class SearchRequestListener
            extends InsteadOfContentRequestListener<SearchItemFragment> {
        SearchRequestListener(SearchItemFragment itemFragment) {
            super(itemFragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            fragment.items = bundle.getParcelableArrayList("extra.result");
            fragment.lastResultString = bundle.getString("extra.resultString");
            fragment.addFakeResults();
            fragment.onContentChanged();
        }
    }
}
