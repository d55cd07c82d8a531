/*
 * Collects the non-null arguments into a new ArrayList, keeping their order.
 */
package ru.taltavia.faktura.multibank.util;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtils {

    public static <T> List<T> generateList(T... items) {
        // Stays null unless some item is non-null, so a call with no arguments or only nulls
        // returns null rather than an empty list.
        List<T> list = null;
        for (T item : items) {
            if (item != null) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(item);
            }
        }
        return list;
    }
}
