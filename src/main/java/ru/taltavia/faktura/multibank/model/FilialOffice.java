/*
 * Bank office as a selection item: a SelectItem id and name plus an address. The address serves as
 * the item's address, list hint and form hint. The parcel methods extend SelectItem's own parcel
 * data with the address.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;

public class FilialOffice extends SelectItem implements ComboboxAdapter.HintItem,
                                                        ComboboxAdapter.FormHintItem {

    private String address;

    public static FilialOffice parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        FilialOffice office = new FilialOffice();
        // The id is read as a long and stored as text; a missing or non-numeric "id" becomes 0,
        // giving "0", while 42 gives "42".
        office.id = String.valueOf(json.optLong("id", 0L));
        office.name = JsonParser.getNullableString(json, "name");
        office.address = JsonParser.getNullableString(json, "address");

        return office;
    }

    /**
     * Private, so instances come only from parse or the parcel constructor.
     */
    private FilialOffice() {
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getHint() {
        return address;
    }

    @Override
    public String getFormHint() {
        return address;
    }

    protected FilialOffice(Parcel in) {
        // super(in) must read the SelectItem fields first, matching writeToParcel, which calls
        // super before writing the address.
        super(in);
        address = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(address);
    }

    public static final Parcelable.Creator<FilialOffice> CREATOR = new Parcelable.Creator<FilialOffice>() {
        @Override
        public FilialOffice createFromParcel(Parcel in) {
            return new FilialOffice(in);
        }

        @Override
        public FilialOffice[] newArray(int size) {
            return new FilialOffice[size];
        }
    };

}
