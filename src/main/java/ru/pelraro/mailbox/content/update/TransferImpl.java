/*
 * Copies every row of each listed entity table from a source database into a target, creating each
 * table in the target before filling it. All writes to the target run in one transaction, so an
 * exception in any table rolls back every table created or filled before it. The source is only
 * read, through one cursor per table.
 */
package ru.pelraro.mailbox.content.update;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import ru.pelraro.mailbox.content.SqliteHelper;

/**
 * Moves the rows of the given entity tables from one database into another, creating the tables
 * there first. Tables not in the list are left behind.
 */
public class TransferImpl {

    private final List<SqliteHelper.Entity> mEntities;

    public TransferImpl(List<SqliteHelper.Entity> entities) {
        mEntities = entities;
    }

    public void transfer(SQLiteDatabase source, SQLiteDatabase target) {
        target.beginTransaction();
        try {
            for (SqliteHelper.Entity entity : mEntities) {
                // If this statement fails, the exception ends the transfer, and the rollback also
                // undoes the earlier tables.
                target.execSQL(entity.getCreateSql());
                copyRows(source, target, entity.getTableName());
            }
            target.setTransactionSuccessful();
        } finally {
            // endTransaction rolls back unless setTransactionSuccessful has run, so a partial copy
            // is never committed.
            target.endTransaction();
        }
    }

    private static void copyRows(SQLiteDatabase source, SQLiteDatabase target, String table) {
        Cursor cursor = source.query(table, null, null, null, null, null, null);
        try {
            ContentValues values = new ContentValues();
            while (cursor.moveToNext()) {
                // One ContentValues object is reused for every row; clearing it drops the previous
                // row's columns.
                values.clear();
                // Each column keeps its storage type: integers as long, floats as double, blobs as
                // bytes, nulls as null, and text through getString.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String column = cursor.getColumnName(i);
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            values.put(column, cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            values.put(column, cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            values.put(column, cursor.getBlob(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            values.putNull(column);
                            break;
                        default:
                            values.put(column, cursor.getString(i));
                    }
                }
                // insertOrThrow throws on a conflict such as a duplicate primary key instead of
                // returning -1, which aborts the whole transfer.
                target.insertOrThrow(table, null, values);
            }
        } finally {
            cursor.close();
        }
    }
}
