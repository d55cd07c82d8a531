/*
 * Sends a POST request to the file download endpoint and saves the response body to a file. The
 * request carries the selected bank id plus every query parameter decoded from a URI-style string.
 * The static helpers build that string for account documents and credit applications, and
 * newInstance turns it back into a request. On success, parseIs puts the saved file's absolute
 * path in the bundle under RESULT, while parse only runs error handling and returns null. The
 * request is Parcelable, and fileName is written after the parent's state and read back in the
 * same order.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.FileUtils;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class DownloadFile extends Request {

    public static final String RESULT = "file_downloaded_result";
    public static final String FREE_DOC = "FREE_DOC";
    public static final String ACCOUNT_PRODUCT = "ACCOUNT_PRODUCT";
    private static final String CREDIT_APPLICATION = "CREDIT_APPLICATION";

    private static final String URL = "file/download";

    public static DownloadFile newInstance(String baseFileName, String params) {
        // A null or empty string gives null instead of a request, so callers must check the result
        // before using it.
        return params == null || params.isEmpty() ? null
                : new DownloadFile(baseFileName, Uri.parse(params));
    }

    public static String getParametersForDownloadAccountFile(String replyType,
                                                             long replyId,
                                                             String file,
                                                             int index) {
        // A null reply type gives null; for example, ("X", 5, "a.pdf", 0) produces
        // "?docType=X&docId=5&fileName=a.pdf&index=0".
        return replyType == null ? null : new Uri.Builder()
                .appendQueryParameter("docType", replyType)
                .appendQueryParameter("docId", replyId + "")
                .appendQueryParameter("fileName", file)
                .appendQueryParameter("index", index + "")
                .build().toString();
    }

    public static String getParametersForCreditFile(String creditId) {
        return new Uri.Builder()
                .appendQueryParameter("docType", CREDIT_APPLICATION)
                .appendQueryParameter("docId", creditId)
                .build().toString();
    }

    private DownloadFile(String baseFileName, Uri params) {
        super(URL, NetworkConnection.Method.POST);
        setContentType(CONTENT_FILE);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        // Each key becomes a request parameter after bankId; for a repeated key, getQueryParameter
        // returns only its first value.
        for (String key : params.getQueryParameterNames()) {
            appendParameter(key, params.getQueryParameter(key));
        }
        // Base name under which parseIs stores the downloaded body.
        fileName = baseFileName;
    }

    public static final Parcelable.Creator<DownloadFile> CREATOR
            = new Parcelable.Creator<DownloadFile>() {
        @Override
        public DownloadFile createFromParcel(Parcel in) {
            return new DownloadFile(in);
        }

        @Override
        public DownloadFile[] newArray(int _size) {
            return new DownloadFile[_size];
        }
    };
    private String fileName;

    @Override
    public Bundle parse(String response) throws CustomRequestException {
        try {
            // JSON failures are only recorded, while a CustomRequestException from the handler
            // still reaches the caller.
            ErrorHandler.processErrors(response);
        } catch (JSONException e) {
            FakturaApp.crashlytics.recordException(e);
        }
        return null;
    }

    @Override
    public boolean parseIs(InputStream is, Bundle savedData) {
        File baseDir;
        // From Android Q on, the app-specific external directory is used; older versions write to
        // the shared Downloads folder.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            baseDir = FakturaApp.getContext().getExternalFilesDir(null);
        } else {
            baseDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
        }
        File file = new File(baseDir, fileName);
        try {
            FileUtils.recordStreamToFile(is, file);
            savedData.putString(RESULT, file.getAbsolutePath());
            return true;
        } catch (IOException e) {
            FakturaApp.crashlytics.recordException(e);
            e.printStackTrace();
        }
        // Returning false means writing failed, and no RESULT entry was added to savedData.
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(fileName);
    }

    private DownloadFile(Parcel in) {
        super(in);
        // Must be read in the same order that writeToParcel wrote it, after the parent's fields.
        fileName = in.readString();
    }

}
