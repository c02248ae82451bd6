/*
 * Parses the server's JSON answer into advertising content and writes the same data to the
 * advertising table through a nested database command, which runs inside the network command's
 * post-processing. The content is built before the store but returned only once the row is
 * written. A JSON error or a failed store both surface as a PostExecuteException, so the caller
 * gets no content that was not persisted.
 */
package ru.pelraro.mailbox.cmd;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.cmd.database.SelectAdsContentCommand;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.PathSegments;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Fetches the advertising of the params' location from the server and stores it, stamped with the
 * time of the fetch, in place of the content stored before.
 */
@PathSegments(segments = {"api", "v1", "ads"})
public class ServerAdsCommand extends NetworkCommand<SelectAdsContentCommand.Params<?>, AdvertisingContent<?>> {

    public ServerAdsCommand(Context context, SelectAdsContentCommand.Params<?> params) {
        super(context, params);
    }

    @Override
    protected AdvertisingContent<?> onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONObject data = new JSONObject(response.getBody()).getJSONObject("body");
            // One timestamp is taken so that the returned content and the stored row carry the
            // same refresh time.
            long lastRefresh = System.currentTimeMillis();
            AdvertisingContent<?> content = getParams().createContent(data, lastRefresh);
            ContentValues values = new ContentValues();
            values.put(AdvertisingContent.COL_LOCATION, getParams().getLocation().name());
            values.put(AdvertisingContent.COL_DATA, data.toString());
            values.put(AdvertisingContent.COL_LAST_REFRESH, lastRefresh);
            // The body is stored as its JSON text under the location's enum name, and
            // StoreContent's response is checked right here before the content is returned.
            AsyncDbHandler.CommonResponse<?, ?> stored = new StoreContent(getContext(), values).execute();
            if (stored.isFailed()) {
                throw new PostExecuteException(stored.getError());
            }
            return content;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    private static class StoreContent extends DbStatusHelper<ContentValues, ContentValues, String> {

        StoreContent(Context context, ContentValues values) {
            super(context, values);
        }

        @Override
        protected AsyncDbHandler.CommonResponse<ContentValues, String> request(SQLiteDatabase db) {
            // With CONFLICT_REPLACE, a new row that clashes with an existing one on a unique or
            // primary key replaces it, so a refetch overwrites instead of failing.
            db.insertWithOnConflict(AdvertisingContent.TABLE_NAME, null, getParams(), SQLiteDatabase.CONFLICT_REPLACE);
            return AsyncDbHandler.CommonResponse.item(getParams());
        }
    }
}
