package ru.pelraro.mailbox.cmd.server;

/**
 * How long a request may take to connect and to read its answer.
 */
public class RequestConfig {
    private final int mTimeoutMillis;

    public RequestConfig(int timeoutMillis) {
        mTimeoutMillis = timeoutMillis;
    }

    public int getTimeoutMillis() {
        return mTimeoutMillis;
    }
}
