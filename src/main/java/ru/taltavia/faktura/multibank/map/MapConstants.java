package ru.taltavia.faktura.multibank.map;

public interface MapConstants {
    /** Интервал в мс */
    int FAILED_DELAY = 20 * 1000;
    /** минуты в мс */
    int MINUTE = 60 * 1000;
    /** Стандартный зум */
    float DEFAULT_ZOOM = 14.5F;
    /**
     * Equal to DEFAULT_ZOOM here; changing one leaves the other unchanged.
     */
    float ZOOM_TO_SHOW_ALL_OBJECTS = 14.5F;
    float MY_ZOOM = 15F;
}
