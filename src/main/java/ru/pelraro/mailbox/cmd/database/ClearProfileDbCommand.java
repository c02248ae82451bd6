/*
 * Walks every registered entity table, asks SQLite for its columns, and deletes by login only in
 * tables that have one of the account column names; other tables are left alone. All deletes run
 * in one transaction, so an exception rolls every table back. Observers of the profile URI are
 * notified only after the commit.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;

/**
 * Deletes every row of the account: in each table that keys its rows by account, the rows of
 * this login. The count is the number of rows deleted.
 */
public class ClearProfileDbCommand extends DbStatusHelper<MailboxProfile, MailboxProfile, String> {

    // The names the tables give their account column.
    private static final List<String> ACCOUNT_COLUMNS = Arrays.asList("login", "account");

    public ClearProfileDbCommand(Context context, MailboxProfile profile) {
        super(context, profile);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailboxProfile, String> request(SQLiteDatabase db) {
        int count = 0;
        String[] login = {getParams().getLogin()};
        db.beginTransaction();
        try {
            for (SqliteHelper.Entity entity : SqliteHelper.getEntities()) {
                // The first matching column in the table's definition wins, so a table with both
                // login and account is cleared by whichever of the two comes first.
                String column = findAccountColumn(db, entity.getTableName());
                if (column != null) {
                    count += db.delete(entity.getTableName(), column + " = ?", login);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Reached only after the transaction committed; an exception thrown above skips the
        // notification.
        getContext().getContentResolver().notifyChange(MailboxProfile.getContentUri(), null);
        return AsyncDbHandler.CommonResponse.count(count);
    }

    private static String findAccountColumn(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                if (ACCOUNT_COLUMNS.contains(name)) {
                    return name;
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
