/*
 * Carries a view's list of period days through state saving. The list is set after construction.
 * writeToParcel writes a size header before the list, so the parcel constructor, reached through
 * CREATOR, reads the list only when the size is above zero and otherwise leaves it null.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;

public class PeriodDaysSavedState extends View.BaseSavedState {
  private ArrayList<Integer> periodDays;

  public PeriodDaysSavedState(Parcelable superState) {
    super(superState);
  }

  public ArrayList<Integer> getPeriodDays() {
    return periodDays;
  }

  public void setPeriodDays(ArrayList<Integer> periodDays) {
    this.periodDays = periodDays;
  }

  private PeriodDaysSavedState(Parcel parcel) {
    super(parcel);
    int size = parcel.readInt();
    // A null list and an empty list are both written as size 0, so either one comes back as null
    // after restore.
    if (size > 0) {
      periodDays = new ArrayList<>(size);
      parcel.readList(periodDays, Integer.class.getClassLoader());
    }
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    super.writeToParcel(parcel, flags);
    int size = periodDays == null ? 0 : periodDays.size();
    parcel.writeInt(size);
    if (size > 0) {
      parcel.writeList(periodDays);
    }
  }

  public static final Creator<PeriodDaysSavedState> CREATOR = new
      Creator<PeriodDaysSavedState>() {
        @Override
        public PeriodDaysSavedState createFromParcel(Parcel parcel) {
          return new PeriodDaysSavedState(parcel);
        }

        @Override
        public PeriodDaysSavedState[] newArray(int i) {
          return new PeriodDaysSavedState[i];
        }
      };
}
