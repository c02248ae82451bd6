/*
 * Opens one HttpURLConnection per call and applies the config's single timeout to both connecting
 * and reading. It writes a UTF-8 form body when one is given, then reads the answer into a
 * ResponseData holding the code and text. readAll drains and closes a stream and can also be used
 * on its own. The connection is released in finally whether reading succeeds or throws.
 */
package ru.pelraro.mailbox.cmd.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one HTTP request with the timeouts of its config and reads the whole answer.
 */
public class NetworkContext {
    private final RequestConfig mConfig;

    public NetworkContext(RequestConfig config) {
        mConfig = config;
    }

    /**
     * A null body sends a GET, any other a form-encoded POST.
     */
    public ResponseData execute(URL url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // The same value bounds both phases: 15000 allows up to 15 s to connect, then up to 15
            // s of waiting on each read.
            connection.setConnectTimeout(mConfig.getTimeoutMillis());
            connection.setReadTimeout(mConfig.getTimeoutMillis());
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                // Encoded as UTF-8 to match the charset declared in the Content-Type header.
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // For codes of 400 and up the body comes from the error stream, because getInputStream
            // throws for them. getErrorStream may return null when there is no body, which then
            // yields an empty body string.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new ResponseData(code, in == null ? "" : new String(readAll(in), "UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * All the bytes of the stream; closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream. Each pass copies just the count bytes
            // that were filled, so a short read of 100 bytes appends 100 bytes, not 8192.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The raw HTTP answer.
     */
    public static class ResponseData {
        private final int mCode;
        private final String mBody;

        public ResponseData(int code, String body) {
            mCode = code;
            mBody = body;
        }

        public int getCode() {
            return mCode;
        }

        public String getBody() {
            return mBody;
        }
    }
}
