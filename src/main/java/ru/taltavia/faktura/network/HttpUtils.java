/*
 * Helpers for HTTP exchanges: pieces of a multipart POST body, charset detection from the
 * Content-Type header, reading a response stream into text, and adding query parameters. A body
 * starts with getFilePartHeader(), continues with the file bytes and closes with EOF.
 */
package ru.taltavia.faktura.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import ru.taltavia.faktura.network.impl.NetworkConnectionImpl;
import ru.taltavia.faktura.utils.FakturaLog;

/**
 * Class that holds common constants and methods used in HTTP connections
 */
public class HttpUtils {
    public static final String LINE_FEED = "\r\n";
    public static final String BOUNDARY = "******";
    /**
     * Closing delimiter of the multipart body, written after the file bytes.
     */
    public static final String EOF = LINE_FEED + "--" + BOUNDARY + "--" + LINE_FEED;

    private static final String CHARSET_PREFIX = "charset=";

    /**
     * Returns a part of HTTP POST request for uploading attached file
     *
     * @param fileName name of the file
     * @return HTTP POST part with file header
     */
    public static String getFilePartHeader(String fileName) throws UnsupportedEncodingException {
        return  "--" + BOUNDARY + LINE_FEED +
                "Content-Disposition: form-data; name=\"file\"; filename=\"" +
                URLEncoder.encode(fileName, Constants.UTF8_CHARSET) + "\"" + LINE_FEED + LINE_FEED;

    }

    public static Charset getCharset(HttpURLConnection connection) {
        if (connection.getContentType() != null) {
            int startCharset = connection.getContentType().indexOf(CHARSET_PREFIX);
            // A type such as "text/html; charset=utf-8" gives "utf-8". The index must be above 0,
            // so a header that starts with "charset=" falls back to UTF-8.
            if (startCharset > 0) {
                String charset = connection.getContentType().substring(startCharset + CHARSET_PREFIX.length());
                FakturaLog.i(NetworkConnectionImpl.TAG, String.format("Charset = \"%s\". Processing content with Reader", charset));
                // Charset.forName throws for a name it does not know.
                return Charset.forName(charset);
            }
        }

        FakturaLog.i(NetworkConnectionImpl.TAG, "Unable to detect encoding or raw data. Processing content with InputStream");
        return Constants.UTF_8;
    }

    public static String convertStreamToString(InputStream dataFromServerStream, Charset charset)
            throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(dataFromServerStream, charset));
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                // Each line ends in "\n", so CRLF endings become LF and an empty stream gives "".
                sb.append(line).append("\n");
            }
            return sb.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
            // Both the reader and the source stream are closed, even when reading fails.
            dataFromServerStream.close();
        }
    }

    public static String appendParameter(String url, String key, String value) {
        // The value is added as given, not encoded; ("a?x=1", "k", "v") gives "a?x=1&k=v".
        return url + (url.contains("?") ? "&" : "?") + key + "=" + value;
    }
}
