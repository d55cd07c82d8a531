/*
 * Describes one band of conversion rates sharing a scale: optional lower and upper bounds, whether
 * each bound is inclusive, and whether the rate is inverted. ConversionRates builds instances from
 * JSON through parse, and they travel between components as Parcels.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

/**
 * Span of the conversion rate, in which all rates have one scale.
 */

public class ConversionRateSpan implements Parcelable {
    private double scale;
    private Double from;
    private Double to;
    private boolean loIncl;
    private boolean hiIncl;
    private boolean inverted;

    /**
     * A null JSON object gives a span with scale 0, null bounds and every flag false, never null.
     * JSON keys differ from field names: loValue becomes from, hiValue becomes to, invert becomes
     * inverted.
     */
    protected static ConversionRateSpan parse(JSONObject json) {
        ConversionRateSpan span = new ConversionRateSpan();
        if (json == null) return span;
        span.from = JsonParser.getNullableDouble(json, "loValue");
        span.to = JsonParser.getNullableDouble(json, "hiValue");
        span.scale = JsonParser.getNotNullableDouble(json, "scale");
        span.loIncl = JsonParser.getBoolean(json, "loInclude");
        span.hiIncl = JsonParser.getBoolean(json, "hiInclude");
        span.inverted = JsonParser.getBoolean(json, "invert");
        return span;
    }

    private ConversionRateSpan() {
    }

    public double getScale() {
        return scale;
    }

    public Double getFrom() {
        return from;
    }

    public Double getTo() {
        return to;
    }

    public boolean isLoIncl() {
        return loIncl;
    }

    public boolean isHiIncl() {
        return hiIncl;
    }

    public boolean isInverted() {
        return inverted;
    }

    /**
     * Order must mirror writeToParcel: scale, three flag bytes, then both bounds through
     * readValue, which restores null bounds as null.
     */
    private ConversionRateSpan(Parcel in) {
        scale = in.readDouble();
        loIncl = in.readByte() == 1;
        hiIncl = in.readByte() == 1;
        inverted = in.readByte() == 1;
        from = (Double) in.readValue(null);
        to = (Double) in.readValue(null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(scale);
        dest.writeByte((byte) (loIncl ? 1 : 0));
        dest.writeByte((byte) (hiIncl ? 1 : 0));
        dest.writeByte((byte) (inverted ? 1 : 0));
        dest.writeValue(from);
        dest.writeValue(to);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ConversionRateSpan> CREATOR = new Creator<ConversionRateSpan>() {
        @Override
        public ConversionRateSpan createFromParcel(Parcel in) {
            return new ConversionRateSpan(in);
        }

        @Override
        public ConversionRateSpan[] newArray(int size) {
            return new ConversionRateSpan[size];
        }
    };
}
