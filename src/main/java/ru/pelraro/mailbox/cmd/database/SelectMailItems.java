/*
 * Reads a list written by MergeChunkToDb back in position order. It joins the item table to the
 * mail_list rows for the account and the container key, pages them with limit and offset, and
 * builds each row into a thread or a mail. The kind picks both the table and the row type, so the
 * caller's T must match: MailThreadRepresentation for KIND_THREADS and MailMessage for any other
 * kind.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Reads a page of a stored list (see MergeChunkToDb) in its order: mails, or the threads of a
 * folder.
 */
public class SelectMailItems<T, ID> extends DbStatusHelper<LoadMailsParams<ID>, T, Integer> {

    private final String mKind;

    public SelectMailItems(Context context, LoadMailsParams<ID> params, String kind) {
        super(context, params);
        mKind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected AsyncDbHandler.CommonResponse<T, Integer> request(SQLiteDatabase db) {
        LoadMailsParams<ID> params = getParams();
        boolean threads = MergeChunkToDb.KIND_THREADS.equals(mKind);
        String table = threads ? MailThreadRepresentation.TABLE_NAME : MailMessage.TABLE_NAME;
        List<String> args = new ArrayList<>();
        args.add(params.getMailboxContext().getProfile().getLogin());
        args.add(MergeChunkToDb.containerOf(mKind, params.getContainerId()));
        // For the mail kinds this empty string adds nothing to the query.
        String folder = "";
        if (threads) {
            // A thread whose stored folder no longer equals the container id is left out, even
            // though its slot in the list remains.
            folder = " AND t." + MailThreadRepresentation.COL_FOLDER_ID + " = ?";
            args.add(String.valueOf(params.getContainerId()));
        }
        // In SQLite a negative LIMIT means no limit, so a limit of 0 or less reads the whole list
        // from the offset on. The offset counts joined rows, not stored positions, so a slot whose
        // item is missing or left out shifts the page.
        args.add(String.valueOf(params.getLimit() > 0 ? params.getLimit() : -1));
        args.add(String.valueOf(params.getOffset()));
        // The arguments follow the order of the placeholders: login, container, the optional
        // folder, limit, then offset.
        Cursor cursor = db.rawQuery("SELECT t.* FROM " + table + " t JOIN " + MergeChunkToDb.TABLE_NAME + " l ON t.id = l."
                + MergeChunkToDb.COL_ITEM_ID + " AND t.account = l." + MergeChunkToDb.COL_ACCOUNT + " WHERE l."
                + MergeChunkToDb.COL_ACCOUNT + " = ? AND l." + MergeChunkToDb.COL_CONTAINER + " = ?" + folder
                + " ORDER BY l." + MergeChunkToDb.COL_POSITION + " LIMIT ? OFFSET ?", args.toArray(new String[0]));
        List<T> items = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                items.add((T) (threads ? MailThreadRepresentation.fromCursor(cursor) : MailMessage.fromCursor(cursor)));
            }
        } finally {
            cursor.close();
        }
        return AsyncDbHandler.CommonResponse.list(items);
    }
}
