package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.map.PlaceObject;
import ru.taltavia.faktura.multibank.util.FakturaApp;

/**
 * Текстовый поиск мест в Google Places (адрес и ключ API - из ресурсов), рядом с пользователем,
 * если его местоположение известно.
 */
public class GetGooglePlaces extends ru.taltavia.faktura.network.request.Request {
    private static final String QUERY = "query";

    public GetGooglePlaces(String query, Location location) {
        super(FakturaApp.getAppContext().getString(R.string.google_places_url));
        appendParameter(QUERY, query);
        if (location != null) {
            appendParameter("location", location.getLatitude() + "," + location.getLongitude());
        }
        appendParameter("language", getLocale());
        appendParameter("key", FakturaApp.getAppContext().getString(R.string.google_maps_key));
    }

    @Override
    public Bundle parse(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        String status = json.optString("status");
        if (!"OK".equals(status) && !"ZERO_RESULTS".equals(status)) {
            throw new JSONException("Google Places status: " + status);
        }
        JSONArray results = json.optJSONArray("results");
        int size = results == null ? 0 : results.length();
        ArrayList<PlaceObject> places = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            JSONObject place = results.getJSONObject(i);
            JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
            places.add(new PlaceObject(place.optString("name"), place.optString("formatted_address"),
                    new LatLng(location.getDouble("lat"), location.getDouble("lng"))));
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("saved_bundle_data", places);
        bundle.putString("com.ftc.faktura.extra.searchSubstring", getParameterValue(QUERY));
        return bundle;
    }

    private GetGooglePlaces(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<GetGooglePlaces> CREATOR = new Parcelable.Creator<GetGooglePlaces>() {
        @Override
        public GetGooglePlaces createFromParcel(Parcel in) {
            return new GetGooglePlaces(in);
        }

        @Override
        public GetGooglePlaces[] newArray(int size) {
            return new GetGooglePlaces[size];
        }
    };
}
