/*
 * Groups the services and saved templates returned by a search into two lists, built by parse and
 * passed between components as a Parcelable. Each list stays null until at least one non-null item
 * is parsed into it, and isEmpty treats a null list and an empty list alike. getSelectServices
 * filters the services by the selection flag that each FoundService carries.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoundServiceList implements Parcelable {
    private ArrayList<FoundService> services;
    private ArrayList<Template> templates;

    /**
     * A null object gives null. Entries that parse to null are dropped, so an array of three where
     * one element is not an object yields a list of two. The declared JSONException comes from the
     * signature of FoundService.parse.
     */
    public static FoundServiceList parse(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        FoundServiceList list = new FoundServiceList();
        JSONArray array = json.optJSONArray("services");
        int servicesSize = array == null ? 0 : array.length();
        if (servicesSize > 0) {
            for (int i = 0; i < servicesSize; i++) {
                FoundService service = FoundService.parse(array.optJSONObject(i));
                if (service != null) {
                    if (list.services == null) {
                        list.services = new ArrayList<>();
                    }
                    list.services.add(service);
                }
            }
        }

        array = json.optJSONArray("templates");
        int templatesSize = array == null ? 0 : array.length();
        if (templatesSize > 0) {
            for (int i = 0; i < templatesSize; i++) {
                Template template = Template.parse(array.optJSONObject(i));
                if (template != null) {
                    if (list.templates == null) {
                        list.templates = new ArrayList<>();
                    }
                    list.templates.add(template);
                }
            }
        }
        return list;
    }

    protected FoundServiceList() {
    }

    /**
     * True only when neither list holds an item; a null list counts as empty.
     */
    public boolean isEmpty() {
        return (services == null || services.isEmpty()) && (templates == null || templates.isEmpty());
    }

    public ArrayList<FoundService> getServices() {
        return services;
    }

    /**
     * Returns null when there are no services at all. When services exist but none is selected, it
     * returns a new empty list, so callers must handle both results. The new list is sized to all
     * services as an upper bound.
     */
    public ArrayList<FoundService> getSelectServices() {
        if (services != null && !services.isEmpty()) {
            ArrayList<FoundService> selectServices = new ArrayList<>(services.size());
            for (FoundService service : services) {
                if (service.isSelect()) {
                    selectServices.add(service);
                }
            }
            return selectServices;
        }
        return null;
    }

    public ArrayList<Template> getTemplates() {
        return templates;
    }

    /**
     * Reads the lists in the order they were written; a null list written by writeTypedList reads
     * back as null.
     */
    protected FoundServiceList(Parcel in) {
        services = in.createTypedArrayList(FoundService.CREATOR);
        templates = in.createTypedArrayList(Template.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(services);
        dest.writeTypedList(templates);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FoundServiceList> CREATOR = new Creator<FoundServiceList>() {
        @Override
        public FoundServiceList createFromParcel(Parcel in) {
            return new FoundServiceList(in);
        }

        @Override
        public FoundServiceList[] newArray(int size) {
            return new FoundServiceList[size];
        }
    };
}
