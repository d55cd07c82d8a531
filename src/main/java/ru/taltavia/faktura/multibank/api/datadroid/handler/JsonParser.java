/*
 * Static helpers that read one key from an org.json JSONObject and replace a missing or JSON-null
 * value with a fixed default. The Nullable variants mostly return null or a given default, and the
 * NotNullable variants return 0, false or the default. Values that are present but can't be
 * converted fall back to the defaults of org.json's opt* methods.
 */
package ru.taltavia.faktura.multibank.api.datadroid.handler;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;

import org.json.JSONObject;

/*
* support method for work with json object
*/
public class JsonParser {
    /**
     * Unlike the two-argument form, this one does not check for a null object.
     */
    public static String getNullableString(JSONObject object, String key, String defaultValue) {
        return object.isNull(key) ? defaultValue : object.optString(key);
    }

    public static String getNullableString(JSONObject object, String key) {
        // Gives "" rather than null for a null object or a missing key, and non-string values come
        // back as their text form.
        return (object == null || object.isNull(key)) ? "" : object.optString(key);
    }

    public static Double getNullableDouble(JSONObject object, String key) {
        // A present value that isn't numeric gives NaN from optDouble, not null.
        return object.isNull(key) ? null : object.optDouble(key);
    }

    public static double getNotNullableDouble(JSONObject object, String key) {
        return object.isNull(key) ? 0 : object.optDouble(key);
    }

    public static BigDecimal getNullableBigDecimal(JSONObject object, String key) {
        String value = object.isNull(key) ? null : object.optString(key);
        // Both a missing key and an empty string give null; any other non-numeric text makes the
        // BigDecimal constructor throw NumberFormatException.
        return TextUtils.isEmpty(value) ? null : new BigDecimal(value);
    }

    @Nullable
    public static Integer getNullableInteger(@NonNull JSONObject object, @NonNull String key) {
        return object.isNull(key) ? null : object.optInt(key);
    }

    public static int getNotNullableInt(@NonNull JSONObject object, @NonNull String key) {
        return getNotNullableInt(object, key, 0);
    }

    /**
     * Despite its name, it returns 0, never null, for a null object or a missing key.
     */
    public static int getNullableInt(JSONObject object, String key) {
        if (object == null || object.isNull(key))
            return 0;
        return object.optInt(key);
    }

    public static int getNotNullableInt(@NonNull JSONObject object, @NonNull String key, int defaultValue) {
        return object.isNull(key) ? defaultValue : object.optInt(key);
    }

    public static Long getNullableLong(@NonNull JSONObject object, @NonNull String key) {
        return object.isNull(key) ? null : object.optLong(key);
    }

    public static long getNotNullableLong(@NonNull JSONObject object, @NonNull String key) {
        return object.isNull(key) ? 0 : object.optLong(key);
    }

    public static Boolean getNullableBoolean(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optBoolean(key);
    }

    public static boolean getBoolean(JSONObject object, String key, boolean defaultValue) {
        return object.isNull(key) ? defaultValue : object.optBoolean(key);
    }

    public static boolean getBoolean(JSONObject object, String key) {
        // A missing or null key gives false.
        return !object.isNull(key) && object.optBoolean(key);
    }

}
