package ru.pelraro;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service registry of an application: the application registers its shared objects once, and any
 * code holding a context locates them by type.
 */
public class Locator {

    private static final Map<Context, Locator> sLocators = new WeakHashMap<>();

    private final Map<Class<?>, Object> mServices = new ConcurrentHashMap<>();

    public static Locator from(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (sLocators) {
            Locator locator = sLocators.get(app);
            if (locator == null) {
                locator = new Locator();
                sLocators.put(app, locator);
            }
            return locator;
        }
    }

    public <T> void register(Class<T> type, T service) {
        mServices.put(type, service);
    }

    /**
     * Null when nothing is registered under the type.
     */
    public <T> T locate(Class<T> type) {
        return type.cast(mServices.get(type));
    }
}
