package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.NetworkContext;
import ru.pelraro.mailbox.cmd.server.RequestConfig;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Sends each stored statistic URL (a GET) and deletes those sent; one that fails stays for the next
 * advertising sync. The count is the number sent. It runs on the network pool, so its requests don't
 * hold the database thread.
 */
@ExecutionPool(pool = "NETWORK")
public class SendAdvertisingUrlsCommand extends DbStatusHelper<Void, AdvertisingUrl, Long> {

    public SendAdvertisingUrlsCommand(Context context) {
        super(context, null);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<AdvertisingUrl, Long> request(SQLiteDatabase db) {
        Map<String, String> urls = new LinkedHashMap<>();
        Cursor cursor = db.query(AdvertisingUrl.TABLE_NAME, new String[]{"_id", AdvertisingUrl.COL_URL}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                urls.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        int sent = 0;
        for (Map.Entry<String, String> url : urls.entrySet()) {
            if (send(url.getValue())) {
                db.delete(AdvertisingUrl.TABLE_NAME, "_id = ?", new String[]{url.getKey()});
                sent++;
            }
        }
        return AsyncDbHandler.CommonResponse.count(sent);
    }

    private static boolean send(String url) {
        try {
            return new NetworkContext(new RequestConfig(30000)).execute(new URL(url), null).getCode() / 100 == 2;
        } catch (IOException e) {
            return false;
        }
    }
}
