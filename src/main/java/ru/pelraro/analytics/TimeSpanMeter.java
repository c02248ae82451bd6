package ru.pelraro.analytics;

/**
 * Measures a time span against a limit in seconds: since() gives the span in seconds, and
 * isActive() tells whether the last span went past the limit.
 */
public class TimeSpanMeter {

    private final long mLimitMillis;
    private boolean mActive;

    public TimeSpanMeter(String limitSeconds) {
        mLimitMillis = Long.parseLong(limitSeconds) * 1000L;
    }

    public double since(long elapsedMillis) {
        mActive = elapsedMillis > mLimitMillis;
        return elapsedMillis / 1000.0;
    }

    public boolean isActive() {
        return mActive;
    }
}
