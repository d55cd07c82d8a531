package ru.taltavia.faktura.multibank.map;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Точка на карте: географические координаты и положение на экране
 */
public abstract class BasePoint {

    protected LatLng mapPosition;
    protected Point screenPosition;

    public LatLng getMapPosition() {
        return mapPosition;
    }
}
