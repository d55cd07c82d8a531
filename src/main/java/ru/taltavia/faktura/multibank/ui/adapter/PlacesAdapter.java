/*
 * Extends the map list so that PlaceObject entries come first and the inherited input points
 * follow, with view type 1 for places and 0 for points. getCount, getItem and getItemViewType all
 * use the place list size as the boundary between the two ranges. getView draws place rows itself
 * with a recycled PlacesHolder and hands point rows to the superclass.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.map.InputPoint;
import ru.taltavia.faktura.multibank.map.PlaceObject;

public class PlacesAdapter extends MapListAdapter {

    private List<PlaceObject> placeObjects;

    public PlacesAdapter(Context context, List<InputPoint> points) {
        super(context, points);
    }

    @Override
    public int getCount() {
        // For example, 2 places and 3 points give 5 rows: positions 0 to 1 are places and 2 to 4
        // are points.
        return (placeObjects == null ? 0 : placeObjects.size()) + super.getCount();
    }

    @Override
    public Object getItem(int position) {
        if (placeObjects != null) {
            if (position < placeObjects.size()) {
                return placeObjects.get(position);
            } else {
                // The index is shifted by the number of places, so position 3 with 2 places asks
                // the superclass for point 1.
                return super.getItem(position - placeObjects.size());
            }
        } else {
            return points.get(position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 1:
                PlacesHolder holder;
                PlaceObject place = placeObjects.get(position);
                // A recycled view for type 1 always carries a PlacesHolder, because
                // getViewTypeCount keeps the two layouts in separate pools.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.map_place, parent, false);
                    holder = new PlacesHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (PlacesHolder) convertView.getTag();
                }
                holder.title.setText(place.getName());
                holder.address.setText(place.getAddress());
                return convertView;
            default:
                return super.getView(position, convertView, parent);
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return placeObjects == null || position >= placeObjects.size() ? 0 : 1;
    }

    public void setPlaceObjects(List<PlaceObject> placeObjects) {
        // Places are kept only when the inherited inflater exists; otherwise the list becomes null
        // and only points are shown.
        this.placeObjects = inflater == null ? null : placeObjects;
    }

    public void setPoints(List<InputPoint> points) {
        this.points = points;
    }

    protected static class PlacesHolder {
        TextView title;
        TextView address;

        PlacesHolder(View v) {
            this.title = (TextView) v.findViewById(R.id.name);
            this.address = (TextView) v.findViewById(R.id.detail);
        }
    }

}
