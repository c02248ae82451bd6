/*
 * Builds banner content in two steps. First, Params.createContent parses the stored JSON into
 * settings, banners and statistics, with each banner starting at a close time of 0. Then
 * onContentRead looks up each banner's row in the banner table by id and sets the close time
 * stored there. A banner with no row keeps 0. Params also creates this command, so a params object
 * for a location can build the command that reads its content.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.BannersContent;

/**
 * Reads the stored banners of a location with the close time of each.
 */
public class SelectBannersContent extends SelectAdsContentCommand<SelectBannersContent.Params, BannersContent> {

    public SelectBannersContent(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected BannersContent onContentRead(SQLiteDatabase db, BannersContent content) {
        // One query runs per banner, so content with no banners makes no query.
        for (AdvertisingBanner banner : content.getBanners()) {
            Cursor cursor = db.query(AdvertisingBanner.TABLE_NAME, new String[]{AdvertisingBanner.COL_CLOSE_TIMESTAMP},
                    "_id = ?", new String[]{String.valueOf(banner.getId())}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    // Only the close timestamp column is selected, so it is column 0.
                    banner.setCloseTimestamp(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        return content;
    }

    public static class Params extends SelectAdsContentCommand.Params<BannersContent> {

        public Params(Advertising.Location location) {
            super(location);
        }

        @Override
        public SelectBannersContent createSelectCmd(Context context) {
            return new SelectBannersContent(context, this);
        }

        /**
         * {"settings": {"folders": [ids], "foreground_reload": bool}, "statistics": [..],
         * "banners": [{"id": id, "statistics": [{"type": ActionType, "url": url}, ..]}, ..]}
         */
        @Override
        public BannersContent createContent(JSONObject data, long lastRefresh) throws JSONException {
            JSONObject settings = data.getJSONObject("settings");
            // folders and foreground_reload are required: getJSONArray and getBoolean throw
            // JSONException when the key is missing, and the base command answers that exception
            // as the response.
            JSONArray folders = settings.getJSONArray("folders");
            // A set, so a folder id listed twice counts once.
            Set<Long> allowedFolders = new HashSet<>();
            for (int i = 0; i < folders.length(); i++) {
                allowedFolders.add(folders.getLong(i));
            }
            List<AdvertisingBanner> banners = new ArrayList<>();
            JSONArray items = data.getJSONArray("banners");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // The id is required, while statistics may be absent. The close time stays 0 until
                // onContentRead fills it in from the banner table.
                banners.add(new AdvertisingBanner(item.getLong("id"), readStatistics(item), 0));
            }
            return new BannersContent(
                    new AdvertisingSettingsImpl(lastRefresh, allowedFolders, settings.getBoolean("foreground_reload")),
                    banners, readStatistics(data));
        }

        private static List<AdsStatistic> readStatistics(JSONObject owner) throws JSONException {
            List<AdsStatistic> statistics = new ArrayList<>();
            // optJSONArray gives null for a missing key, so a missing list reads as empty rather
            // than failing. Each entry that is present still needs both type and url.
            JSONArray items = owner.optJSONArray("statistics");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                try {
                    statistics.add(new AdsStatistic(AdsStatistic.ActionType.valueOf(item.getString("type")), item.getString("url")));
                } catch (IllegalArgumentException e) {
                    // An unknown type name makes valueOf throw IllegalArgumentException.
                    // Rethrowing it as JSONException makes the whole read fail, just as malformed
                    // JSON does; for example, type "FOO" fails the content instead of being
                    // skipped.
                    throw new JSONException("Unknown statistic type " + item.getString("type"));
                }
            }
            return statistics;
        }
    }
}
