/*
 * Models a spending limit, made up of its amount, the cards it applies to and the total amounts,
 * parsed from JSON for a given account. Each card keeps a link back to its Limit. parse passes the
 * new object into Card.parse, and the Parcel constructor sets the link again on each card after
 * reading the cards.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class Limit implements Parcelable {
    private Double limit;
    private List<Card> cards;
    private List<TotalAmount> amounts;

    /**
     * Returns null for a null object. cards is always created and is empty when the key is
     * missing. amounts stays null unless the array has entries. Null results from either item
     * parser are dropped, so amounts can still end up as an empty list.
     */
    public static Limit parse(JSONObject json, Account account) {
        if (json == null) {
            return null;
        }
        Limit limit = new Limit();
        limit.limit = JsonParser.getNullableDouble(json, "limit");
        JSONArray array = json.optJSONArray("cards");
        int length = array == null ? 0 : array.length();
        limit.cards = new ArrayList<>(length);
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                // The Limit is passed in before all its fields are set; amounts is still unset at
                // this point.
                Card card = Card.parse(array.optJSONObject(i), account, limit);
                if (card != null) {
                    limit.cards.add(card);
                }
            }
        }
        array = json.optJSONArray("amounts");
        length = array == null ? 0 : array.length();
        if (length > 0) {
            limit.amounts = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                TotalAmount amount = TotalAmount.parse(array.optJSONObject(i));
                if (amount != null) {
                    limit.amounts.add(amount);
                }
            }
        }
        return limit;
    }

    private Limit() {
    }

    public Double getLimit() {
        return limit;
    }

    public List<Card> getCards() {
        return cards;
    }

    public List<TotalAmount> getAmounts() {
        return amounts;
    }

    protected Limit(Parcel in) {
        // readValue keeps a null limit as null instead of turning it into 0.
        limit = (Double) in.readValue(Double.class.getClassLoader());
        cards = in.createTypedArrayList(Card.CREATOR);
        amounts = in.createTypedArrayList(TotalAmount.CREATOR);

        // Card.CREATOR rebuilds the cards without this object, so each card is pointed back at the
        // new Limit here; null entries are skipped.
        for (Card card : cards) {
            if (card != null) {
                card.setLimit(this);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(limit);
        dest.writeTypedList(cards);
        dest.writeTypedList(amounts);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Limit> CREATOR = new Creator<Limit>() {
        @Override
        public Limit createFromParcel(Parcel in) {
            return new Limit(in);
        }

        @Override
        public Limit[] newArray(int size) {
            return new Limit[size];
        }
    };

}
