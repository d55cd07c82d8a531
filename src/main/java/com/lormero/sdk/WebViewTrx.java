package com.lormero.sdk;

import android.webkit.JavascriptInterface;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class WebViewTrx {
    private TrxData params = null;
    private TrxData hashedParams = null;
    private TrxData encryptedParams = null;
    private DataSet packages = null;
    private Iterator<Certificate> certIterator = null;
    private Certificate currentCert = null;
    private String foregroundProcessHistory = null;
    private String pinSMS = null;
    private String origPackage = null;
    private String firstData = null;
    private String secondData = null;

    public void setParams(TrxData text, TrxData hashed, TrxData encrypted) {
        params = text;
        hashedParams = hashed;
        encryptedParams = encrypted;
    }

    @JavascriptInterface
    public void log(String str) {
        Logger.debug("WebViewTrx", str);
    }

    @JavascriptInterface
    public String getPinSMS() {
        return pinSMS;
    }

    @JavascriptInterface
    public String getData(int dataIdx) {
        switch (dataIdx) {
            case 1:
                return firstData;
            case 2:
                return secondData;
            case 4:
                // Only a set flag is reported; otherwise nothing is returned
                return SdkState.isDataFlagSet() ? "true" : null;
        }
        return null;
    }

    @JavascriptInterface
    public String getEncryptedValue(String key) {
        return (encryptedParams != null ? encryptedParams.getValue(key) : "");
    }

    @JavascriptInterface
    public String getHashedValue(String key) {
        return (hashedParams != null ? hashedParams.getValue(key) : "");
    }

    @JavascriptInterface
    public String getTextValue(String key) {
        return (params != null ? params.getValue(key) : "");
    }

    @JavascriptInterface
    public String getQueryParams() {
        return (params != null ? params.getValue("SDKVersion") : "");
    }

    @JavascriptInterface
    public String getDefaultSMSPackage() {
        return (params != null ? params.getValue("DefaultSMSApp") : "");
    }

    @JavascriptInterface
    public String getEncryptedLogin() {
        return SdkState.getEncryptedLogin();
    }

    @JavascriptInterface
    public String getHashedLogin() {
        return SdkState.getHashedLogin();
    }

    @JavascriptInterface
    public String getSessionId() {
        return SdkState.getSessionId();
    }

    @JavascriptInterface
    public String getOrigPackageName() {
        return SdkState.getOrigPackageName();
    }

    public TrxData getParams() {
        if (params != null) {
            final Set<String> keys = params.keys();
            if (keys != null && keys.contains("ACCEL_NUM")) {
                params.update("ACCEL_MEASURE");
            }
        }
        return params;
    }

    public void setPackages(DataSet packages) {
        this.packages = packages;
    }

    public void setForegroundProcessHistory(String foregroundProcessHistory) {
        this.foregroundProcessHistory = foregroundProcessHistory;
    }

    @JavascriptInterface
    public String getAllParams() {
        return (params != null ? new JSONObject(params.asMap()).toString() : "");
    }

    private String formatKeys(TrxData data) {
        Set keys;
        if (data == null || (keys = data.keys()) == null || keys.isEmpty()) {
            return "[]";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (final Iterator iterator = keys.iterator(); iterator.hasNext(); sb.append(',')) {
            final String key = (String) iterator.next();
            sb.append('\"').append(key).append('\"');
        }
        sb.setCharAt(sb.length() - 1, ']');
        return sb.toString();
    }

    @JavascriptInterface
    public String getTextParams() {
        if (params != null) {
            final Set<String> keys = params.keys();
            if (keys != null && keys.contains("ACCEL_NUM")) {
                params.update("ACCEL_MEASURE");
            }
        }
        final String paramKeyList = formatKeys(params);
        if (paramKeyList != null && !paramKeyList.equals("[]")) {
            Logger.debug("WebViewTrx", "Text params changed: " + paramKeyList);
        }
        return paramKeyList;
    }


    @JavascriptInterface
    public String getHashedParams() {
        final String hashedParamKeyList = formatKeys(hashedParams);
        if (hashedParamKeyList != null && !hashedParamKeyList.equals("[]")) {
            Logger.debug("WebViewTrx", "Hashed params changed: " + hashedParamKeyList);
        }
        return hashedParamKeyList;
    }

    @JavascriptInterface
    public String getEncryptedParams() {
        final String encryptedParamKeyList = formatKeys(encryptedParams);
        if (encryptedParamKeyList != null && !encryptedParamKeyList.equals("[]")) {
            Logger.debug("WebViewTrx", "Encrypted params changed: " + encryptedParamKeyList);
        }
        return encryptedParamKeyList;
    }

    TrxData getHashedStore() {
        return hashedParams;
    }

    TrxData getEncryptedStore() {
        return encryptedParams;
    }

    void setData(int dataIdx, String data) {
        switch (dataIdx) {
            case 1:
                firstData = data;
                break;
            case 2:
                secondData = data;
                break;
        }
    }

    void setOrigPackage(String origPackage) {
        this.origPackage = origPackage;
    }

    @JavascriptInterface
    public String getOrigPackage() {
        return origPackage;
    }

    @JavascriptInterface
    public PackageInfo getPackage(String packageName) {
        return (packages != null ? packages.getPackage(packageName) : null);
    }

    @JavascriptInterface
    public boolean hasNextCert() {
        if (packages == null) {
            return false;
        } else {
            if (certIterator == null) {
                certIterator = packages.certificates();
            }
            currentCert = (certIterator != null && certIterator.hasNext()) ? certIterator.next() : null;
            return (currentCert != null);
        }
    }

    @JavascriptInterface
    public Certificate nextCert() {
        return currentCert;
    }

    @JavascriptInterface
    public String getForegroundProcessHistory() {
        return foregroundProcessHistory;
    }

    @JavascriptInterface
    public String getRemovedPackages() {
        final Map<String, Long> removed = packages == null ? null : packages.getRemovedPackages();
        if (removed == null || removed.isEmpty()) {
            return null;
        } else {
            try {
                final JSONArray nameArray = new JSONArray();
                for (final Map.Entry<String, Long> entry : removed.entrySet()) {
                    nameArray.put(new JSONObject().put("name", entry.getKey()).put("removed", entry.getValue()));
                }
                return nameArray.toString();
            } catch (Exception e) {
                Logger.error("WebViewTrx", "failed to stringify removed packages", e);
                return null;
            }
        }
    }
}
