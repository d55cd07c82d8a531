/*
 * Builds one mixed list of payment items for a search string from a server response. It merges
 * templates, matches from the device contacts, area services and services. The constructor only
 * stores the search string, and parse must run before size and get return anything; until then
 * they report 0 and null. The list is parcelled behind a leading count, so a null or empty list is
 * written the same way and reads back as null.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.datamanager.ContactsHelper;

public class SearchPaymentsResult implements Parcelable {
    private String searchString;
    private ArrayList<PaymentItem> items;

    public SearchPaymentsResult(String searchString) {
        this.searchString = searchString;
    }

    /**
     * The merged order is fixed: templates first, then contact matches, then area services, then
     * services. With a null response, the contact matches are still looked up and added.
     */
    public void parse(JSONObject responseJSONObject) throws JSONException {
        JSONArray templatesJSON = responseJSONObject == null ? null : responseJSONObject.optJSONArray("templates");
        int templatesCount = templatesJSON == null ? 0 : templatesJSON.length();
        JSONArray areaServicesJSON = responseJSONObject == null ? null : responseJSONObject.optJSONArray("areaServices");
        int areaServicesCount = areaServicesJSON == null ? 0 : areaServicesJSON.length();
        JSONArray servicesJSON = responseJSONObject == null ? null : responseJSONObject.optJSONArray("services");
        int servicesCount = servicesJSON == null ? 0 : servicesJSON.length();
        // Contacts are searched with the stored search string, independent of the response.
        ArrayList<PaymentItem> contactItems = ContactsHelper.getPaymentItemsFromContacts(searchString);
        int contactsCount = contactItems == null ? 0 : contactItems.size();
        // Each section is counted first so the list is sized once; for example, 2 templates, 1
        // area service, 3 services and 1 contact give a capacity of 7.
        items = new ArrayList<>(templatesCount + areaServicesCount + servicesCount + contactsCount);

        if (templatesCount > 0) {
            for (int i = 0; i < templatesJSON.length(); i++) {
                Template template = Template.parse(templatesJSON.getJSONObject(i));
                // Templates for which Template.parse returns null are left out.
                if (template != null) {
                    items.add(template);
                }
            }
        }

        if (contactsCount > 0) {
            items.addAll(contactItems);
        }

        if (areaServicesCount > 0) {
            for (int i = 0; i < areaServicesJSON.length(); i++) {
                items.add(Service.parse(areaServicesJSON.getJSONObject(i)));
            }
        }

        if (servicesCount > 0) {
            for (int i = 0; i < servicesJSON.length(); i++) {
                items.add(Service.parse(servicesJSON.getJSONObject(i)));
            }
        }
    }

    public String getSearchString() {
        return searchString;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    /**
     * Once items exist, a position outside 0 to size() - 1 makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    public PaymentItem get(int position) {
        return items == null ? null : items.get(position);
    }

    protected SearchPaymentsResult(Parcel in) {
        searchString = in.readString();
        // The count written first says whether a list follows; with 0, items stays null, so size()
        // is 0 and get returns null.
        int size = in.readInt();
        if (size > 0) {
            items = new ArrayList<>(size);
            in.readList(items, PaymentItem.class.getClassLoader());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(searchString);
        // A null list and an empty list are both written as count 0 with no list data, matching
        // the check in the Parcel constructor.
        int size = items == null ? 0 : items.size();
        dest.writeInt(size);
        if (size > 0) {
            dest.writeList(items);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SearchPaymentsResult> CREATOR = new Creator<SearchPaymentsResult>() {
        @Override
        public SearchPaymentsResult createFromParcel(Parcel in) {
            return new SearchPaymentsResult(in);
        }

        @Override
        public SearchPaymentsResult[] newArray(int size) {
            return new SearchPaymentsResult[size];
        }
    };
}
