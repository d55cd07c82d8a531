/*
 * Computes the Euclidean distance between two points, given either as coordinates or as Point
 * objects.
 */
package ru.taltavia.faktura.multibank.util;

import android.graphics.Point;

/**
 * Класс расчёта расстояний.
 */
public final class Distance {

    public static double from(final double x1, final double y1, final double x2, final double y2) {
        double a = Math.abs(x1 - x2);
        double b = Math.abs(y1 - y2);

        // For (0,0) and (3,4) this gives sqrt(9 + 16) = 5.
        return Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2));
    }

    public static double from(Point point1, Point point2) {
        // If either Point is null the result is 0, the same as for two equal points.
        return point1 != null && point2 != null
                ? from(point1.x, point1.y, point2.x, point2.y) : 0;
    }
}
