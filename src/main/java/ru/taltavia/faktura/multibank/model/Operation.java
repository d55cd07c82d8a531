/*
 * Builds a card operation from a JSON object or an Android Parcel, adding a card number, an hce
 * flag, an icon, bonus data and a PFM operation id to what PfmMotion reads. Bonus and cashback
 * queries are passed on to a BonusInfo built from the "bonus" sub-object. The Parcel constructor
 * must read its fields in the same order that writeToParcel writes them, after the superclass
 * part. Several AdapterOperation methods return fixed false or null values for this type.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.NumberUtils;

public class Operation extends PfmMotion implements AdapterOperation
{
   private String cardNum;
   private boolean hce;
   private String pfmIcon;
   private BonusInfo bonusInfo;
   private Long pfmOperationId;

   /**
    * Returns null for null input instead of building an object, so callers must check the result.
    */
   public static Operation parse(JSONObject data)
   {
      if (data == null) return null;
      return new Operation(data);
   }

   private Operation(JSONObject data)
   {
      super(data);
      // Assigns date from the "dateS" key after super(data) has run, so this value is the one
      // kept; it is null when the key is absent.
      date = JsonParser.getNullableString(data, "dateS");
      cardNum = JsonParser.getNullableString(data, "cardNum");
      hce = JsonParser.getBoolean(data, "hce");
      pfmIcon = JsonParser.getNullableString(data, "pfmIcon");
      // optJSONObject yields null when "bonus" is missing or is not an object, and that null is
      // passed to the BonusInfo constructor.
      bonusInfo = new BonusInfo(data.optJSONObject("bonus"));
      pfmOperationId = JsonParser.getNullableLong(data, "pfmOperationId");
   }

   public String getCardNum()
   {
      return cardNum;
   }

   @Override
   public long getPfmOperationId()
   {
      // Unboxes the nullable id and maps a missing id to 0; for example, JSON without
      // "pfmOperationId" gives 0.
      return pfmOperationId == null ? 0 : pfmOperationId;
   }

   @Override
   public LoyaltySettings getLoyaltySettings(long accountId)
   {
      return bonusInfo.getLoyaltySettings(accountId);
   }

   @Override
   public Double getBonusAmount()
   {
      return bonusInfo.getBonusAmount();
   }

   @Override
   public boolean isBonusAvailable()
   {
      return bonusInfo.isBonusAvailable();
   }

   @Override
   public boolean isBonusCashbackAvailable()
   {
      return bonusInfo.isBonusCashbackAvailable();
   }

   @Override
   public Double getCashbackAmount()
   {
      return bonusInfo.getCashbackAmount();
   }

   @Override
   public Double getBonusCashbackAmount()
   {
      return bonusInfo.getBonusCashbackAmount();
   }

   /**
    * Reads in the order writeToParcel writes: the superclass fields, then cardNum, hce as a single
    * byte, pfmIcon, bonusInfo, and last pfmOperationId through readValue.
    */
   protected Operation(Parcel in)
   {
      super(in);
      this.cardNum = in.readString();
      this.hce = in.readByte() == 1;
      this.pfmIcon = in.readString();
      this.bonusInfo = in.readParcelable(BonusInfo.class.getClassLoader());
      this.pfmOperationId = (Long) in.readValue(Long.class.getClassLoader());
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      super.writeToParcel(dest, flags);
      dest.writeString(this.cardNum);
      dest.writeByte((byte) (this.hce ? 1 : 0));
      dest.writeString(this.pfmIcon);
      dest.writeParcelable(this.bonusInfo, flags);
      // writeValue records the value's type, so a null Long comes back as null after readValue.
      dest.writeValue(this.pfmOperationId);
   }

   @Override
   public String getTopString()
   {
      // A null detail becomes an empty string; otherwise surrounding whitespace is trimmed.
      return detail == null ? "" : detail.trim();
   }

   @Override
   public String getBottomString()
   {
      return shortDetail == null ? "" : shortDetail.trim();
   }

   /**
    * This and the fixed overrides below report no SBP data, no second amount, and no favorite,
    * repeat or printed-form action for this type.
    */
   @Override
   public boolean canAddToFavorite()
   {
      return false;
   }

   @Override
   public String getSbpId()
   {
      return null;
   }

   @Override
   public String getPfmIcon()
   {
      return pfmIcon;
   }

   @Override
   public Double getSubAmount()
   {
      return null;
   }

   @Override
   public Currency getSubCurrency()
   {
      return null;
   }

   @Override
   public boolean showSecondSum()
   {
      return false;
   }

   @Override
   public String getSbpOperDateTime()
   {
      return null;
   }

   @Override
   public boolean canRepeat()
   {
      return false;
   }

   @Override
   public boolean canSendPrintedForm()
   {
      return false;
   }

   @Override
   public boolean hce()
   {
      return hce;
   }

   public static final Parcelable.Creator<Operation> CREATOR = new Parcelable.Creator<Operation>()
   {
      @Override
      public Operation createFromParcel(Parcel source)
      {
         return new Operation(source);
      }

      @Override
      public Operation[] newArray(int size)
      {
         return new Operation[size];
      }
   };

   @Override
   public String toString()
   {
      // currency is dereferenced without a check, so it must be non-null here, while a null date
      // or detail prints as "null".
      return date + ": " + NumberUtils.formatSum(amount) + " " + currency.getDisplayName() + ", " + detail;
   }
}
