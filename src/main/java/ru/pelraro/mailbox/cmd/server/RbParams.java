/*
 * Carries the slot, app version and language as GET query parameters of the configuration request.
 * The fields reach the request only through their @Param annotations, so they have no getters.
 */
package ru.pelraro.mailbox.cmd.server;

/**
 * What the configuration request tells the server about this client.
 */
public class RbParams {
    @Param(method = HttpMethod.GET, name = "slot")
    private final String mSlot;
    @Param(method = HttpMethod.GET, name = "app_version")
    private final String mAppVersion;
    @Param(method = HttpMethod.GET, name = "lang")
    private final String mLanguage;

    public RbParams(String slot, String appVersion, String language) {
        mSlot = slot;
        mAppVersion = appVersion;
        mLanguage = language;
    }
}
