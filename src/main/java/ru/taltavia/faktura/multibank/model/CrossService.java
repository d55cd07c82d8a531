/*
 * Describes an offered extra service with its texts, links, amounts and a linked card. parse
 * builds it from a JSON object, and it moves between Android components as a Parcelable. The
 * nested CrossServiceCard is parsed from the "cardInfo" sub-object and is parceled inside the
 * service through writeValue. The selected flag is not read from JSON: callers set it with
 * setSelected, and it is carried through the parcel. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class CrossService implements Parcelable {

    /**
     * A card linked to a service. Its type goes through CardType.getCardType both from JSON and
     * from the parcel, and the parcel stores the enum name.
     */
    public static class CrossServiceCard implements Parcelable {
        private String cardId;
        private String num;
        private CardType cardType;

        public String getCardId() {
            return cardId;
        }

        public String getNum() {
            return num;
        }

        public CardType getCardType() {
            return cardType;
        }

        /**
         * Accepts a null object, in which case the id and number are set to empty strings.
         * optString also returns an empty string for a missing key, so after JSON parsing these
         * fields are not null.
         */
        public CrossServiceCard(JSONObject jsonObject){
            cardId = jsonObject == null ? "" : jsonObject.optString("cardId");
            num = jsonObject == null ? "" : jsonObject.optString("num");
            cardType = CardType.getCardType(jsonObject == null ? "" : jsonObject.optString("typeId"));
        }

        protected CrossServiceCard(Parcel in) {
            cardId = in.readString();
            num = in.readString();
            cardType = CardType.getCardType(in.readString());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(cardId);
            dest.writeString(num);
            // A null card type is written as a null string.
            dest.writeString(cardType == null ? null : cardType.name());
        }

        public static final Creator<CrossServiceCard> CREATOR = new Creator<CrossServiceCard>() {
            @Override
            public CrossServiceCard createFromParcel(Parcel in) {
                return new CrossServiceCard(in);
            }

            @Override
            public CrossServiceCard[] newArray(int size) {
                return new CrossServiceCard[size];
            }
        };
    }

    private Long serviceId;
    private String srvCode;
    private int priority;
    private String name;
    private String description;
    private String icon;
    private String detailsLink;
    private String detailsText;
    private String offerLink;
    private String offerFile;
    private String wayPay;
    private String licence;
    private Double switchMinSum;
    private Double serviceAmount;
    private Integer periodToMonth;
    private boolean isSelected;//Не парсится из json
    private CrossServiceCard cardInfo;

    private CrossService (){}

    /**
     * Always returns an instance. A null object gives one with serviceId, the strings and the
     * amounts null, priority 0 and no card.
     */
    public static CrossService parse(JSONObject jsonObject) {
        CrossService result = new CrossService();
        if (jsonObject == null) {
            return result;
        }
        result.serviceId = JsonParser.getNullableLong(jsonObject, "serviceId");
        result.srvCode = JsonParser.getNullableString(jsonObject, "srvCode");
        // priority is a primitive int, while the other numeric fields are boxed types that can
        // hold null.
        result.priority = JsonParser.getNotNullableInt(jsonObject, "priority");
        result.name = JsonParser.getNullableString(jsonObject, "name");
        result.description = JsonParser.getNullableString(jsonObject, "description");
        result.icon = JsonParser.getNullableString(jsonObject, "icon");
        result.detailsLink = JsonParser.getNullableString(jsonObject, "detailsLink");
        result.detailsText = JsonParser.getNullableString(jsonObject, "detailsText");
        result.offerLink = JsonParser.getNullableString(jsonObject, "offerLink");
        result.offerFile = JsonParser.getNullableString(jsonObject, "offerFile");
        result.wayPay = JsonParser.getNullableString(jsonObject, "wayPay");
        result.licence = JsonParser.getNullableString(jsonObject, "licence");
        result.switchMinSum = JsonParser.getNullableDouble(jsonObject, "switchMinSum");
        result.serviceAmount = JsonParser.getNullableDouble(jsonObject, "serviceAmount");
        result.periodToMonth = JsonParser.getNullableInteger(jsonObject, "periodToMonth");
        // A card object is created even when "cardInfo" is absent. In that case optJSONObject
        // returns null and the card constructor fills in empty strings.
        result.cardInfo = new CrossServiceCard(jsonObject.optJSONObject("cardInfo"));
        return result;
    }

    private CrossService(Parcel in) {
        // readValue with the Long class loader restores a null id as null, matching writeValue on
        // the write side.
        serviceId = (Long) in.readValue(Long.class.getClassLoader());
        srvCode = in.readString();
        priority = in.readInt();
        name = in.readString();
        description = in.readString();
        icon = in.readString();
        detailsLink = in.readString();
        detailsText = in.readString();
        offerLink = in.readString();
        offerFile = in.readString();
        wayPay = in.readString();
        licence = in.readString();
        // These amounts and the period are written as 0 when null, so after unparceling they are
        // 0.0 or 0 instead of null.
        switchMinSum = in.readDouble();
        serviceAmount = in.readDouble();
        periodToMonth = in.readInt();
        // The card is read back through readValue, which rebuilds it through
        // CrossServiceCard.CREATOR.
        cardInfo = (CrossServiceCard) in.readValue(CrossServiceCard.class.getClassLoader());
        // The selected flag is the last byte, with 1 meaning true.
        isSelected = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(serviceId);
        dest.writeString(srvCode);
        dest.writeInt(priority);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(icon);
        dest.writeString(detailsLink);
        dest.writeString(detailsText);
        dest.writeString(offerLink);
        dest.writeString(offerFile);
        dest.writeString(wayPay);
        dest.writeString(licence);
        // writeDouble and writeInt take primitives, so nulls are replaced by 0 here; for example,
        // a missing serviceAmount is written as 0.0.
        dest.writeDouble(switchMinSum == null ? 0 : switchMinSum);
        dest.writeDouble(serviceAmount == null ? 0 : serviceAmount);
        dest.writeInt(periodToMonth == null ? 0 : periodToMonth);
        dest.writeValue(cardInfo);
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Long getServiceId() {
        return serviceId;
    }

    public String getSrvCode() {
        return srvCode;
    }

    public int getPriority() {
        return priority;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getDetailsLink() {
        return detailsLink;
    }

    public String getDetailsText() {
        return detailsText;
    }

    public String getOfferLink() {
        return offerLink;
    }

    public String getOfferFile() {
        return offerFile;
    }

    public String getWayPay() {
        return wayPay;
    }

    public Double getSwitchMinSum() {
        return switchMinSum;
    }

    public Double getServiceAmount() {
        return serviceAmount;
    }

    public Integer getPeriodToMonth() {
        return periodToMonth;
    }

    public String getLicence() {
        return licence;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * A caller-side flag only: parse never sets it, so a parsed service starts unselected.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public CrossServiceCard getCardInfo() {
        return cardInfo;
    }

    public static final Creator<CrossService> CREATOR = new Creator<CrossService>() {
        @Override
        public CrossService createFromParcel(Parcel in) {
            return new CrossService(in);
        }

        @Override
        public CrossService[] newArray(int size) {
            return new CrossService[size];
        }
    };

}
