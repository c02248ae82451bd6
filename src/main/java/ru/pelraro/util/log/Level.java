package ru.pelraro.util.log;

/**
 * Log levels, from the most verbose; each maps to the android.util.Log priority of the same name.
 */
public enum Level {
    V(android.util.Log.VERBOSE),
    D(android.util.Log.DEBUG),
    I(android.util.Log.INFO),
    W(android.util.Log.WARN),
    E(android.util.Log.ERROR);

    private final int mPriority;

    Level(int priority) {
        mPriority = priority;
    }

    int getPriority() {
        return mPriority;
    }
}
