/*
 * Base exception whose message is an Android string-resource id resolved against a Context,
 * falling back to plain text.
 */
package ru.taltavia.faktura.network.exception;

import android.content.Context;

public class ResourcesException extends Exception {
    private int message;

    public ResourcesException(int message) {
        this.message = message;
    }

    public ResourcesException(int message, Throwable throwable) {
        super(throwable);
        this.message = message;
    }

    public ResourcesException(String message) {
        super(message);
    }

    public String getMessage(Context context) {
        // Zero means no resource id was set, as with the String constructor, so the stored text is
        // returned.
        if (message == 0) {
            return super.getMessage();
        }
        // A resource id cannot be resolved without a Context, so null is returned.
        if (context == null) {
            return null;
        }
        return context.getString(message);
    }

}
