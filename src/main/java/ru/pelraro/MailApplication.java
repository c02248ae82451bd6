/*
 * Sets up the process-wide services when Android creates the application. Each shared object is
 * built once and registered in the application's Locator under its type, and only then is the data
 * manager initialized. Other code reaches these objects either through Locator lookups or through
 * the getters here, and both routes see the same instances.
 */
package ru.pelraro;

import android.app.Application;

import ru.pelraro.ads.MyTargetAdsManager;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.cache.MailCache;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.mailbox.serverapi.request.Pool;
import ru.pelraro.mailbox.serverapi.request.PoolConfig;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.push.GcmNetworkManager;
import ru.pelraro.util.push.PushTransport;

/**
 * The program's start: builds the app's shared objects and registers them in Locator, then loads
 * the accounts.
 */
public class MailApplication extends Application {

    private AccountManagerWrapper mAccountManagerWrapper;
    private DefaultDataManagerImpl mDataManager;
    private PushTransport mPushTransport;
    private GcmNetworkManager mGcmNetworkManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Locator.from keys its registries by application context, so any activity or service of
        // the process gets this same registry.
        Locator locator = Locator.from(this);
        mAccountManagerWrapper = new AccountManagerWrapper(this);
        locator.register(AccountManagerWrapper.class, mAccountManagerWrapper);
        locator.register(RequestArbitor.class, new RequestArbitor(this,
                new PoolConfig(Pool.NETWORK, 3), new PoolConfig(Pool.DB, 1)));
        mDataManager = new DefaultDataManagerImpl(this, SqliteHelper.DATABASE_NAME);
        // The single DefaultDataManagerImpl is registered under both DataManager and
        // CommonDataManager, so a lookup by either type returns the same object.
        locator.register(DataManager.class, mDataManager);
        locator.register(CommonDataManager.class, mDataManager);
        locator.register(MailCache.class, mDataManager.getCache());
        // Two unrelated AdsManager types share a simple name, hence the full names here. The
        // content one comes from the data manager, and the other is a separate manager for the ad
        // SDK.
        locator.register(ru.pelraro.mailbox.content.AdsManager.class, mDataManager.getAdsManager());
        locator.register(ru.pelraro.ads.AdsManager.class, new MyTargetAdsManager(this));
        mPushTransport = new PushTransport(this);
        mGcmNetworkManager = new GcmNetworkManager(this);
        // This call comes after every registration, so anything it looks up in Locator is already
        // present.
        mDataManager.initialize();
    }

    /**
     * These fields are null until onCreate has run.
     */
    public DataManager getDataManager() {
        return mDataManager;
    }

    public AccountManagerWrapper getAccountManagerWrapper() {
        return mAccountManagerWrapper;
    }

    public PushTransport getPushTransport() {
        return mPushTransport;
    }

    public GcmNetworkManager getGcmNetworkManager() {
        return mGcmNetworkManager;
    }
}
