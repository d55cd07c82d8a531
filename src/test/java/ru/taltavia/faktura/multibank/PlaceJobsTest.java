package ru.taltavia.faktura.multibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import googlemaps.GoogleMapsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.taltavia.faktura.multibank.map.AddressesMapFragment;
import ru.taltavia.faktura.multibank.map.InputPoint;
import ru.taltavia.faktura.multibank.map.MapFilterFragment;
import ru.taltavia.faktura.multibank.map.MapSearchFragment;
import ru.taltavia.faktura.multibank.model.CategoryType;
import ru.taltavia.faktura.multibank.model.forms.DateControl;
import ru.taltavia.faktura.multibank.ui.dialog.calendar.CalendarDialog;
import ru.taltavia.faktura.multibank.ui.fragment.CallbackFragment;
import ru.taltavia.faktura.multibank.ui.fragment.ContactsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DiscountsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.RssFragment;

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

    @Test
    public void contactsOpenTheBanksPhoneAndMailAndACallbackIsBooked() {
        logIn();
        clickDrawerItem(R.string.contacts);

        assertTrue(screen() instanceof ContactsFragment);
        while (shadowOf(activity).getNextStartedActivity() != null) continue; // what the start asked for (permissions)
        View phone = findVisibleText(screen().requireView(), "8 800 000-00-00");
        while (!phone.hasOnClickListeners()) phone = (View) phone.getParent();
        phone.performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("8 800 000-00-00", dial.getData().getSchemeSpecificPart());
        screen().requireView().findViewById(R.id.mail_link).performClick();
        assertEquals("mailto:info@expressbank.example", shadowOf(activity).getNextStartedActivity().getDataString());

        screen().requireView().findViewById(R.id.callback).performClick();
        AppMain.runHost();
        assertTrue(screen() instanceof CallbackFragment);
        pickCallbackDate();
        List<String> texts = screenTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Кредиты и вклады", "10:00-12:00")));
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();

        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.request_for_call_back_is_accepted)));
    }

    @Test
    public void newsListsTheBanksFeedAndAnOpenedStoryIsNoLongerCountedUnread() {
        View drawer = activity.findViewById(R.id.left_drawer);
        assertNotNull(findText(drawer, "2")); // the start read the feed: two stories unread

        clickDrawerItem(R.string.news);
        assertTrue(screen() instanceof RssFragment);
        List<String> texts = screenTexts();
        assertTrue(texts.toString(), texts.indexOf("Новый вклад «Зимний» со ставкой до 12%")
                < texts.indexOf("Офис на Арбате работает по субботам"));
        RecyclerView stories = screen().requireView().findViewById(R.id.recycler);
        stories.getChildAt(0).performClick();
        AppMain.runHost();

        assertTrue(dialogTexts().toString(), dialogTexts().contains("Новый вклад «Зимний» со ставкой до 12%"));
        assertNotNull(findText(drawer, "1"));
    }

    /** The map reads its points from the database on a thread of its own: waits until its panel lists them. */
    @Test
    public void exchangeFormCalculatesTheOtherCurrencysAmountAtTheBanksRates() {
        logIn();
        clickDrawerItem(R.string.payments_and_transfers);
        closeIntro();
        GridView grid = activity.findViewById(R.id.transfers_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) instanceof CategoryType && ((CategoryType) grid.getAdapter().getItem(i)).getName() == R.string.currency_exchange) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
            }
        }
        AppMain.runHost();
        chooseAccount(screen().requireView().findViewById(R.id.account_from), "Зарплатный счёт"); // an account without the online rate: the form calculates
        chooseAccount(screen().requireView().findViewById(R.id.account_to), "Валютный счёт");
        fillForm("9355");
        AppMain.runHost();

        assertTrue(screenTexts().toString(), screenTexts().contains("100 $")); // 9355 ₽ at the bank's sale rate of 93.55
        assertTrue(screenTexts().toString(), screenTexts().contains(activity.getString(R.string.over) + " 10 000 USD")); // a rate band's currency
    }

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

    /** Picks tomorrow in the callback form's calendar (a day later when tomorrow is in another year). */
    private void pickCallbackDate() {
        DateControl date = firstOf(screen().requireView(), DateControl.class);
        date.onClick(date); // the tap on its field
        AppMain.runHost();
        Calendar day = Calendar.getInstance();
        for (int tries = 0; tries < 2; tries++) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof CalendarDialog && f.getView() != null) {
                    DatePicker picker = f.requireView().findViewById(R.id.date_picker);
                    picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
                }
            }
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
