/*
 * Creates and upgrades the mail database. ENTITIES pairs each table name with its CREATE TABLE
 * statement, and onCreate runs those statements in list order through createTables. onUpgrade
 * drops every listed table and then runs createTables again. from(Context) returns the helper that
 * MailContentProvider keeps for its authority, cast to this class.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;

/**
 * The one mail database, owned by MailContentProvider. Database commands reach it through
 * {@link #from(Context)} (see DbStatusHelper).
 */
public class SqliteHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "mailbox.db";
    /**
     * SQLiteOpenHelper compares this with the stored version. Raising it makes the framework call
     * onUpgrade on an existing database, which here drops and recreates every table in ENTITIES,
     * so all their rows are lost.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Every table of the database, each with its CREATE TABLE statement.
     * The tables are created in this order, and the database shrink keeps the rows of exactly
     * these tables.
     */
    private static final List<Entity> ENTITIES = Collections.unmodifiableList(Arrays.asList(new Entity[]{
            new Entity(MailboxProfile.TABLE_NAME, MailboxProfile.CREATE_TABLE),
            new Entity(ConfigurationContent.TABLE_NAME, ConfigurationContent.CREATE_TABLE),
            new Entity(SendMessagePersistParams.TABLE_NAME, SendMessagePersistParams.CREATE_TABLE),
            new Entity(AttachInformation.TABLE_NAME, AttachInformation.CREATE_TABLE),
            new Entity(MailMessage.TABLE_NAME, MailMessage.CREATE_TABLE),
            new Entity(MailThreadRepresentation.TABLE_NAME, MailThreadRepresentation.CREATE_TABLE),
            new Entity(MergeChunkToDb.TABLE_NAME, MergeChunkToDb.CREATE_TABLE),
            new Entity(AdvertisingContent.TABLE_NAME, AdvertisingContent.CREATE_TABLE),
            new Entity(AdvertisingBanner.TABLE_NAME, AdvertisingBanner.CREATE_TABLE),
            new Entity(AdvertisingUrl.TABLE_NAME, AdvertisingUrl.CREATE_TABLE),
    }));

    /**
     * A fixed pair of a table name and its creation SQL: the name feeds the DROP in onUpgrade, and
     * the SQL feeds createTables.
     */
    public static class Entity {
        private final String mTableName;
        private final String mCreateSql;

        public Entity(String tableName, String createSql) {
            mTableName = tableName;
            mCreateSql = createSql;
        }

        public String getTableName() {
            return mTableName;
        }

        public String getCreateSql() {
            return mCreateSql;
        }
    }

    /**
     * The name is the database file handed to SQLiteOpenHelper; with a null cursor factory the
     * framework uses its default one.
     */
    public SqliteHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
    }

    public static List<Entity> getEntities() {
        return ENTITIES;
    }

    /**
     * The cast succeeds only when MailContentProvider.getDataBaseHelper returns a SqliteHelper for
     * this authority; any other helper type throws ClassCastException here.
     */
    public static SqliteHelper from(Context context) {
        return (SqliteHelper) MailContentProvider.getDataBaseHelper(context, MailContentProvider.AUTHORITY);
    }

    /**
     * Static, so code holding only a SQLiteDatabase can build the schema. Statements run in
     * ENTITIES order, and a statement that fails throws SQLException out of the loop, leaving the
     * later tables uncreated.
     */
    public static void createTables(SQLiteDatabase db) {
        for (Entity entity : ENTITIES) {
            db.execSQL(entity.getCreateSql());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are dropped by name whatever oldVersion and newVersion are; IF EXISTS lets a
        // table missing from the old schema pass without error.
        for (Entity entity : ENTITIES) {
            db.execSQL("DROP TABLE IF EXISTS " + entity.getTableName());
        }
        createTables(db);
    }
}
