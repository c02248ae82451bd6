package ru.pelraro.mailapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands Android the sync adapter; one subclass a sync authority, each declared in the manifest with
 * its res/xml sync-adapter file.
 */
public class SyncAdapterService extends Service {
    private MailSyncAdapter mAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        mAdapter = new MailSyncAdapter(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAdapter.getSyncAdapterBinder();
    }

    public static class SendMessages extends SyncAdapterService {
    }

    public static class LocalPushes extends SyncAdapterService {
    }

    public static class Offline extends SyncAdapterService {
    }

    public static class Advertising extends SyncAdapterService {
    }
}
