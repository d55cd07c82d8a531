package com.lormero.sdk;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

class WebViewInterface {
    private MobileSdkService service = null;
    private TrxData trxMain = null;
    private TrxData trxSecond = null;
    private TrxData trxThird = null;
    private DataSet pendingData = null;
    private boolean handShakeDone = false;
    private StringBuilder logBuffer = null;
    private boolean sessionOpened = false;
    private String cachedJson = null;

    public WebViewInterface(MobileSdkService service) {
        this.service = service;
    }

    boolean isHandShakeDone() {
        return handShakeDone;
    }

    /**
     * Sets what we are doing foreground
     *
     * @param activityName foreground activity name
     */
    void appendLog(String activityName) {
        synchronized (this) {
            if (logBuffer == null) {
                logBuffer = new StringBuilder("[");
            } else {
                logBuffer.setCharAt(logBuffer.length() - 1, ',');
            }

            logBuffer.append("{\"m_name\":\"");
            logBuffer.append(activityName != null ? activityName : "null");
            logBuffer.append("\",\"elapsed\":");
            logBuffer.append(System.currentTimeMillis() - MobileSdk.APP_START_TIME);
            logBuffer.append("}]");
        }
    }

    @JavascriptInterface
    public WebViewTrx getTrx() {
        WebViewTrx wtrx = new WebViewTrx();
        synchronized (this) {
            if (trxMain != null) {
                TrxData trxMainMasked = new TrxData(trxMain);
                if ((Config.getFormat(MobileSdk.PARAM_ANDROID_ID) & MobileSdk.FORMAT_CLEAR_TEXT) != 0) {
                    if (trxMainMasked.get(MobileSdk.PARAM_ANDROID_ID) != null) {
                        trxMainMasked.remove(MobileSdk.PARAM_ANDROID_ID);
                    }
                }
                if ((Config.getFormat(MobileSdk.PARAM_OLD_ANDROID_ID) & MobileSdk.FORMAT_CLEAR_TEXT) != 0) {
                    if (trxMainMasked.get(MobileSdk.PARAM_OLD_ANDROID_ID) != null) {
                        trxMainMasked.remove(MobileSdk.PARAM_OLD_ANDROID_ID);
                    }
                }
                if ((Config.getFormat(MobileSdk.PARAM_GOOGLE_SERVICE_FRAMEWORK_ID) & MobileSdk.FORMAT_CLEAR_TEXT) != 0) {
                    if (trxMainMasked.get(MobileSdk.PARAM_GOOGLE_SERVICE_FRAMEWORK_ID) != null) {
                        trxMainMasked.remove(MobileSdk.PARAM_GOOGLE_SERVICE_FRAMEWORK_ID);
                    }
                }
                String custEv = Config.getCustomEvents();
                if (custEv != null && !custEv.isEmpty()) {
                    trxMainMasked.put(MobileSdk.PARAM_CUSTOM_EVENTS, custEv);
                }
                String custAttr = Config.getCustomAttr();
                if (custAttr != null && !custAttr.isEmpty()) {
                    trxMainMasked.put(MobileSdk.PARAM_CUSTOM_ATTR, custAttr);
                }
                String sharedIds = Config.getSharedIds();
                if (sharedIds != null && !sharedIds.isEmpty()) {
                    trxMainMasked.put(MobileSdk.PARAM_SHARED_IDS, sharedIds);
                }

                TrxData trxSecondMasked = null;
                if (trxSecond != null) {
                    trxSecondMasked = new TrxData(trxSecond);
                    if (trxSecond.get(MobileSdk.PARAM_ANDROID_ID) != null) {
                        trxSecondMasked.remove(MobileSdk.PARAM_ANDROID_ID);
                    }
                    if (trxSecond.get(MobileSdk.PARAM_OLD_ANDROID_ID) != null) {
                        trxSecondMasked.remove(MobileSdk.PARAM_OLD_ANDROID_ID);
                    }
                    if (trxSecond.get(MobileSdk.PARAM_GOOGLE_SERVICE_FRAMEWORK_ID) != null) {
                        trxSecondMasked.remove(MobileSdk.PARAM_GOOGLE_SERVICE_FRAMEWORK_ID);
                    }
                }
                TrxData trxThirdMasked = null;
                if (trxThird != null) {
                    trxThirdMasked = new TrxData(trxThird);
                    if (trxThird.get(MobileSdk.PARAM_ANDROID_ID) != null) {
                        trxThirdMasked.remove(MobileSdk.PARAM_ANDROID_ID);
                    }
                    if (trxThird.get(MobileSdk.PARAM_OLD_ANDROID_ID) != null) {
                        trxThirdMasked.remove(MobileSdk.PARAM_OLD_ANDROID_ID);
                    }
                    if (trxThird.get(MobileSdk.PARAM_GOOGLE_SERVICE_FRAMEWORK_ID) != null) {
                        trxThirdMasked.remove(MobileSdk.PARAM_GOOGLE_SERVICE_FRAMEWORK_ID);
                    }
                }

                wtrx.setParams(trxMainMasked, trxSecondMasked, trxThirdMasked);
                trxMain.clear();
                if (trxSecond != null) {
                    trxSecond.clear();
                }
                if (trxThird != null) {
                    trxThird.clear();
                }
            }
            wtrx.setPackages(pendingData);
            pendingData = null;

            if (logBuffer != null) {
                wtrx.setForegroundProcessHistory(logBuffer.toString());
                logBuffer = null;
            }

            if (cachedJson == null) {
                // try to add origPackage only once
                JsonHolder jh = Config.getPackageInfo();
                if (jh != null) {
                    JSONObject json = jh.toJson();
                    if (json != null) {
                        cachedJson = json.toString();
                    }
                }
            }
            wtrx.setOrigPackage(cachedJson);

            String data = Config.getFirstData();
            if (data != null) {
                wtrx.setData(1, data);
            }
            data = Config.getSecondData();
            if (data != null) {
                wtrx.setData(2, data);
            }
        }
        return wtrx;
    }

    @JavascriptInterface
    public void handShake(String msg) {
        Log.i("WebViewInterface", "WebView handshake successful");
        synchronized (this) {
            handShakeDone = true;
        }
        service.onHandShake();
    }

    @JavascriptInterface
    public void log(String message) {
        Log.i("WebViewInterface", message);
    }

    @JavascriptInterface
    public void setSessionCookie(String cook) {
        synchronized (this) {
            if (!sessionOpened) {
                sessionOpened = true;
                Log.i("WebViewInterface", "Session opened: "
                        + (cook != null ? "cookie length " + cook.length() : "<null>"));
                SessionListener listener = Config.getSessionListener();
                if (listener != null) {
                    try {
                        listener.onSessionOpened(cook);
                    } catch (Exception e) {
                        Log.e("WebViewInterface", "Exception in SessionListener", e);
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public void setGSSC(String currentTimestamp) {

    }

    void mergeTrx(TrxData td, TrxData sd, TrxData hd) {
        synchronized (this) {
            if (trxMain != null) {
                trxMain.merge(td);
            } else {
                trxMain = td;
            }
            if (trxSecond != null) {
                trxSecond.merge(sd);
            } else {
                trxSecond = sd;
            }
            if (trxThird != null) {
                trxThird.merge(hd);
            } else {
                trxThird = hd;
            }
        }
    }


    @JavascriptInterface
    public String getValueByIndex(int req) {
        return CookieStore.getValue(req, service);
    }

    void mergePending(DataSet p) {
        synchronized (this) {
            if (pendingData != null) {
                pendingData.merge(p);
            } else {
                pendingData = p;
            }
        }
    }

    @JavascriptInterface
    public String getValueByKey(String req) {
        return CookieStore.getValue(req, service);
    }

}
