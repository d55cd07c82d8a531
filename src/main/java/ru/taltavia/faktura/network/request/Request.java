/*
 * Describes one HTTP call: url, method, form parameters, flags and parsing hooks that subclasses
 * override. Constructors build the url from a base url chosen in a static block from string
 * resources and add common parameters such as app version, locale and a random reqId. Its equality
 * ignores reqId, which lets the request manager merge duplicate calls, and it is Parcelable so it
 * can be passed to the service in an intent. Parameters are turned into either a url-encoded query
 * string or multipart form parts, depending on the content type flag.
 */
package ru.taltavia.faktura.network.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;

import ru.taltavia.faktura.R;
import ru.taltavia.faktura.network.exception.ConnectionException;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.utils.CoreApp;
import ru.taltavia.faktura.utils.FileInfo;

public abstract class Request implements Parcelable{
    public static final int NOT_REQUIRED = 0; // Action flags
    public static final int REQUIRED = 1;
    /**
     * Action flags and content type share the properties int. The action mask covers bits 0, 4, 8
     * and 12, and the content mask covers bits 16, 20, 24 and 28, which are exactly the four
     * content flags below.
     */
    private static final int ADD_ACTIONS_MASK = 0x00001111; // Action flags mask, 4369
    public static final int CONTENT_FILE = (1 << 16); // Content type flags, 65536
    public static final int CONTENT_IMAGE = (1 << 20); // 1048576
    public static final int CONTENT_ZIP = (1 << 24); // 16777216
    public static final int UPLOAD_FILE = (1 << 28); // 268435456
    private static final int CONTENT_MASK = 0x11110000; // Content type mask. 0001 0001 0001 0001 0000 0000 0000 0000 286326784

    /**
     * Produces the reqId value that generateCommonInfo adds to each request built by the base-url
     * constructors.
     */
    private final static Random RANDOM = new SecureRandom();

    private final static String REQ_ID = "reqId";
    protected final static String VERIFICATION_CODE_PARAMETER = "verificationCode";
    public static final String BANK_ID = "bankId";

    public static final String WS_PROTOCOL_VERSION;
    private static final String PROD_URL;
    private static final String TEST_URL;
    private static final String DEMO_URL;
    private static String baseUrl;
    public static final boolean START_WITH_TESTING_URL;
    public static final boolean IS_TESTING_URL_DEMO;

    static {
        // The base url always starts as the production url, so the testing flags below are true
        // only when the test or demo resource string is the same as the production one.
        final Context context = CoreApp.getAppContext();
        WS_PROTOCOL_VERSION = context.getString(R.string.wsProtocolVersion);
        PROD_URL = context.getString(R.string.prodUrl);
        TEST_URL = context.getString(R.string.testUrl);
        DEMO_URL = context.getString(R.string.demoUrl);
        setBaseUrl(context.getString(R.string.prodUrl));
        START_WITH_TESTING_URL = TEST_URL.equals(baseUrl);
        IS_TESTING_URL_DEMO = DEMO_URL.equals(baseUrl);
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String baseUrl) {
        Request.baseUrl = baseUrl;
    }

    /**
     * Returns true only while the base url is exactly the production string; any call to
     * setBaseUrl with another value turns this off.
     */
    public static boolean isSslValidationEnabled() {
        return PROD_URL.equals(baseUrl);
    }

    public static boolean isTestingUrl() {
        return TEST_URL.equals(baseUrl) || DEMO_URL.equals(baseUrl);
    }

    protected String url;
    private NetworkConnection.Method method;
    private int reqId;
    private boolean appendSession,
            isCacheDataEnabled;
    private int properties = 0; //needAdditionalActions, contentType
    private boolean returnWithError = false;
    private RequestListener listener;
    protected FileInfo file;
    protected ArrayList<Parameter> parameters = new ArrayList<>();
    private Bundle bundle;
    protected String confirmDialogMessage;

    /**
     * Uses the url as given, with GET, no session flag and no common parameters, so reqId stays 0.
     */
    protected Request(String url) {
        this.url = url;
        method = NetworkConnection.Method.GET;
    }

    /**
     * Example: with base "B", protocol version "V" and path "/p", the url becomes "BV/p". The
     * common parameters are added here, not in the other constructors.
     */
    protected Request(String baseUrl, NetworkConnection.Method method) {
        url = getBaseUrl() + WS_PROTOCOL_VERSION + baseUrl;
        this.method = method;
        appendSession = true;
        generateCommonInfo();
    }

    /**
     * Runs the full constructor first, so the common parameters stay; only the url is rebuilt on
     * the production base, ignoring any base set through setBaseUrl.
     */
    protected Request(boolean isNeedProdUrl, String baseUrl, NetworkConnection.Method method) {
        this(baseUrl, method);
        if (isNeedProdUrl) {
            url = PROD_URL + WS_PROTOCOL_VERSION + baseUrl;
        }
    }

    private void generateCommonInfo() {
        appendParameter("appver", CoreApp.getVersionName());
        // Upload requests get only appver; they skip locale and reqId, so their reqId stays 0.
        if (getContentType() == UPLOAD_FILE) return;
        appendParameter("locale", getLocale());
        // nextInt(99999) yields 0 to 99998; the value is both stored in reqId and sent as a
        // parameter.
        appendParameter(REQ_ID, reqId = RANDOM.nextInt(99999));
    }

    protected static String getLocale() {
        return CoreApp.isRu() ? "ru" : "en";
    }

    public void setSure(boolean isSure) {
        appendParameter("sure", String.valueOf(isSure));
    }

    public void setVerificationCode(String code) {
        appendParameter(VERIFICATION_CODE_PARAMETER, code);
    }

    public void setCacheDataEnabled(boolean isCacheDataEnabled) {
        this.isCacheDataEnabled = isCacheDataEnabled;
    }

    public Request addListener(RequestListener listener) {
        this.listener = listener;
        return this;
    }

    public RequestListener getListener() {
        return listener;
    }

    public boolean isNeedUseWorkManager() {
        return false;
    }

    public int getReqId() {
        return reqId;
    }

    public String getConfirmDialogMessage() {
        return confirmDialogMessage;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * An empty name or value adds nothing, so setVerificationCode(null) or an empty string leaves
     * the parameter list unchanged.
     */
    public void appendParameter(String name, String value) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) return;
        parameters.add(new Parameter(name, value));
    }

    public void appendParameter(String name, long value) {
        appendParameter(name, "" + value);
    }

    public void appendParameter(String name, Long value) {
        if (value == null) return;
        appendParameter(name, "" + value);
    }

    public void appendParameter(String name, Boolean value) {
        if (value == null) return;
        appendParameter(name, String.valueOf(value));
    }

    public void appendParameter(String name, boolean value) {
        appendParameter(name, String.valueOf(value));
    }

    public void appendParameter(String name, Double value) {
        if (value == null) return;
        appendParameter(name, String.valueOf(value));
    }

    public void appendParameter(String name, Float value) {
        if (value == null) return;
        appendParameter(name, String.valueOf(value));
    }

    public void appendParameters(Map<String, String> params) {
        if (params == null || params.isEmpty()) return;
        for (String paramName : params.keySet()) {
            appendParameter(paramName, params.get(paramName));
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public NetworkConnection.Method getMethod() {
        return method;
    }

    public boolean appendSession() {
        return appendSession;
    }

    public boolean isCacheEnabled() {
        return isCacheDataEnabled;
    }

    /* Преобразование в бандл */
    public Bundle parse(String data) throws JSONException, CustomRequestException, DataException {
        // Returns null unless a subclass overrides it to turn the response text into a bundle.
        return null;
    }

    public boolean parseIs(InputStream is, Bundle bundle) throws CustomRequestException {
        return false;
    }

    /* Здесь можно провести предварительную подготовку. Если возвращается не null */
    public Bundle preprocess() throws DataException, ConnectionException, CustomRequestException {
        // Returns null unless a subclass overrides it; per the comment above, a non-null bundle
        // marks preparation done ahead of the call.
        return null;
    }

    public boolean isContentTypeJson() {
        return false;
    }

    public void setReturnWithError(boolean returnWithError) {
        this.returnWithError = returnWithError;
    }

    public boolean isReturnWithError() {
        return returnWithError;
    }

    public FileInfo getFilePath() {
        return file;
    }

    /* FLAGS. Work with two types of flags */
    public int needAdditionalActions() {
        // Example: with properties = CONTENT_FILE | REQUIRED, this returns 1 and getContentType
        // returns CONTENT_FILE.
        return properties & ADD_ACTIONS_MASK;
    }

    public int getContentType() {
        return properties & CONTENT_MASK;
    }

    /**
     * Replaces all action bits with the given value and keeps the content bits; action bits are
     * not merged with the old ones.
     */
    public void addActions(int actions) {
        properties = actions | (properties & CONTENT_MASK);
    }

    /**
     * Replaces the content bits and keeps the action bits; newType is not masked, so it should be
     * one of the content flags.
     */
    protected void setContentType(int newType) {
        properties = newType | (properties & ADD_ACTIONS_MASK);
    }

    public String getParameterValue(String name) {
        for (Parameter parameter : parameters) {
            if (parameter.name.equals(name)) {
                return parameter.value;
            }
        }
        return null;
    }

    public void setParametersFromNewRequest(Request newRequest) {
        // Assigns the other request's list itself, so both requests then refer to the same
        // parameter list.
        parameters = newRequest.parameters;
    }

    @Override
    public int hashCode() {
        // Uses only the url, which stays consistent with equals because equal requests always have
        // equal urls.
        return url.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Request)) return false;
        Request o = (Request) obj;
        // Two requests built for the same call but with different random reqId values compare
        // equal, which is how the request manager detects a duplicate in progress.
        return url.equals(o.url) && method == o.method && equalsParameters(o);
    }

    protected boolean equalsParameters(Request o) {
        if (parameters.size() != o.parameters.size()) return false;
        for (Parameter parameter : parameters) {
            // Both lists must have the same size; each parameter other than reqId must also appear
            // in the other list, found through contains.
            if (!REQ_ID.equals(parameter.name) && !o.parameters.contains(parameter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * In the url-encoded form a trailing "&" is left after the last pair. Example: a=1 and b="x y"
     * give "a=1&b=x+y&". With no parameters the result is "".
     */
    public String parametersToString() throws IOException {
        StringBuilder stringBuilder;
        if (parameters != null && !parameters.isEmpty()) {
            final String concatenator = "&", equals = "=",
                    encoding = "UTF-8";
            // Upload requests are written as multipart form parts, each opened by the "******"
            // boundary line; the file part itself is not written here.
            boolean isFileUpload = getContentType() == UPLOAD_FILE;
            stringBuilder = new StringBuilder();
            for (Parameter parameter : parameters) {
                // Names and values are url-encoded in both modes; encoding with an unsupported
                // charset would throw an IOException, hence the throws clause.
                final String name = URLEncoder.encode(parameter.name, encoding), value = URLEncoder.encode(parameter.value, encoding);
                if (!isFileUpload) {
                    stringBuilder.append(name).append(equals).append(value).append(concatenator);
                } else {
                    stringBuilder.append("--******\r\n");
                    stringBuilder.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append("\r\n");
                    stringBuilder.append("Content-Type: text/plain; charset=UTF-8\r\n");
                    stringBuilder.append("\r\n");
                    stringBuilder.append(value).append("\r\n");
                }
            }
        } else {
            stringBuilder = new StringBuilder();
        }
        return stringBuilder.toString();
    }

    public boolean hasParameters() {
        return !parameters.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes must match the order of reads in the Parcel constructor. The
        // listener is not written, so a copy read back has no listener.
        dest.writeInt(reqId);
        dest.writeInt(properties);
        dest.writeInt(appendSession ? 1 : 0);
        dest.writeString(url);
        dest.writeSerializable(method);
        dest.writeInt(isCacheDataEnabled ? 1 : 0);
        dest.writeInt(returnWithError ? 1 : 0);
        dest.writeString(confirmDialogMessage);
        dest.writeParcelable(bundle, flags);
        dest.writeTypedList(parameters);
        dest.writeParcelable(file, flags);
    }

    protected Request(Parcel in) {
        reqId = in.readInt();
        properties = in.readInt();
        appendSession = in.readInt() == 1;
        url = in.readString();
        method = (NetworkConnection.Method) in.readSerializable();
        isCacheDataEnabled = in.readInt() == 1;
        returnWithError = in.readInt() == 1;
        confirmDialogMessage = in.readString();
        bundle = in.readParcelable(Bundle.class.getClassLoader());
        // Works because the field initializer has already created the parameters list before this
        // constructor body runs.
        in.readTypedList(parameters, Parameter.CREATOR);
        file = in.readParcelable(FileInfo.class.getClassLoader());
    }

    /**
     * Tokens are split on '&', ',' or '?'. Later matches overwrite earlier ones, so the last
     * occurrence wins; names with no match stay null. Example: "x?a=1&a=2" with name "a" gives
     * "2".
     */
    public static String[] getParametersValueByNames(String jsonString, String... names) {
        String[] values = new String[names.length];
        String[] parameters = jsonString.split("[&,?]");
        for (int i = 0; i < names.length; i++) {
            final String parameterName = names[i] + "=";
            // replace removes every "name=" inside the token, not only the prefix.
            for (String parameter : parameters)
                if (parameter.startsWith(parameterName)) values[i] = parameter.replace(parameterName, "");
        }
        return values;
    }

    /**
     * Unlike the array version, this returns the first match, or null when the name is absent.
     */
    public static String getParameterValueByName(String jsonString, String parameterName) {
        String[] parameters = jsonString.split("[&,?]");
        parameterName = parameterName + "=";
        for (String parameter : parameters)
            if (parameter.startsWith(parameterName)) return parameter.replace(parameterName, "");
        return null;
    }

    /**
     * Tokens without '=' or with nothing after it are skipped. The key is the text before the
     * first '='; a repeated key keeps the last value.
     */
    public static Map<String, String> getParametersFromString(String jsonString) {
        String[] parameters = jsonString.split("[&,?]");
        Map<String, String> map = new ArrayMap<>(parameters.length);
        for (String parameter : parameters) {
            int position = parameter.indexOf("=");
            // After ++position, position - 1 is the index of '=', so the key excludes it. Example:
            // "a=1" gives key "a" and value "1".
            if (position >= 0 && ++position < parameter.length())
                map.put(parameter.substring(0, position - 1), parameter.substring(position));
        }
        return map;
    }

}
