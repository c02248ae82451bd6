/*
 * Base for the commands that save a loaded page of mails or threads. Subclasses wrap each loaded
 * object as an Item and supply its table and content URI. Within one transaction, request drops
 * the list's entries at and after the cut-off and upserts each item into its own table. It then
 * appends one mail_list row per item, with consecutive positions. Observers of the item table's
 * URI are notified afterwards, and the answer is the number of items given.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Stores a chunk of a list loaded from the server: the items are written to their table, and the
 * list (folder, threads of a folder, thread, search) holds them at positions from the cut-off on,
 * in place of what it held there before.
 */
public abstract class MergeChunkToDb<I extends MergeChunkToDb.Item<T>, T, ID> extends DbStatusHelper<MergeMailItems.Params<T, ?>, T, ID> {

    public static final String KIND_FOLDER = "folder";
    public static final String KIND_THREADS = "threads";
    public static final String KIND_THREAD = "thread";
    public static final String KIND_SEARCH = "search";

    /**
     * One row per slot of a list, keyed by account, container and position, that points at an item
     * by its id.
     */
    public static final String TABLE_NAME = "mail_list";
    public static final String COL_ACCOUNT = "account";
    public static final String COL_CONTAINER = "container";
    public static final String COL_POSITION = "position";
    public static final String COL_ITEM_ID = "item_id";
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + COL_ACCOUNT + " TEXT NOT NULL, "
            + COL_CONTAINER + " TEXT NOT NULL, " + COL_POSITION + " INTEGER NOT NULL, " + COL_ITEM_ID + " TEXT NOT NULL, "
            + "PRIMARY KEY (" + COL_ACCOUNT + ", " + COL_CONTAINER + ", " + COL_POSITION + "))";

    /**
     * An item as its table stores it.
     */
    public interface Item<T> {
        String getId();

        ContentValues toContentValues();
    }

    private final String mKind;

    protected MergeChunkToDb(Context context, MergeMailItems.Params<T, ?> params, String kind) {
        super(context, params);
        mKind = kind;
    }

    /**
     * The key of a list in the list table, e.g. "folder:0" or "search:text".
     */
    public static String containerOf(String kind, Object containerId) {
        // A MailboxSearch is keyed by its query text, so two searches with the same query share
        // one list. Any other id goes through string concatenation, so a null id gives
        // "folder:null".
        return kind + ":" + (containerId instanceof MailboxSearch ? ((MailboxSearch) containerId).getQuery() : containerId);
    }

    protected abstract I createItem(T item);

    protected abstract String getTableName();

    protected abstract Uri getContentUri();

    @Override
    protected AsyncDbHandler.CommonResponse<T, ID> request(SQLiteDatabase db) {
        MergeMailItems.Params<T, ?> params = getParams();
        String login = params.getLoadParams().getMailboxContext().getProfile().getLogin();
        String container = containerOf(mKind, params.getLoadParams().getContainerId());
        // Positions start at the cut-off and rise by one per item: with a cut-off of 20 and 3
        // items they are 20, 21 and 22.
        int position = params.getCutOff();
        db.beginTransaction();
        try {
            // Every slot from the cut-off on is deleted, not just those about to be written, so a
            // stale tail goes away when the new chunk is shorter than the old one. The items those
            // slots pointed at stay in their table.
            db.delete(TABLE_NAME, COL_ACCOUNT + " = ? AND " + COL_CONTAINER + " = ? AND " + COL_POSITION + " >= ?",
                    new String[]{login, container, String.valueOf(position)});
            for (T loaded : params.getItems()) {
                I item = createItem(loaded);
                // An item already stored under the same key is replaced by the loaded one.
                db.insertWithOnConflict(getTableName(), null, item.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
                ContentValues row = new ContentValues();
                row.put(COL_ACCOUNT, login);
                row.put(COL_CONTAINER, container);
                row.put(COL_POSITION, position++);
                row.put(COL_ITEM_ID, item.getId());
                // The delete above freed every position from the cut-off on, and the positions
                // written here are all different, so these keys cannot collide.
                db.insertOrThrow(TABLE_NAME, null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            // If an insert throws, the transaction was never marked successful, and endTransaction
            // rolls back the delete and every insert, leaving the list as it was.
            db.endTransaction();
        }
        // Only the item table's URI is notified, once the transaction has ended.
        getContext().getContentResolver().notifyChange(getContentUri(), null);
        // The count is the number of items given, whether or not any of them was new.
        return AsyncDbHandler.CommonResponse.count(params.getItems().size());
    }
}
