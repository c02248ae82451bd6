/*
 * Applies one mark operation, a column name and a value, to the rows of the given login. For
 * mails, the ids are matched directly in the mail table. For threads, the thread rows are updated
 * first, and then the mails whose ids appear in each thread's list rows, keyed by containerOf with
 * KIND_THREAD. The answer adds the updated thread rows to the updated mail rows, and each table
 * that was updated has its content URI notified.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.server.MarkCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Sets a mark on stored mails, or on stored threads and the stored mails of those threads.
 */
public class UpdateMarks extends DbStatusHelper<String[], Void, Integer> {

    private final String mLogin;
    private final String mKind;
    private final MarkOperation mOperation;

    public UpdateMarks(Context context, String login, String kind, MarkOperation operation, String... ids) {
        super(context, ids);
        mLogin = login;
        mKind = kind;
        mOperation = operation;
    }

    @Override
    protected AsyncDbHandler.CommonResponse<Void, Integer> request(SQLiteDatabase db) {
        String[] ids = getParams();
        ContentValues values = new ContentValues();
        values.put(mOperation.getMark(), mOperation.getValue());
        List<String> args = new ArrayList<>();
        args.add(mLogin);
        // One placeholder per id, so 3 ids give "(?,?,?)"; the ids themselves are passed as
        // arguments.
        String in = "(" + repeat("?", ids.length) + ")";
        String mailsWhere = "account = ? AND id IN " + in;
        int count = 0;
        if (MarkCommand.KIND_THREADS.equals(mKind)) {
            args.addAll(Arrays.asList(ids));
            // Here args holds the login followed by the ids, in the order of the placeholders in
            // mailsWhere.
            count += db.update(MailThreadRepresentation.TABLE_NAME, values, mailsWhere, args.toArray(new String[0]));
            // the mails of the threads: those the thread lists hold
            mailsWhere = "account = ? AND id IN (SELECT " + MergeChunkToDb.COL_ITEM_ID + " FROM " + MergeChunkToDb.TABLE_NAME
                    + " WHERE " + MergeChunkToDb.COL_ACCOUNT + " = ? AND " + MergeChunkToDb.COL_CONTAINER + " IN " + in + ")";
            // The subquery needs the login twice, once for the mail's account and once for the
            // list's account, followed by one container key per id; for example, id "7" becomes
            // "thread:7".
            args.clear();
            args.add(mLogin);
            args.add(mLogin);
            for (String id : ids) {
                args.add(MergeChunkToDb.containerOf(MergeChunkToDb.KIND_THREAD, id));
            }
            getContext().getContentResolver().notifyChange(MailThreadRepresentation.getContentUri(), null);
        } else {
            args.addAll(Arrays.asList(ids));
        }
        // Both branches leave mailsWhere and args matched to each other, so a single update covers
        // the mails in either case.
        count += db.update(MailMessage.TABLE_NAME, values, mailsWhere, args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(MailMessage.getContentUri(), null);
        return AsyncDbHandler.CommonResponse.count(count);
    }

    private static String repeat(String item, int times) {
        // The first item needs no comma before it, so the loop starts at 1 and 3 times gives
        // "?,?,?".
        StringBuilder result = new StringBuilder(item);
        for (int i = 1; i < times; i++) {
            result.append(',').append(item);
        }
        return result.toString();
    }
}
