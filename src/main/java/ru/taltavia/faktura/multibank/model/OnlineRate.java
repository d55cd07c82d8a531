/*
 * Carries one currency-exchange quote: sum limits, a calculated sum with its currency, the two
 * rate values with their currencies, a comment and an expiry time. parse fills it from JSON. The
 * Parcel constructor restores what writeToParcel stored, one field at a time in the same order.
 * Instances come only from these two routes, because the no-argument constructor is private.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class OnlineRate implements Parcelable
{
   private Double calculatedSum;
   private Double sumFrom;
   private Double sumTo;
   private Currency calculatedCurrency;
   private double fromValue;
   private double toValue;
   private Currency fromCurrency;
   private Currency toCurrency;
   private String rateComment;
   private int exchangeRateExpireTime;

   /**
    * Null data gives an empty object rather than null: the object fields stay null, fromValue and
    * toValue stay 0.0, and the expiry stays 0. Only calculatedSum uses the nullable getter; the
    * other numbers use the not-nullable ones. Each nested currency comes from optJSONObject, which
    * yields null when the key is missing or is not an object, and that null is passed on to
    * Currency.parse.
    */
   public static OnlineRate parse(JSONObject data)
   {
      OnlineRate object = new OnlineRate();
      if (data == null) return object;
      object.calculatedSum = JsonParser.getNullableDouble(data, "calculatedSum");
      object.sumFrom = JsonParser.getNotNullableDouble(data, "sumFrom");
      object.sumTo = JsonParser.getNotNullableDouble(data, "sumTo");
      object.calculatedCurrency = Currency.parse(data.optJSONObject("calculatedCurrency"));
      object.fromValue = JsonParser.getNotNullableDouble(data, "fromValue");
      object.toValue = JsonParser.getNotNullableDouble(data, "toValue");
      object.fromCurrency = Currency.parse(data.optJSONObject("fromCurrency"));
      object.toCurrency = Currency.parse(data.optJSONObject("toCurrency"));
      object.rateComment = JsonParser.getNullableString(data, "rateComment");
      object.exchangeRateExpireTime = JsonParser.getNotNullableInt(data, "exchangeRateExpireTime");

      return object;
   }

   private OnlineRate()
   {
   }

   public Double getCalculatedSum()
   {
      return calculatedSum;
   }

   public Double getSumFrom()
   {
      return sumFrom;
   }

   public Double getSumTo()
   {
      return sumTo;
   }

   public Currency getCalculatedCurrency()
   {
      return calculatedCurrency;
   }

   public double getFromValue()
   {
      return fromValue;
   }

   public double getToValue()
   {
      return toValue;
   }

   public Currency getFromCurrency()
   {
      return fromCurrency;
   }

   public Currency getToCurrency()
   {
      return toCurrency;
   }

   public String getRateComment()
   {
      return rateComment;
   }

   public int getExchangeRateExpireTime()
   {
      return exchangeRateExpireTime;
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      // The boxed Double fields go through writeValue, which writes a type tag and can therefore
      // carry null. The constructor reads them back with readValue and a cast.
      dest.writeValue(this.calculatedSum);
      dest.writeValue(this.sumFrom);
      dest.writeValue(this.sumTo);
      // writeParcelable accepts null, and readParcelable then returns null, so a missing currency
      // stays missing after the round trip.
      dest.writeParcelable(this.calculatedCurrency, flags);
      dest.writeDouble(this.fromValue);
      dest.writeDouble(this.toValue);
      dest.writeParcelable(this.fromCurrency, flags);
      dest.writeParcelable(this.toCurrency, flags);
      dest.writeString(this.rateComment);
      dest.writeInt(this.exchangeRateExpireTime);
   }

   private OnlineRate(Parcel in)
   {
      this.calculatedSum = (Double) in.readValue(Double.class.getClassLoader());
      this.sumFrom = (Double) in.readValue(Double.class.getClassLoader());
      this.sumTo = (Double) in.readValue(Double.class.getClassLoader());
      this.calculatedCurrency = in.readParcelable(Currency.class.getClassLoader());
      this.fromValue = in.readDouble();
      this.toValue = in.readDouble();
      this.fromCurrency = in.readParcelable(Currency.class.getClassLoader());
      this.toCurrency = in.readParcelable(Currency.class.getClassLoader());
      this.rateComment = in.readString();
      this.exchangeRateExpireTime = in.readInt();
   }

   public static final Parcelable.Creator<OnlineRate> CREATOR = new Parcelable.Creator<OnlineRate>()
   {
      @Override
      public OnlineRate createFromParcel(Parcel source)
      {
         return new OnlineRate(source);
      }

      @Override
      public OnlineRate[] newArray(int size)
      {
         return new OnlineRate[size];
      }
   };
}
