package com.lormero.sdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

public class MobileSdk {

    /**
     * Log level disabled. NO log output at all.
     */
    public final static int LEVEL_NO = Log.LogLevel.NO.ordinal();

    /**
     * Log level set to "Error"
     */
    public final static int LEVEL_ERR = Log.LogLevel.ERROR.ordinal();

    /**
     * Log level set to "Warning"
     */
    public final static int LEVEL_WARN = Log.LogLevel.WARN.ordinal();

    /**
     * Log level set to "Informational"
     */
    public final static int LEVEL_INFO = Log.LogLevel.INFO.ordinal();

    /**
     * Log level set to "Verbose". Much debugging information.
     */
    public final static int LEVEL_VERBOSE = Log.LogLevel.VERBOSE.ordinal();

    // record application start time
    public final static long APP_START_TIME = System.currentTimeMillis();

    private static final String TAG = "MobileSdk";
    private static MobileSdk sdk = null;
    private static GIBLogsHandler gibLogsHandler = null;
    private boolean run = false;
    private MobileSdkService sdkService = null;
    private Context context;
    private Application app = null;
    private ActivityLifecycleHandler activityHandler = null;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            if (binder instanceof MobileSdkService.ServiceBinder) {
                MobileSdkService.ServiceBinder serviceBinder = (MobileSdkService.ServiceBinder) binder;

                startService(serviceBinder.getService());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            stopService();
        }
    };

    private MobileSdk(Context context) {
        this.context = context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.i(TAG, "Setting activity monitoring for application");
            app = (Application) context.getApplicationContext();
            activityHandler = new ActivityLifecycleHandler();
            Config.setActivityHandler(activityHandler);
            app.registerActivityLifecycleCallbacks(activityHandler);
        }
    }

    /**
     * SDK initialization.
     */
    public static MobileSdk init(Context context) {
        SdkInitializer.init(context);

        if (sdk == null) {
            sdk = new MobileSdk(context);
        }

        Config.setFormat(MobileSdk.PARAM_IMSI1, FORMAT_HASHED);  // hashed
        Config.setFormat(MobileSdk.PARAM_IMSI2, FORMAT_HASHED);  // hashed
        Config.setFormat(MobileSdk.PARAM_SUBSCRIBER_ID, FORMAT_HASHED);  // hashed
        Config.setFormat(MobileSdk.PARAM_IMEI, FORMAT_HASHED);  // hashed
        Config.setFormat(MobileSdk.PARAM_SIM1_SERIAL_NUMBER, FORMAT_HASHED);  // hashed
        Config.setFormat(MobileSdk.PARAM_MOBILE_EQUIP_ID, FORMAT_HASHED);  // hashed
        Config.setFormat(MobileSdk.PARAM_PHONE_SERIAL, FORMAT_HASHED);  // hashed
        Config.setFormat(MobileSdk.PARAM_WIFI_MAC_ADDRESS, FORMAT_HASHED);  // hashed
        Config.setFormat(MobileSdk.PARAM_WIFI_SSID, FORMAT_HASHED);  // hashed
        Config.setFormat(MobileSdk.PARAM_SERIAL, FORMAT_HASHED);  // hashed
        Config.setFormat(MobileSdk.PARAM_ANDROID_ID, FORMAT_CLEAR_TEXT | FORMAT_HASHED); // clear text and hashed

        return sdk;
    }

    private void startService(MobileSdkService service) {
        if (!run) {
            Log.setService(service);
            Log.d(TAG, "Starting MobileSdk service...");

            this.sdkService = service;
            this.sdkService.start();
            this.run = true;
        }
    }

    private void stopService() {
        if (run) {
            Log.clear();
            context.unbindService(serviceConnection);
            run = false;
        }
    }

    /**
     * return session cookies
     */
    public Map<String, String> getCookies() {
        return CookieStore.getCookies();
    }

    /**
     * Run SDK: binds the SDK service.
     *
     * @return
     * @throws MalformedURLException
     * @throws SdkException
     */
    public MobileSdk run() throws SdkException, MalformedURLException {
        if (Config.getJavascriptUrl() == null) {
            throw new SdkException("JavaScript URL is not specified");
        }

        if (Config.getCustomerId() == null) {
            throw new SdkException("Customer id is not specified");
        }

        synchronized (this) {
            if (!run) {
                try {
                    if (Config.getTargetUrl() == null) {
                        Config.setTargetUrl("https://sdk-backend.example/api/fl");
                    }

                    Config.loadAppInfo(context);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "get app version failed", e);
                }

                Intent intent = new Intent(context, MobileSdkService.class);
                context.bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        return this;
    }

    /**
     * Custom string attribute to be sent to server.
     *
     * @param name Attribute name
     * @param value Attribute value
     * @return MobileSdk object
     */
    public MobileSdk setAttribute(String name, String value) {
        return setAttribute(name, value, FORMAT_CLEAR_TEXT);
    }

    /**
     * Sets custom content providers (authorities to monitor values).
     *
     * @param authorities providers to monitor
     * @return MobileSdk object
     */
    public MobileSdk setContentProvider(ArrayList<String> authorities) {
        try {
            String suffix = "";
            String appName = "";
            if (context.getApplicationContext() != null) {
                appName = context.getApplicationContext().getPackageName();
                if (appName.contains("examplebank") || appName.contains("samplebank")) {
                    if (appName.contains("debug")) {
                        suffix = ".debug";
                    }
                    ArrayList<String> temp = new ArrayList<>();
                    temp.add(appName + ".gib");
                    if (appName.contains("ru.examplebank.app")) {
                        temp.add("ru.samplebank.App" + suffix + ".gib");
                        temp.add("ru.examplebank.kids" + suffix + ".gib");
                    } else if (appName.contains("ru.samplebank.App")) {
                        temp.add("ru.examplebank.app" + suffix + ".gib");
                        temp.add("ru.examplebank.kids" + suffix + ".gib");
                    } else {
                        temp.add("ru.examplebank.app" + suffix + ".gib");
                        temp.add("ru.samplebank.App" + suffix + ".gib");
                    }
                    authorities = temp;
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append("setContentProviders: ");
            for (String s : authorities) {
                sb.append(s);
                sb.append(",");
            }
            // replace last comma to dot
            sb.setCharAt(sb.length() - 1, '.');
            Log.i(TAG, sb.toString());
        } catch (Exception ex) {
            Log.e(TAG, "failed to process authorities", ex);
        }
        Config.setContentProviders(authorities);
        return this;
    }

    /**
     * Custom event string to be sent to server.
     *
     * @param ev String that represent event name
     * @return MobileSdk object
     */
    public MobileSdk setCustomEvent(String ev) {
        Log.d(TAG, "setCustomEvent(" + ev + ")");
        Config.setCustomEvent(ev);
        synchronized (this) {
            if (run) {
                assert (sdkService != null);
                sdkService.notifyChanged(128); // custom event changed
            }
        } // synchronized
        return this;
    }

    /**
     * Set customer id.
     *
     * @param name The customer/client id/name
     * @return MobileSdk object
     */
    public MobileSdk setCustomerId(String name) {
        Config.setCustomerId(name);
        return this;
    }

    /**
     * Set customer id. This number will be represented in decimal form (e.g.
     * 9010 becomes "gib-a-9010").
     *
     * @param id The customer/client id/name
     * @return MobileSdk object
     */
    public MobileSdk setCustomerId(int id) {
        Config.setCustomerId("gib-a-" + id);
        return this;
    }

    /**
     * Sets formatting of specified parameter for package.
     *
     * @param name Parameter name
     * @param format Format to be used for specified parameter. Can be FORMAT_CLEAR_TEXT / FORMAT_HASHED / FORMAT_ENCRYPTED
     * @return
     */
    public MobileSdk setFormat(String name, int format) {
        // workaround to prevent send cleartext android_id
        if (MobileSdk.PARAM_ANDROID_ID.equals(name)) {
            if (format == FORMAT_DISABLED) {
                format = FORMAT_CLEAR_TEXT;
            } else {
                format |= FORMAT_CLEAR_TEXT;
            }
        }

        Config.setFormat(name, format);
        return this;
    }

    /**
     * Set logs handler, to send logs to own remote server.
     *
     * @param handler Your handler that implement GIBLogsHandler interface
     * @return MobileSdk object
     */
    @Deprecated
    public MobileSdk setGIBLogsHandler(GIBLogsHandler handler) {
        Log.setLogsHandler(handler);
        return this;
    }

    /**
     * Deprecated; only logs a warning.
     *
     * @param level ignored
     * @return MobileSdk object
     */
    @Deprecated
    public MobileSdk setLogLevel(int level) {
        if (LogLevelChecker.isEnabled(context)) {
            Log.w(TAG, "setLogLevel is depricated, please remove it from code");
        }
        return this;
    }

    /**
     * Set remote log url.
     *
     * @param url Valid http url to receive POST with logs
     * @return MobileSdk object
     */
    public MobileSdk setLogURL(String url) {
        Log.d(TAG, "setLogURL(" + url + ")");
        Config.setLogUrl(url);
        return this;
    }

    /**
     * Called on user login to application to set login string. Call this on
     * user authentication success. This may be some ascii-readable unique user
     * id, or binary hash (SHA-256) of it
     *
     * @param login Unique login string
     * @return MobileSdk object
     * @throws SdkException
     */
    public MobileSdk setLogin(String login) throws SdkException {
        if (login == null) {
            throw new SdkException("login is not specified");
        }

        Log.d(TAG, "setLogin (length " + login.length() + ")");
        Config.setLogin(login);
        synchronized (this) {
            if (run) {
                assert (sdkService != null);
                sdkService.notifyChanged(16); // login changed
            }
        }
        return this;
    }

    /**
     * Set max packages per certificate.
     *
     * @param maxPackages Max packages
     * @return MobileSdk object
     */
    public MobileSdk setMaxPackagesPerCert(int maxPackages) {
        Config.setMaxPackagesPerCert(maxPackages);
        return this;
    }

    /**
     * Set org public key.
     *
     * @param pubKey public key
     * @return MobileSdk object
     */
    public MobileSdk setPubKey(String pubKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        Config.setPubKey(pubKey);
        return this;
    }

    /**
     * Pinned server public key
     *
     * @param keys Pinned keys
     * @return MobileSdk object
     */
    public MobileSdk setPublicKeyForPinning(HashSet<String> keys) throws SdkException {
        Config.setPublicKeyForPinning(keys);
        return this;
    }

    /**
     * Sets the session id.
     *
     * @param sessionId Unique session Id string
     * @return MobileSdk object
     * @throws SdkException
     */
    public MobileSdk setSessionId(String sessionId) throws SdkException {
        if (sessionId == null) {
            throw new SdkException("sessionId is unspecified");
        }

        Log.d(TAG, "setSessionId (length " + sessionId.length() + ")");
        Config.setSessionId(sessionId);
        synchronized (this) {
            if (run) {
                assert (sdkService != null);
                sdkService.notifyChanged(32); // session id changed
            }
        }
        return this;
    }

    /**
     * Set SessionListener object.
     *
     * @param listener Get callback when session have been opened.
     * @return MobileSdk object
     */
    public MobileSdk setSessionListener(SessionListener listener) {
        Config.setSessionListener(listener);
        return this;
    }

    /**
     * Set target url.
     *
     * @param url Valid url
     * @return MobileSdk object
     */
    public MobileSdk setTargetURL(String url) throws SdkException, MalformedURLException {
        Config.setTargetUrl(url);
        return this;
    }

    /**
     * Set JavaScript url.
     *
     * @param url Valid url
     * @return MobileSdk object
     */
    public MobileSdk setURL(String url) throws SdkException, MalformedURLException {
        Config.setUrl(url);
        return this;
    }

    /**
     * Retries logic.
     *
     * @param retries How much retries should be executed forward
     * @return MobileSdk object
     */
    public MobileSdk setUrlRetries(int retries) {
        Config.setUrlRetries(retries);
        return this;
    }

    /**
     * Stops all SDK activity This call will unbind and stop service
     *
     * @return MobileSdk object
     */
    public MobileSdk stop() {
        synchronized (this) {
            // unregister the ActivityLifecycleCallbacks
            if (app != null && activityHandler != null) {
                app.unregisterActivityLifecycleCallbacks(activityHandler);
                app = null;
                activityHandler = null;
            }
            if (run) {
                context.unbindService(serviceConnection);
                context.stopService(new Intent(context, MobileSdkService.class));
            }
            run = false;
        }
        Log.i(TAG, "Stopped");
        return this;
    }

    /**
     * Set custom string attribute to be sent to server.
     *
     * @param name Attribute name
     * @param value Attribute value
     * @param format Attribute format. Can be "FORMAT_DISABLED", "FORMAT_CLEAR_TEXT", "FORMAT_HASHED" or "FORMAT_ENCRYPTED"
     * @return MobileSdk object
     */
    public MobileSdk setAttribute(String name, String value, int format) {
        Config.setAttribute(name, value, format);
        synchronized (this) {
            if (run) {
                assert (sdkService != null);
                sdkService.notifyChanged(128); // custom attribute changed
            }
        } // synchronized
        return this;
    }

    public static class AccessibilityDelegate extends View.AccessibilityDelegate {
        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
            Config.onAccessibilityEvent(host, event);

            return super.onRequestSendAccessibilityEvent(host, child, event);
        }
    }

    final public static String PARAM_ACCELEROMETER_NAME = "AccelerometerName";
    final public static String PARAM_ACCELEROMETER_VENDOR =
            "AccelerometerVendor";
    final public static String PARAM_APP_ON_TOP = "PARAM_APP_ON_TOP";
    final public static String PARAM_APP_VERSION = "AppVersion";

    final public static String PARAM_ANDROID_ID = "AndroidID";
    final public static String PARAM_DATA_ENABLED = "DataEnabled";
    final public static String PARAM_DEFAULT_SMS_APP = "DefaultSMSApp";
    final public static String PARAM_DEVICE_SOFT_VERSION =
            "DeviceSoftVersion";
    final public static String PARAM_GOOGLE_SERVICE_FRAMEWORK_ID =
            "GoogleServiceFrameworkID";
    final public static String PARAM_GROUP_ID_LEVEL = "GroupIDLevel";
    final public static String PARAM_HAS_ICC_CARD = "HasICCCard";
    final public static String PARAM_IMEI = "IMEI";
    final public static String PARAM_IMSI1 = "IMSI1";
    final public static String PARAM_IMSI2 = "IMSI2";
    final public static String PARAM_IN_ROAMING = "InRoaming";
    final public static String PARAM_MMS_USER_AGENT = "MMSUserAgent";
    final public static String PARAM_MMS_USER_AGENT_URL =
            "MMSUserAgentURL";
    final public static String PARAM_MOBILE_EQUIP_ID = "MobileEquipID";
    final public static String PARAM_NETWORK_COUNTRY = "NetworkCounty";
    final public static String PARAM_NETWORK_OPERATOR_ID =
            "NetworkOperatorID";
    final public static String PARAM_NETWORK_OPERATOR_NAME =
            "NetworkOperatorName";
    final public static String PARAM_PHONE_DEVICE = "PhoneDevice";
    final public static String PARAM_PHONE_BOARD = "PhoneBoard";
    final public static String PARAM_PHONE_BRAND = "PhoneBrand";
    final public static String PARAM_PHONE_DISPLAY = "PhoneDisplay";
    final public static String PARAM_PHONE_FINGERPRINT = "PhoneFingerprint";
    final public static String PARAM_PHONE_HOST = "PhoneHost";
    final public static String PARAM_PHONE_ID = "PhoneID";
    final public static String PARAM_PHONE_MANUFACTURER_MODEL =
            "PhoneManufacturerModel";
    final public static String PARAM_PHONE_PRODUCT = "PhoneProduct";
    final public static String PARAM_PHONE_TYPE = "PhoneType";
    final public static String PARAM_PHONE_BOOTLOADER = "PhoneBootloader";
    final public static String PARAM_PHONE_HARDWARE = "PhoneHardware";
    final public static String PARAM_PHONE_RADIO = "PhoneRadio";
    final public static String PARAM_PHONE_SERIAL = "PhoneSerial";
    final public static String PARAM_SDK_VERSION = "SDKVersion";
    final public static String PARAM_SERIAL = "Serial";
    final public static String PARAM_SHARED_IDS = "SharedIds";
    final public static String PARAM_SIM_COUNTRY = "SIMCountry";
    final public static String PARAM_SIM_OPERATOR_ID = "SIMOperatorID";
    final public static String PARAM_SIM_OPERATOR_NAME = "SIMOperatorName";
    final public static String PARAM_SIM_SERIAL_NUMBER =
            "SIMSerialNumber";
    final public static String PARAM_SIM_STATE = "SIMState";
    final public static String PARAM_SIM_COUNT = "SIMCount";
    final public static String PARAM_SIM1_COUNT = "SIM1Count";
    final public static String PARAM_SIM1_COUNTRY = "SIM1Country";
    final public static String PARAM_SIM1_OPERATOR_ID = "SIM1OperatorID";
    final public static String PARAM_SIM1_OPERATOR_NAME =
            "SIM1OperatorName";
    final public static String PARAM_SIM1_SERIAL_NUMBER =
            "SIM1SerialNumber";
    final public static String PARAM_SIM1_STATE = "SIM1State";

    final public static String PARAM_SIM2_COUNT = "SIM2Count";
    final public static String PARAM_SIM2_COUNTRY = "SIM2Country";
    final public static String PARAM_SIM2_OPERATOR_ID = "SIM2OperatorID";
    final public static String PARAM_SIM2_OPERATOR_NAME =
            "SIM2OperatorName";
    final public static String PARAM_SIM2_SERIAL_NUMBER =
            "SIM2SerialNumber";
    final public static String PARAM_SIM2_STATE = "SIM2State";
    final public static String PARAM_SIM2_IMEI = "PARAM_SIM2_IMEI";
    final public static String PARAM_SIM_ARRAY = "PARAM_SIM_ARRAY";
    final public static String PARAM_SUBSCRIBER_ID = "SubscriberID";
    final public static String PARAM_WIFI_MAC_ADDRESS = "WIFIMACAddress";
    final public static String PARAM_WIFI_SSID = "WIFISSID";
    final public static String PARAM_OLD_ANDROID_ID = "OldAndroidID";
    protected final static String PARAM_CUSTOM_EVENTS = "CustomEvents";
    protected final static String PARAM_CUSTOM_ATTR = "CustomAttr";
    public final static int FORMAT_DISABLED = -1;
    public final static int FORMAT_CLEAR_TEXT = 1;
    public final static int FORMAT_HASHED = 2;
    public final static int FORMAT_ENCRYPTED = 4;

}
