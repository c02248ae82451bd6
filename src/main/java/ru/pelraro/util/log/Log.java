/*
 * Wraps android.util.Log for one class with a fixed tag and a lowest level. getLog reads both from
 * the class's runtime annotation once. Each level method then passes its message to a single
 * filter that drops anything below that level and prints the rest under the tag.
 */
package ru.pelraro.util.log;

/**
 * Logger of one class. Tag and level come from the class's @LogConfig; a class without it logs
 * everything under its simple name.
 */
public class Log {

    private final String mTag;
    private final Level mLevel;

    private Log(String tag, Level level) {
        mTag = tag;
        mLevel = level;
    }

    /**
     * The annotation is looked up on this class only. A class without it gets level V, the lowest,
     * so every message is printed.
     */
    public static Log getLog(Class<?> clazz) {
        LogConfig config = clazz.getAnnotation(LogConfig.class);
        return config != null
                ? new Log(config.logTag(), config.logLevel())
                : new Log(clazz.getSimpleName(), Level.V);
    }

    public void d(String msg) {
        log(Level.D, msg, null);
    }

    public void d(String msg, Throwable tr) {
        log(Level.D, msg, tr);
    }

    public void i(String msg) {
        log(Level.I, msg, null);
    }

    public void w(String msg) {
        log(Level.W, msg, null);
    }

    public void e(String msg) {
        log(Level.E, msg, null);
    }

    public void e(String msg, Throwable tr) {
        log(Level.E, msg, tr);
    }

    private void log(Level level, String msg, Throwable tr) {
        // Compares by enum declaration order, V < D < I < W < E. For example, a logger configured
        // with W prints only w and e calls.
        if (level.compareTo(mLevel) >= 0) {
            // The stack trace goes on the lines after the message, so both reach the log in a
            // single println call.
            String text = tr != null ? msg + '\n' + android.util.Log.getStackTraceString(tr) : msg;
            android.util.Log.println(level.getPriority(), mTag, text);
        }
    }
}
