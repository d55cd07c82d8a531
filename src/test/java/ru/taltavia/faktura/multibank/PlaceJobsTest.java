package ru.taltavia.faktura.multibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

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
import ru.taltavia.faktura.multibank.map.MapFilterFragment;
import ru.taltavia.faktura.multibank.map.MapSearchFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DiscountsFragment;

/** The map of offices and ATMs, discounts, the rate calculator, contacts and callback, news: from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlaceJobsTest extends JobsTestBase {
    @Test
    public void mapShowsTheBanksPointsAsMarkersAndATappedMarkerOpensItsPoint() throws Exception {
        assertNull(ShadowDialog.getLatestDialog()); // Play services are there: no dialog asks to get them

        clickDrawerItem(R.string.map);
        closeIntro();
        awaitMapPoints();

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

    @Test
    public void mapNarrowsItsPointsByFilterAndSearchAndRoutesToAPointInTheMapsApp() throws Exception {
        clickDrawerItem(R.string.map);
        closeIntro();
        awaitMapPoints();

        shadowOf(activity).clickMenuItem(R.id.filter_btn);
        AppMain.runHost();
        assertTrue(screen() instanceof MapFilterFragment);
        View filter = screen().requireView();
        filter.findViewById(R.id.atms).performClick();
        filter.findViewById(R.id.work_time).performClick();
        AppMain.runHost();
        clickInDialog(R.id.round);
        filter.findViewById(R.id.btn).performClick();
        AppMain.runHost();
        awaitMapPoints();

        assertTrue(screen() instanceof AddressesMapFragment);
        List<String> names = new ArrayList<>();
        for (Marker marker : GoogleMapsStandIn.markers()) names.add(((InputPoint) marker.getTag()).getName());
        assertEquals("[Банкомат, Банкомат]", names.toString());
        assertTrue(screenTexts().toString(), screenTexts().contains("г. Москва, Кутузовский пр-т, д. 22"));
        assertFalse(screenTexts().toString(), screenTexts().contains("г. Москва, ул. Арбат, д. 10"));

        shadowOf(activity).clickMenuItem(R.id.action_search);
        AppMain.runHost();
        assertTrue(screen() instanceof MapSearchFragment);
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("кутузовский", false);
        AppMain.runHost();
        ListView found = screen().requireView().findViewById(R.id.content);
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        AppMain.runHost();

        assertTrue(screen() instanceof AddressesMapFragment);
        List<String> texts = screenTexts();
        assertTrue(texts.toString(), texts.contains("Банкомат: снятие наличных круглосуточно."));
        screen().requireView().findViewWithTag(((InputPoint) markerAt(55.7428, 37.5439).getTag())).performClick();
        AppMain.runHost();
        clickInDialog(R.id.google_maps);

        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("https://maps.google.com/maps?daddr=55.7428,37.5439", route.getDataString());
    }

    @Test
    public void discountsListTheBanksCategoriesAndShowACategorysPlacesOnTheMap() throws Exception {
        logIn();
        clickDrawerItem(R.string.discounts);

        assertTrue(screen() instanceof DiscountsFragment);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("Кафе и рестораны", "Книги")));
        ListView categories = screen().requireView().findViewById(R.id.content);
        categories.performItemClick(categories.getAdapter().getView(1, null, categories), 1, categories.getAdapter().getItemId(1));
        AppMain.runHost();
        awaitMapPoints();

        List<LatLng> positions = new ArrayList<>();
        for (Marker marker : GoogleMapsStandIn.markers()) positions.add(marker.getPosition());
        assertEquals(List.of(new LatLng(55.75, 37.592), new LatLng(55.764, 37.606)), positions);
        GoogleMapsStandIn.clickMarker(markerOf("Кофейня «Арбат»"));
        AppMain.runHost();

        List<String> texts = screenTexts();
        assertTrue(texts.toString(), texts.contains("Кофейня «Арбат»"));
        assertTrue(texts.toString(), texts.contains("Кофе, выпечка и завтраки весь день."));
    }

    /** The map reads its points from the database on a thread of its own: waits until its panel lists them. */
    private void awaitMapPoints() throws InterruptedException {
        ViewGroup panel = (ViewGroup) screen().requireView().findViewById(R.id.pager).getParent();
        View progress = null;
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (panel.getChildAt(i).getId() == R.id.progress) progress = panel.getChildAt(i);
        }
        long deadline = System.currentTimeMillis() + 10_000;
        while (progress.getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            AppMain.runHost();
        }
    }

    private static Marker markerOf(String name) {
        for (Marker marker : GoogleMapsStandIn.markers()) {
            if (marker.getTag() instanceof InputPoint && name.equals(((InputPoint) marker.getTag()).getName())) return marker;
        }
        throw new AssertionError("No marker of " + name);
    }

    private static Marker markerAt(double latitude, double longitude) {
        for (Marker marker : GoogleMapsStandIn.markers()) {
            if (marker.getPosition().equals(new LatLng(latitude, longitude))) return marker;
        }
        throw new AssertionError("No marker at " + latitude + "," + longitude);
    }

    private void clickInDialog(int id) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().findViewById(id) != null) {
                ((DialogFragment) f).getDialog().findViewById(id).performClick();
            }
        }
        AppMain.runHost();
    }
}
