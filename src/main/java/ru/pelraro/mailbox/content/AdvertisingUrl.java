package ru.pelraro.mailbox.content;

/**
 * A statistic URL waiting to be sent by the advertising sync.
 */
public class AdvertisingUrl {
    public static final String TABLE_NAME = "advertising_url";
    public static final String COL_URL = "url";
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_URL + " TEXT NOT NULL)";

    private final String mUrl;

    public AdvertisingUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
