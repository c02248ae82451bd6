/*
 * Builds RbParams from the slot passed as params, the installed package's version name and the
 * default locale's language code.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

import ru.pelraro.mailbox.cmd.server.RbParams;

/**
 * Collects what the configuration request sends for the slot: the app version and language.
 */
public class RbParamsRequest extends Command<String, RbParams> {

    private final Context mContext;

    public RbParamsRequest(Context context, String slot) {
        super(slot);
        mContext = context;
    }

    @Override
    protected RbParams onExecute() {
        String version;
        try {
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        return new RbParams(getParams(), version, Locale.getDefault().getLanguage());
    }
}
