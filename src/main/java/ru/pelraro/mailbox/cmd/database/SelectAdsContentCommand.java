package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Reads the stored advertising content of the params' location; the item is null while none is
 * stored.
 */
public abstract class SelectAdsContentCommand<P extends SelectAdsContentCommand.Params<T>, T extends AdvertisingContent<?>>
        extends DbStatusHelper<P, T, String> {

    protected SelectAdsContentCommand(Context context, P params) {
        super(context, params);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<T, String> request(SQLiteDatabase db) {
        Cursor cursor = db.query(AdvertisingContent.TABLE_NAME, null, AdvertisingContent.COL_LOCATION + " = ?",
                new String[]{getParams().getLocation().name()}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return AsyncDbHandler.CommonResponse.item(null);
            }
            T content = getParams().createContent(
                    new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow(AdvertisingContent.COL_DATA))),
                    cursor.getLong(cursor.getColumnIndexOrThrow(AdvertisingContent.COL_LAST_REFRESH)));
            return AsyncDbHandler.CommonResponse.item(onContentRead(db, content));
        } catch (JSONException e) {
            return new AsyncDbHandler.CommonResponse<>(e);
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds what is stored apart from the content.
     */
    protected T onContentRead(SQLiteDatabase db, T content) {
        return content;
    }

    /**
     * Which advertising to load: its location, the kind of content stored for it, and the command
     * that reads it. The server is asked for the same location.
     */
    public abstract static class Params<T extends AdvertisingContent<?>> {
        @Param(method = HttpMethod.GET, name = "location")
        private final Advertising.Location mLocation;

        protected Params(Advertising.Location location) {
            mLocation = location;
        }

        public Advertising.Location getLocation() {
            return mLocation;
        }

        public abstract SelectAdsContentCommand<?, T> createSelectCmd(Context context);

        /**
         * The content from its JSON form, as the server gives it.
         */
        public abstract T createContent(JSONObject data, long lastRefresh) throws JSONException;
    }
}
