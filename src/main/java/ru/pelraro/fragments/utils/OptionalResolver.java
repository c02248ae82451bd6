package ru.pelraro.fragments.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Package manager queries whose answer may be missing: a query that fails yields an empty result
 * instead of an exception.
 */
public class OptionalResolver {
    private final PackageManager mPackageManager;

    private OptionalResolver(PackageManager packageManager) {
        mPackageManager = packageManager;
    }

    public static OptionalResolver from(Context context) {
        return new OptionalResolver(context.getPackageManager());
    }

    /**
     * The activities that can handle the intent.
     */
    public Result<List<ResolveInfo>> resolve(Intent intent, int flags) {
        try {
            return new Result<>(mPackageManager.queryIntentActivities(intent, flags));
        } catch (RuntimeException e) {
            return new Result<>(null);
        }
    }

    /**
     * Empty when the package is not installed.
     */
    public Result<Boolean> isPackageInstalled(String packageName, int flags) {
        try {
            return new Result<>(mPackageManager.getPackageInfo(packageName, flags) != null);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return new Result<>(null);
        }
    }

    public static class Result<T> {
        private final T mValue;

        Result(T value) {
            mValue = value;
        }

        public Result<T> orDefault(T defaultValue) {
            return mValue != null ? this : new Result<>(defaultValue);
        }

        public T get() {
            return mValue;
        }
    }
}
