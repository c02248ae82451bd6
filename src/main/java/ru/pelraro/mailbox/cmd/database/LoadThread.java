/*
 * Looks up one thread row by the thread id and the account login, both taken from the params. A
 * found row is wrapped in a MailThread, put into the MailCache located through Locator, and
 * answered as the item.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.Locator;
import ru.pelraro.mailbox.cmd.server.AccountParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.cache.MailCache;

/**
 * Reads a stored thread of an account by its id into the data manager's thread cache; no item when
 * none is stored.
 */
public class LoadThread extends DbStatusHelper<AccountParams<String>, MailThread, Integer> {

    public LoadThread(Context context, AccountParams<String> params) {
        super(context, params);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailThread, Integer> request(SQLiteDatabase db) {
        // The id is matched only within the params' login, and LIMIT 1 caps the result at one row.
        Cursor cursor = db.query(MailThreadRepresentation.TABLE_NAME, null,
                MailThreadRepresentation.COL_ID + " = ? AND " + MailThreadRepresentation.COL_ACCOUNT + " = ?",
                new String[]{getParams().getParams(), getParams().getLogin()}, null, null, null, "1");
        MailThread thread;
        try {
            // The row is read before the cursor is closed. Null here means no row matched, and the
            // cache is then left untouched.
            thread = cursor.moveToFirst() ? new MailThread(MailThreadRepresentation.fromCursor(cursor)) : null;
        } finally {
            cursor.close();
        }
        if (thread != null) {
            Locator.from(getContext()).locate(MailCache.class).getMailThreadsCache().put(thread);
        }
        return AsyncDbHandler.CommonResponse.item(thread);
    }
}
