/*
 * Collects a city, street, house and flat, then searches for services registered at that address.
 * createForm builds four controls whose editability cascades: each level stays read-only until the
 * level above holds a value, and editing a level clears every level below it. The form base class
 * sends the request from createRequest. GetServicesListener either opens the found services or
 * shows a "nothing found" dialog. The getters expose the current address parts to
 * SearchItemFragment through AddressItemListener.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetServicesByAddressRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.FoundServiceList;
import ru.taltavia.faktura.multibank.model.forms.Callable;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.SearchItemControl;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

public class GetServicesByAddressFragment extends FormFragment implements SearchItemFragment.AddressItemListener, Callable {

    /**
     * City and street are always autocomplete controls; house and flat are autocomplete or plain
     * textboxes depending on bank settings.
     */
    private SearchItemControl city, street;
    private TextboxControl house, flat;
    private View hint;

    @Override
    protected void createForm() {
        city = formLayout.addAutoComplete(Field.newTextbox(R.string.search_city_title, R.string.search_city_hint).setRequired(true), "recent_search_CITY_set", this);
        street = formLayout.addAutoComplete(Field.newTextbox(R.string.search_street_title, R.string.search_street_hint).setRequired(true), "recent_search_STREET_set", this);
        // When the bank enables this setting, house and flat also get autocomplete with their own
        // recent-search sets, and flat becomes required. Otherwise they are plain textboxes with
        // an empty hint, and flat is optional.
        if (BanksHelper.getSelectedBankSettings().getSearchAddressXmb()) {
            house = formLayout.addAutoComplete(Field.newTextbox(R.string.search_house_title, R.string.search_house_hint).setRequired(true), "recent_search_HOUSE_set", this);
            flat = formLayout.addAutoComplete(Field.newTextbox(R.string.search_flat_title, R.string.search_flat_hint).setRequired(true), "recent_search_FLAT_set", this);
        } else {
            house = formLayout.addTextbox(Field.newTextbox(R.string.search_house_title, R.string.empty).setRequired(true));
            flat = formLayout.addTextbox(Field.newTextbox(R.string.search_flat_title, R.string.empty));
        }
        hint = formLayout.addText(UiUtils.getHtmlFromString(getString(R.string.search_address_notice)));
        // Observers are attached after all four controls exist, because each one touches the
        // controls below it.
        createControlObserver();
        viewsState.setBtnText(R.string.search_btn);
        // Sets the initial read-only state from whatever values the controls already hold.
        methodToPass();
    }

    private void createControlObserver() {
        // Acts only when isValueChanged reports true. A new city unlocks street only if the city
        // is non-empty, locks house and flat, and empties all three.
        city.getLiveValue().observe(this, s -> {
            if (city.isValueChanged()) {
                street.setReadOnly(TextUtils.isEmpty(s));
                house.setReadOnly(true);
                flat.setReadOnly(true);
                street.setEmptyValue();
                house.setEmptyValue();
                flat.setEmptyValue();
            }
        });
        street.getLiveValue().observe(this, s -> {
            if (street.isValueChanged()) {
                // Same rule one level down: house unlocks only for a non-empty street, and flat
                // stays locked until a house is entered.
                house.setReadOnly(TextUtils.isEmpty(s));
                flat.setReadOnly(true);
                house.setEmptyValue();
                flat.setEmptyValue();
            }
        });
        // Has no isValueChanged guard, so every emitted house value empties flat and sets its
        // editability.
        house.getLiveValue().observe(this, s -> {
            flat.setReadOnly(TextUtils.isEmpty(s));
            flat.setEmptyValue();
        });
        flat.getLiveValue().observe(this, s -> {

        });
    }

    @Override
    public void methodToPass() {
        // Recomputes each lock from the value above it. For example, city "A" with an empty street
        // leaves street editable but house and flat read-only.
        formLayout.requestFocus();
        street.setReadOnly(TextUtils.isEmpty(city.getValue()));
        house.setReadOnly(TextUtils.isEmpty(street.getValue()));
        flat.setReadOnly(TextUtils.isEmpty(house.getValue()));
    }

    @Override
    public void setTitle() {
        setTitle(R.string.services_on_address);
    }

    @Override
    protected void requestData(Bundle savedInstanceState) {

    }

    @Override
    protected Request createRequest() {
        return new GetServicesByAddressRequest(city.getValue(), street.getValue(), house.getValue(), flat.getValue());
    }

    @Override
    protected RequestListener getVerifyListener() {
        return new GetServicesListener(this);
    }

    /**
     * Handles the search result and always uses the outer fragment to navigate or show a dialog.
     */
    protected class GetServicesListener extends OverContentRequestListener<DataDroidFragment> {

        GetServicesListener(DataDroidFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle data) {
            // A missing (null) list and an empty list are treated the same way: both show the
            // no_services_by_address dialog.
            FoundServiceList services = data.getParcelable("json/getServicesByAddress");
            if (services != null && !services.isEmpty()) {
                fragment.innerClick(AddServicesByAddressFragment.newInstance(services));
            } else {
                SimpleDialogFragment.createBuilder(fragment)
                        .setMessage(R.string.no_services_by_address)
                        .show();
            }
        }
    }

    @Override
    public String getCity() {
        return city.getValue();
    }

    @Override
    public String getStreet() {
        return street.getValue();
    }

    @Override
    public String getHouse() {
        return house.getValue();
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_get_services_by_address", null);
    }
}
