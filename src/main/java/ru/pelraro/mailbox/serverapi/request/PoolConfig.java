/*
 * Pairs a Pool with its thread count. For example, NETWORK with 4 makes create build a four-thread
 * executor named NETWORK.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;

import java.util.concurrent.ExecutorService;

import ru.pelraro.util.ExecutorFactory;

/**
 * A named pool of the arbitor and its thread count.
 */
public class PoolConfig {

    private final Pool mPool;
    private final int mPoolSize;

    public PoolConfig(Pool pool, int poolSize) {
        mPool = pool;
        mPoolSize = poolSize;
    }

    public String getPoolName() {
        return mPool.name();
    }

    public ExecutorService create(Context context) {
        return ExecutorFactory.create(context, mPoolSize, getPoolName());
    }
}
