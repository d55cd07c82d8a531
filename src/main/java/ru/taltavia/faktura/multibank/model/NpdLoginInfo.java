/*
 * Wraps login data read from a JSON object: a token, a URL and a partner id. Building from JSON
 * also copies each value into public static fields, so the most recently parsed values can be read
 * anywhere without holding an instance. Rebuilding from a Parcel leaves those static fields as
 * they are.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class NpdLoginInfo implements Parcelable
{
   private String authToken;
   private String npdUrl;
   private int partnerFakturaId;

   /**
    * Shared state that every JSON construction overwrites. Each field keeps the last parsed value,
    * or its default until the first parse.
    */
   public static String AUTH_TOKEN;
   public static String NPD_URL;
   public static int PARTHNER_FAKTURA_ID;

   public NpdLoginInfo(JSONObject data)
   {
      this.authToken = JsonParser.getNullableString(data, "authToken");
      AUTH_TOKEN = authToken;
      this.npdUrl = JsonParser.getNullableString(data, "npdUrl");
      NPD_URL = npdUrl;
      this.partnerFakturaId = JsonParser.getNullableInt(data, "partnerFakturaId");
      PARTHNER_FAKTURA_ID = partnerFakturaId;
   }

   public String getAuthToken()
   {
      return authToken;
   }

   public String getNpdUrl()
   {
      return npdUrl;
   }

   public int getPartnerFakturaId()
   {
      return partnerFakturaId;
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeString(this.authToken);
      dest.writeString(this.npdUrl);
      dest.writeInt(this.partnerFakturaId);
   }

   /**
    * Reads two strings and then the int, the same order writeToParcel uses.
    */
   private NpdLoginInfo(Parcel in)
   {
      this.authToken = in.readString();
      this.npdUrl = in.readString();
      this.partnerFakturaId = in.readInt();
   }

   public static final Creator<NpdLoginInfo> CREATOR = new Creator<NpdLoginInfo>()
   {
      @Override
      public NpdLoginInfo createFromParcel(Parcel source)
      {
         return new NpdLoginInfo(source);
      }

      @Override
      public NpdLoginInfo[] newArray(int size)
      {
         return new NpdLoginInfo[size];
      }
   };
}
