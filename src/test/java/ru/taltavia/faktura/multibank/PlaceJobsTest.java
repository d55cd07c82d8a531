package ru.taltavia.faktura.multibank;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import googlemaps.GoogleMapsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.map.AddressesMapFragment;
import ru.taltavia.faktura.multibank.map.InputPoint;

/** The map of offices and ATMs, discounts, the rate calculator, contacts and callback, news: from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlaceJobsTest extends JobsTestBase {
    @Test
    public void mapShowsTheBanksPointsAsMarkersAndATappedMarkerOpensItsPoint() {
        assertNull(ShadowDialog.getLatestDialog()); // Play services are there: no dialog asks to get them

        clickDrawerItem(R.string.map);
        closeIntro();

        assertTrue(screen() instanceof AddressesMapFragment);
        List<LatLng> positions = new ArrayList<>();
        for (Marker marker : GoogleMapsStandIn.markers()) positions.add(marker.getPosition());
        assertTrue(positions.toString(), positions.contains(new LatLng(55.7512, 37.5973)));
        assertTrue(positions.toString(), positions.contains(new LatLng(55.7428, 37.5439)));

        GoogleMapsStandIn.clickMarker(markerOf("Дополнительный офис «Арбатский»"));
        AppMain.runHost();

        List<String> texts = screenTexts();
        assertTrue(texts.toString(), texts.contains("Дополнительный офис «Арбатский»"));
        assertTrue(texts.toString(), texts.contains("г. Москва, ул. Арбат, д. 10"));
    }

    private static Marker markerOf(String name) {
        for (Marker marker : GoogleMapsStandIn.markers()) {
            if (marker.getTag() instanceof InputPoint && name.equals(((InputPoint) marker.getTag()).getName())) return marker;
        }
        throw new AssertionError("No marker of " + name);
    }

}
