/*
 * Shows discount points on the map: it turns on the options menu when created, titles the screen
 * from an incoming filter's page name, and answers the base class's point query from the discount
 * database using the inherited filter field.
 */
package ru.taltavia.faktura.multibank.map;

import android.os.Bundle;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.api.db.DiscountsDbHelper;

public class DiscountMapFragment extends MapFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void updatePoints(Filter filter) {
        // The title is only replaced when both the filter and its page name are present; the
        // filter still reaches the base class even when null.
        if (filter != null && filter.getPageName() != null) {
            setTitle(filter.getPageName());
        }
        super.updatePoints(filter);
    }

    @Override
    public ArrayList<InputPoint> getPointsFromBD(boolean isUpToDate) {
        return DiscountsDbHelper.getPoints(isUpToDate, filter);
    }
}
