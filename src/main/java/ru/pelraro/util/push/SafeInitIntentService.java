package ru.pelraro.util.push;

import android.app.IntentService;

/**
 * Base of the app's intent services: each start is handled on the service's worker thread.
 */
public abstract class SafeInitIntentService extends IntentService {

    public SafeInitIntentService(String name) {
        super(name);
    }
}
