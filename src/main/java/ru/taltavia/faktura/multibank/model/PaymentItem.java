/*
 * Parcelable entry exposing an id, name and type label, and building its own form Fragment.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;

public interface PaymentItem extends Parcelable {
    String getId();
    String getName();
    String getTypeName();
    Fragment getFormFragment();
}
