/*
 * Builds an Android Bundle through chained put calls, each returning the same builder. The Bundle
 * is created by whichever put runs first and reused by later ones, so getBundle returns null if no
 * put was ever called.
 */
package ru.taltavia.faktura.multibank.util;

import android.os.Bundle;
import android.os.Parcelable;

public class BundleUtils {

    /**
     * Stays null until the first put call, and then every put writes into this one instance.
     */
    private Bundle bundle;

    public BundleUtils putString(String key, String value) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString(key, value);
        return this;
    }

    public BundleUtils putInt(String key, int value) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt(key, value);
        return this;
    }

    public BundleUtils putLong(String key, Long value) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        // A null Long is skipped rather than unboxed, so the key stays absent instead of throwing.
        // The bundle is still created even when nothing is stored.
        if (value != null) {
            bundle.putLong(key, value);
        }
        return this;
    }

    public BundleUtils putDouble(String key, double value) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putDouble(key, value);
        return this;
    }

    public BundleUtils putBoolean(String key, boolean value) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean(key, value);
        return this;
    }

    public BundleUtils putParcelable(String key, Parcelable value) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putParcelable(key, value);
        return this;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
