package ru.pelraro.mailbox.content;

/**
 * The advertising of a location with the settings it came with.
 */
public abstract class AdvertisingContent<S extends AdvertisingSettings> {
    public static final String TABLE_NAME = "advertising_content";
    public static final String COL_LOCATION = "location";
    public static final String COL_DATA = "data";
    public static final String COL_LAST_REFRESH = "last_refresh";
    /**
     * One row a location: the content as the server gave it (JSON) and when it was fetched.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + COL_LOCATION + " TEXT PRIMARY KEY, "
            + COL_DATA + " TEXT NOT NULL, " + COL_LAST_REFRESH + " INTEGER NOT NULL)";

    private final S mSettings;

    protected AdvertisingContent(S settings) {
        mSettings = settings;
    }

    public S getSettings() {
        return mSettings;
    }
}
