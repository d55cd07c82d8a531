/*
 * Models a three-state flag that is read from a named JSON field, tested with helpers that treat
 * null as false, and carried in a Parcel as its constant name.
 */
package ru.taltavia.faktura.multibank.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser

enum class CollectRequired : Parcelable {
    YES, NO,
    FORCIBLY;


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the name is written, so Creator must read it back by name, and renaming a constant
        // changes what valueOf accepts.
        parcel.writeString(name)
    }

    class Creator : Parcelable.Creator<CollectRequired> {
        override fun createFromParcel(parcel: Parcel): CollectRequired {
            // The !! throws if the parcel holds null, and valueOf throws for any name that is not
            // a constant.
            return valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<CollectRequired?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()

        @JvmStatic
        fun isForcibly(collectRequired: CollectRequired?): Boolean {
            return collectRequired != null && collectRequired === FORCIBLY
        }

        @JvmStatic
        fun isYesOrForcibly(collectRequired: CollectRequired?): Boolean {
            return collectRequired != null && (collectRequired === YES || collectRequired === FORCIBLY)
        }


        @JvmStatic
        fun parse(input: JSONObject, name: String): CollectRequired {
            val collectRequired = JsonParser.getNullableString(input, name)
            // A null or empty field falls back to NO. Any other text must match a constant
            // exactly, such as "FORCIBLY", or valueOf throws.
            return if (collectRequired != null && collectRequired.isNotEmpty()) {
                valueOf(collectRequired)
            } else NO
        }
    }
}
