/*
 * Holds a loyalty program's display settings parsed from JSON: its id, two feature flags, icon and
 * image references, and bonus naming texts. parse returns null for null input and otherwise fills
 * every field through the JSON constructor. The Parcel constructor and writeToParcel carry the
 * same nine fields in the same order. The two color getters read app resources through the given
 * Context and do not depend on parsed data.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class LoyaltySettings implements Parcelable
{
	private long loyaltyId;
	private boolean bonusCashbackAvailable;
	private boolean availablePageInfo;
	private String listIcon;
	private String cashbackIcon;
	private String cashbackImage;
	private String singularName;
	private String pluralName;
	private String accruedBonusText;

	/**
	 * Protected, so only code in this package or a subclass can build instances from JSON.
	 */
	protected static LoyaltySettings parse(JSONObject jso)
	{
		if (jso == null) {
			return null;
		} else {
			return new LoyaltySettings(jso);
		}
	}

	private LoyaltySettings(JSONObject jso)
	{
		// Read with the not-nullable long helper, unlike the optional string fields below.
		loyaltyId = JsonParser.getNotNullableLong(jso, "loyaltyId");
		// optBoolean gives false when the key is missing or cannot be read as a boolean.
		bonusCashbackAvailable = jso.optBoolean("bonusCashbackAvailable");
		availablePageInfo = jso.optBoolean("availablePageInfo");
		listIcon = JsonParser.getNullableString(jso, "listIcon");
		cashbackIcon = JsonParser.getNullableString(jso, "cashbackIcon");
		cashbackImage = JsonParser.getNullableString(jso, "cashbackImage");
		singularName = JsonParser.getNullableString(jso, "singularName");
		pluralName = JsonParser.getNullableString(jso, "pluralName");
		accruedBonusText = JsonParser.getNullableString(jso, "accruedBonusText");
	}

	public long getLoyaltyId()
	{
		return loyaltyId;
	}

	public boolean isBonusCashbackAvailable()
	{
		return bonusCashbackAvailable;
	}

	public boolean isAvailablePageInfo()
	{
		return availablePageInfo;
	}

	public String getListIcon()
	{
		return listIcon;
	}

	public String getCashbackIcon()
	{
		return cashbackIcon;
	}

	public String getCashbackImage()
	{
		return cashbackImage;
	}

	/**
	 * Every instance returns the same resource color, regardless of loyaltyId or the flags.
	 */
	public int getActiveColor(Context context)
	{
		return ContextCompat.getColor(context, R.color.accent_color);
	}

	public int getInactiveColor(Context context)
	{
		return ContextCompat.getColor(context, R.color.inactive_bonus);
	}

	public String getPluralName()
	{
		return pluralName;
	}

	public String getAccruedBonusText()
	{
		return accruedBonusText;
	}

	protected LoyaltySettings(Parcel in)
	{
		loyaltyId = in.readLong();
		// Booleans travel as one byte each, 1 for true and 0 for false, matching writeToParcel.
		bonusCashbackAvailable = in.readByte() != 0;
		availablePageInfo = in.readByte() != 0;
		listIcon = in.readString();
		cashbackIcon = in.readString();
		cashbackImage = in.readString();
		singularName = in.readString();
		pluralName = in.readString();
		accruedBonusText = in.readString();
	}

	public static final Creator <LoyaltySettings> CREATOR = new Creator <LoyaltySettings>()
	{
		@Override
		public LoyaltySettings createFromParcel(Parcel in)
		{
			return new LoyaltySettings(in);
		}

		@Override
		public LoyaltySettings[] newArray(int size)
		{
			return new LoyaltySettings[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The field order here must match the Parcel constructor exactly, because a Parcel carries
		// no field names.
		dest.writeLong(loyaltyId);
		dest.writeByte((byte) (bonusCashbackAvailable ? 1 : 0));
		dest.writeByte((byte) (availablePageInfo ? 1 : 0));
		dest.writeString(listIcon);
		dest.writeString(cashbackIcon);
		dest.writeString(cashbackImage);
		dest.writeString(singularName);
		dest.writeString(pluralName);
		dest.writeString(accruedBonusText);
	}
}
