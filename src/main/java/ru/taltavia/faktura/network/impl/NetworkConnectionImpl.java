/*
 * Sends one HTTP request described by a Request and turns the response into a Bundle. execute
 * takes the stored session id when the request asks for it and calls getConnection. getConnection
 * opens and configures the connection, writes the body, follows 301/302 redirects and throws on an
 * error response. execute then reads the body according to the request's content type and hands it
 * to request.parse or parseIs. Multipart uploads report progress through the handler and receiver.
 * Network, TLS and JSON failures become ConnectionException or DataException carrying a string
 * resource, and the two lazily built static TLS helpers are shared by all calls.
 */
package ru.taltavia.faktura.network.impl;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;

import ru.taltavia.faktura.R;
import ru.taltavia.faktura.network.AbstractSession;
import ru.taltavia.faktura.network.Constants;
import ru.taltavia.faktura.network.HttpUtils;
import ru.taltavia.faktura.network.exception.ConnectionException;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.faktura.utils.FakturaLog;
import ru.taltavia.faktura.utils.FileInfo;

/**
 * Holds only static members and is never instantiated through its own code.
 */
public final class NetworkConnectionImpl {
    private static final String LOCATION_HEADER = "Location";

    private static final int MAX_BUFFER_SIZE = 4096;
    /**
     * Milliseconds, so three minutes, used for both the connect and the read timeout.
     */
    private static final int OPERATION_TIMEOUT = 180000;

    public static final String TAG = NetworkConnectionImpl.class.getSimpleName();

    /**
     * Socket factory and host name verifier for https connections
     */
    private static SSLSocketFactory sAllHostsValidSocketFactory;
    /**
     * Filled lazily by the getters below and reused for every https request made while SSL
     * validation is disabled.
     */
    private static HostnameVerifier sAllHostsValidVerifier;

    /**
     * Builds a connection for the request and sends it, so the returned connection already has a
     * response code. When sessionId is non-null it is sent as a JSESSIONID cookie. Any response
     * other than a redirect that carries an error stream throws ConnectionException with the
     * status code.
     */
    private static HttpURLConnection getConnection(NetworkConnection.Handler handler,
                                                   ResultReceiver receiver, Request request, String sessionId)
            throws IOException, KeyManagementException, NoSuchAlgorithmException,
            ConnectionException {
        String urlString = request.getUrl();
        // Only UPLOAD_FILE requests are multipart, and only then is the file info fetched, so
        // fileInfo and beginBoundary stay null for other types.
        boolean isMultipart = request.getContentType() == Request.UPLOAD_FILE;
        boolean hasParams = request.hasParameters();
        String params = null;
        if (hasParams) {
            params = request.parametersToString();
        }
        FileInfo fileInfo = null;
        if (isMultipart) {
            fileInfo = request.getFilePath();
        }

        String beginBoundary = fileInfo == null ? null : HttpUtils
                .getFilePartHeader(fileInfo.getName());

        // Create connection
        HttpURLConnection urlConnection;
        URL url;
        final NetworkConnection.Method method = request.getMethod();

        FakturaLog.d(TAG, "Request url: " + urlString);
        FakturaLog.d(TAG, "Method: " + method.toString());
        FakturaLog.d(TAG, "Parameters: " + params);

        switch (method) {
            case GET:
            case DELETE:
                if (hasParams) {
                    // GET and DELETE carry their parameters in the query string, so they never
                    // write a body.
                    urlString = urlString + "?" + params;
                }

                url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                break;

            case POST:
            case PUT:
                url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);

                if (hasParams) {
                    // Calculate content length
                    String contentLengthParams = params;
                    // Content length is set only when there are parameters. For multipart it adds
                    // the file size, the part header bytes, the closing delimiter and the trailing
                    // CRLF, matching exactly what the write block below sends after the parameter
                    // text.
                    long streamSize = 0;
                    if (isMultipart && (fileInfo != null)) {
                        streamSize += fileInfo.getSize();
                        streamSize += beginBoundary.getBytes("UTF-8").length;
                        streamSize += "\r\n--******--\r\n".getBytes("UTF-8").length;
                        streamSize += "\r\n".getBytes("UTF-8").length;
                    }
                    long contentLength = contentLengthParams.getBytes("UTF-8").length
                            + streamSize;

                    // Make content length
                    urlConnection.setRequestProperty("content-length",
                            String.valueOf(contentLength));
                }
                break;

            default:
                throw new IOException(
                        "No such NetworkConnection.Method");
        }

        // Set request method
        urlConnection.setRequestMethod(method.toString());

        // Use the socket factory and host name verifier of this class when validation is disabled
        boolean isSslValidateNeed = url.getProtocol().equals("https")
                && !Request.isSslValidationEnabled();
        // The cast holds because an https URL yields an HttpsURLConnection.
        if (isSslValidateNeed) {
            HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
            httpsUrlConnection.setSSLSocketFactory(getAllHostsValidSocketFactory());
            httpsUrlConnection.setHostnameVerifier(getAllHostsValidVerifier());
        }

        if (sessionId != null) {
            FakturaLog.d(TAG, "Session id is set");
            urlConnection.addRequestProperty("cookie", "JSESSIONID=" + sessionId);
        }

        // Prepare for multipart
        if (isMultipart) {
            urlConnection.setUseCaches(false);
            // The boundary "******" declared here must equal the one in the closing delimiter
            // written after the file data.
            urlConnection.setChunkedStreamingMode(1024);
            urlConnection.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + "******");
        } else {
            // for JSON
            if (request.isContentTypeJson()) {
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
            }
        }

        // Set timeout
        urlConnection.setConnectTimeout(OPERATION_TIMEOUT);
        urlConnection.setReadTimeout(OPERATION_TIMEOUT);

        // Write data to connection stream
        if ((method == NetworkConnection.Method.POST || method == NetworkConnection.Method.PUT) && hasParams) {
            // The parameter text goes first. Multipart then appends the part header, the file
            // bytes, a CRLF and the closing delimiter, in that order.
            OutputStream outputStream = null;
            try {
                outputStream = urlConnection.getOutputStream();
                outputStream.write(params.getBytes(Constants.UTF_8));

                if (isMultipart) {
                    // Multipart have file content
                    DataOutputStream dos = new DataOutputStream(outputStream);
                    dos.writeBytes(beginBoundary);
                    InputStream inputStream = fileInfo.getInputStream();
                    int bytesAvailable = 0;

                    byte[] buffer = new byte[MAX_BUFFER_SIZE];
                    double bytesCount = 0;

                    while (true) {
                        bytesAvailable = inputStream.read(buffer);
                        if (bytesAvailable != -1) {
                            // Write the bytes read from the input stream
                            dos.write(buffer, 0, bytesAvailable);

                            // Progress is reported only for full buffers
                            if (bytesAvailable != MAX_BUFFER_SIZE) {
                                continue;
                            }

                            // Progress counts only full 4096-byte reads. For a 10000-byte file
                            // read as 4096, 4096 and 1808 bytes, it reports 0.4096 and then
                            // 0.8192, and nothing for the last partial read.
                            bytesCount += MAX_BUFFER_SIZE;

                            handler.sendProgress(receiver,
                                    bytesCount / fileInfo.getSize());
                        } else {
                            break;
                        }
                    }
                    inputStream.close();
                    dos.writeBytes("\r\n");

                    // send multipart form data necessary after file data...
                    dos.writeBytes("\r\n" + "--" + "******" + "--" + "\r\n");

                    dos.flush();
                    // Closing dos also closes outputStream, and the second close in finally
                    // ignores any IOException it raises.
                    dos.close();
                }
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }

        // Read response
        int responseCode = urlConnection.getResponseCode();
        FakturaLog.d(TAG, "Response code: " + responseCode);

        // Handle redirection
        if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM)
                || (responseCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
            // The session id is pulled from the redirect's Set-Cookie. For "JSESSIONID=abc;
            // Path=/" start is 0, end is 14 and the id becomes "abc". Without the cookie, the old
            // sessionId is kept.
            String headerCookiesValue = urlConnection
                    .getHeaderField("set-cookie");
            if (headerCookiesValue != null) {
                int start = headerCookiesValue.indexOf("JSESSIONID=");
                if (start != -1) {
                    int end = headerCookiesValue.indexOf(";", start);
                    if (end == -1) {
                        end = headerCookiesValue.length();
                    }
                    sessionId = headerCookiesValue.substring(start
                            + "JSESSIONID=".length(), end);
                }
            }

            // The redirect is followed by calling this method again on the Location URL, which
            // rebuilds the connection and rewrites the body. Each further 301 or 302 recurses once
            // more.
            request.setUrl(urlConnection.getHeaderField(LOCATION_HEADER));
            return getConnection(handler, receiver, request, sessionId);
        } else {
            // A non-null error stream means the server answered with an error status. Its body is
            // only logged, and the caller sees a ConnectionException with the response code.
            InputStream errorStream = urlConnection.getErrorStream();

            if (errorStream != null) {
                String errorBody = HttpUtils.convertStreamToString(errorStream,
                        Constants.UTF_8);
                FakturaLog.w(TAG, "Error stream:" + errorBody);
                throw new ConnectionException(R.string.error_server,
                        responseCode);
            }
        }

        return urlConnection;
    }

    /**
     * Runs the request and returns the parsed Bundle, disconnecting the connection in finally once
     * getConnection has returned it. The result is null on the zip path when streaming parsing
     * succeeds.
     */
    public static Bundle execute(NetworkConnection.Handler handler, ResultReceiver receiver,
                                 Request request) throws ConnectionException, DataException,
            CustomRequestException {
        String sessionId = null;
        // Need to apply session info in requests
        if (request.appendSession()) {
            // The session id is read only for requests that ask for it, and otherwise no cookie is
            // sent.
            sessionId = AbstractSession.getSessionId();
        }
        Bundle bundle = null;

        // Get connection & read input stream
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = getConnection(handler, receiver, request, sessionId);
            InputStream inputStream = urlConnection.getInputStream();
            int responseBodyType = request.getContentType();
            // Image and zip bodies take their own branches below. Every other type is read as text
            // unless it is CONTENT_FILE.
            if ((responseBodyType != Request.CONTENT_IMAGE)
                    && (responseBodyType != Request.CONTENT_ZIP)) {
                if (responseBodyType != Request.CONTENT_FILE) {
                    String responseBody = HttpUtils
                            .convertStreamToString(inputStream,
                                    HttpUtils.getCharset(urlConnection));
                    // An empty text body is reported as a network error, not passed to the parser.
                    if (responseBody.length() == 0) {
                        throw new ConnectionException(
                                R.string.error_no_network);
                    }
                    if (FakturaLog.canLog(Log.VERBOSE)) {
                        FakturaLog.v(TAG, "Response body: ");
                        // The body is logged in 200-character slices. A 450-character body logs
                        // 0–200, 200–400 and 400–450.
                        final int step = 200;
                        int length = responseBody.length();
                        for(int i =0; i<length;i+=step) {
                            FakturaLog.v(TAG, responseBody.substring(i, Math.min(length,i+step)));
                        }
                    }
                    bundle = request.parse(responseBody);
                } else {
                    if (urlConnection.getContentType() != null && urlConnection
                            .getContentType().contains("json")) {
                        //ожидаем, что все пойдет нормально и только тогда поток разорвем
                        Charset charset = HttpUtils.getCharset(urlConnection);
                        String responseBody = HttpUtils
                                .convertStreamToString(inputStream, charset);
                        // The Bundle from parse is discarded, and only its exceptions matter here.
                        // The consumed text is then wrapped again as bytes in the same charset so
                        // that parseIs still gets the full body.
                        request.parse(responseBody);
                        inputStream = new ByteArrayInputStream(responseBody.getBytes(charset));
                    }

                    Bundle data = new Bundle();
                    request.parseIs(inputStream, data);
                    bundle = data;
                }
            }
            else if (responseBodyType == Request.CONTENT_ZIP) {
                FakturaLog.i(TAG, "Zip archive. Processing content with ZipInputStream");
                // The whole archive is buffered in memory so it can be read twice, first by
                // zipToSax and then by zipToDom if needed.
                ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
                byte[] zipBuffer = new byte[MAX_BUFFER_SIZE];
                for (int n; (n = inputStream.read(zipBuffer)) != -1; ) {
                    zipBytes.write(zipBuffer, 0, n);
                }
                boolean isParsed = zipToSax(request, new ByteArrayInputStream(zipBytes.toByteArray()));
                // Text parsing runs only when a zip entry was rejected by parseIs. After
                // successful streaming parsing, bundle stays null.
                if (!isParsed) {
                    String responseBody = zipToDom(new ByteArrayInputStream(zipBytes.toByteArray()));
                    bundle = request.parse(responseBody);
                }
            }
            else {
                Bundle data = new Bundle();
                request.parseIs(inputStream, data);
                bundle = data;
            }
        } catch (JSONException je) {
            // JSON errors map to a data error. IO and TLS setup errors map to a no-network error
            // that keeps the cause.
            FakturaLog.e(TAG, "JSONException", je);
            throw new DataException(R.string.error_data);
        } catch (IOException ioe) {
            FakturaLog.e(TAG, "IOException", ioe);
            throw new ConnectionException(R.string.error_no_network, ioe);
        } catch (KeyManagementException kme) {
            FakturaLog.e(TAG, "KeyManagementException", kme);
            throw new ConnectionException(R.string.error_no_network, kme);
        } catch (NoSuchAlgorithmException nsae) {
            FakturaLog.e(TAG, "NoSuchAlgorithmException", nsae);
            throw new ConnectionException(R.string.error_no_network, nsae);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return bundle;
    }

    /**
     * Reads every entry in archive order and concatenates their UTF-8 text with no separator. An
     * empty archive gives an empty string.
     */
    private static String zipToDom(InputStream inputStream) throws IOException {
        ZipInputStream zis = new ZipInputStream(inputStream);

        StringBuilder builder = new StringBuilder();
        byte[] buffer = new byte[1024];

        while (zis.getNextEntry() != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            for (int bytesRead; (bytesRead = zis.read(buffer)) > 0; ) {
                baos.write(buffer, 0, bytesRead);
            }

            baos.flush();
            zis.closeEntry();

            String s = new String(baos.toByteArray(), Constants.UTF_8);
            builder.append(s);
        }

        return builder.toString();

    }

    /**
     * Passes each entry's bytes to request.parseIs with a null Bundle and stops at the first entry
     * for which it returns false. Returns true when every entry was accepted, including when there
     * are no entries.
     */
    private static boolean zipToSax(Request request, InputStream inputStream)
            throws IOException, CustomRequestException {
        boolean saxParsed = true;
        ZipInputStream zis = new ZipInputStream(inputStream);
        byte[] buffer = new byte[1024];

        while (saxParsed && zis.getNextEntry() != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            for (int bytesRead; (bytesRead = zis.read(buffer)) > 0; ) {
                baos.write(buffer, 0, bytesRead);
            }

            baos.flush();
            zis.closeEntry();
            ByteArrayInputStream bais = new ByteArrayInputStream(
                    baos.toByteArray());
            saxParsed = request.parseIs(bais, null);
        }

        zis.close();

        return saxParsed;
    }

    public static SSLSocketFactory getAllHostsValidSocketFactory() throws NoSuchAlgorithmException,
            KeyManagementException {
        if (sAllHostsValidSocketFactory == null) {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform's default ones.
            sc.init(null, null, new SecureRandom());
            sAllHostsValidSocketFactory = sc.getSocketFactory();
        }
        return sAllHostsValidSocketFactory;
    }

    public static HostnameVerifier getAllHostsValidVerifier() {
        if (sAllHostsValidVerifier == null) {
            // Caches the platform's default verifier, so later changes to the default do not reach
            // requests made after the first call.
            sAllHostsValidVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }
        return sAllHostsValidVerifier;
    }
}
