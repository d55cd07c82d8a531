/*
 * Holds one device entry of the push-notification settings, built from a JSON object by parse or
 * rebuilt from a Parcel, with its fields exposed through getters. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, so the two must always change together.
 * isCurrent links an entry to the running app by comparing its instance id with the one Session
 * holds. setActive changes only this object's flag.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.datamanager.Session;

public class NotificationDevice implements Parcelable
{

   private String mdseRef;
   private String instanceId;
   private String deviceName;
   private boolean active;
   private String name;
   private String pushEnabledDate;

   /**
    * Returns null, not an empty object, when data is null, so callers must check the result. The
    * date comes from the key "pushEnabledDateS", not "pushEnabledDate".
    */
   protected static NotificationDevice parse(JSONObject data) throws JSONException
   {
      if (data == null) return null;
      NotificationDevice obj = new NotificationDevice();
      obj.mdseRef = JsonParser.getNullableString(data, "mdseRef");
      obj.instanceId = JsonParser.getNullableString(data, "instanceId");
      obj.deviceName = JsonParser.getNullableString(data, "deviceName");
      obj.active = JsonParser.getBoolean(data, "active");
      obj.name = JsonParser.getNullableString(data, "name");
      obj.pushEnabledDate = JsonParser.getNullableString(data, "pushEnabledDateS");
      return obj;
   }

   /**
    * Private, so instances come only from parse or from CREATOR.
    */
   private NotificationDevice()
   {

   }

   private NotificationDevice(Parcel in)
   {
      this.mdseRef = in.readString();
      this.instanceId = in.readString();
      this.deviceName = in.readString();
      // The flag is sent as a byte: 1 reads back as true, and any other value reads back as false.
      this.active = in.readByte() == 1;
      this.name = in.readString();
      this.pushEnabledDate = in.readString();
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeString(this.mdseRef);
      dest.writeString(this.instanceId);
      dest.writeString(this.deviceName);
      dest.writeByte((byte) (this.active ? 1 : 0));
      dest.writeString(this.name);
      dest.writeString(this.pushEnabledDate);
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   public static final Parcelable.Creator<NotificationDevice> CREATOR = new Parcelable.Creator<NotificationDevice>()
   {
      @Override
      public NotificationDevice createFromParcel(Parcel source)
      {
         return new NotificationDevice(source);
      }

      @Override
      public NotificationDevice[] newArray(int size)
      {
         return new NotificationDevice[size];
      }
   };

   public String getInstanceId()
   {
      return instanceId;
   }

   public String getMdseRef()
   {
      return mdseRef;
   }

   public String getDeviceName()
   {
      return deviceName;
   }

   /**
    * Включен ли пуш-канал для данного устройства
    */
   public boolean isActive()
   {
      return active;
   }

   /**
    * Текущее ли это устройство
    */
   public boolean isCurrent()
   {
      // A null instanceId gives false without asking Session. Otherwise the ids must match exactly
      // as strings.
      return instanceId != null && instanceId.equals(Session.getInstanceId());
   }

   /**
    * Включить/выключить пуш канал для данного устройства
    */
   public void setActive(boolean active)
   {
      this.active = active;
   }

   public String getName()
   {
      return name;
   }

   public String getPushEnabledDate()
   {
      return pushEnabledDate;
   }
}
