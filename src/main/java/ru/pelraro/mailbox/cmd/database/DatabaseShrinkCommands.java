package ru.pelraro.mailbox.cmd.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.update.TransferImpl;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The steps of a database shrink: copy what the transfer keeps into a new file, then put that
 * file in the database's place. The new file holds no free pages, so it is smaller.
 */
@LogConfig(logLevel = Level.D, logTag = "DatabaseShrinkCommands")
public final class DatabaseShrinkCommands {

    private static final Log LOG = Log.getLog(DatabaseShrinkCommands.class);

    private DatabaseShrinkCommands() {
    }

    public static class DatabaseShrinkOptions {
        private final SQLiteOpenHelper mHelper;
        private final TransferImpl mTransfer;

        public DatabaseShrinkOptions(SQLiteOpenHelper helper, TransferImpl transfer) {
            mHelper = helper;
            mTransfer = transfer;
        }

        public SQLiteOpenHelper getHelper() {
            return mHelper;
        }

        public TransferImpl getTransfer() {
            return mTransfer;
        }
    }

    /**
     * Gives the new file, or null when the copy failed (the database stays as it was).
     */
    public static class CopyToNewDatabase extends Command<DatabaseShrinkOptions, File> {

        public CopyToNewDatabase(DatabaseShrinkOptions options) {
            super(options);
        }

        @Override
        protected File onExecute() {
            SQLiteDatabase source = getParams().getHelper().getWritableDatabase();
            File copy = new File(source.getPath() + ".shrink");
            SQLiteDatabase.deleteDatabase(copy);
            SQLiteDatabase target = SQLiteDatabase.openOrCreateDatabase(copy, null);
            try {
                target.setVersion(source.getVersion());
                getParams().getTransfer().transfer(source, target);
                return copy;
            } catch (RuntimeException e) {
                LOG.e("shrink copy failed", e);
                SQLiteDatabase.deleteDatabase(copy);
                return null;
            } finally {
                target.close();
            }
        }
    }

    public static class ReplaceParams {
        private final DatabaseShrinkOptions mOptions;
        private final File mCopy;

        public ReplaceParams(DatabaseShrinkOptions options, File copy) {
            mOptions = options;
            mCopy = copy;
        }
    }

    /**
     * Closes the helper and moves the copy over the database file; the helper opens the new file
     * on its next use.
     */
    public static class ReplaceDatabase extends Command<ReplaceParams, Boolean> {

        public ReplaceDatabase(ReplaceParams params) {
            super(params);
        }

        @Override
        protected Boolean onExecute() {
            SQLiteOpenHelper helper = getParams().mOptions.getHelper();
            File database = new File(helper.getWritableDatabase().getPath());
            helper.close();
            for (String suffix : new String[]{"-journal", "-wal", "-shm"}) {
                new File(database.getPath() + suffix).delete();
            }
            boolean replaced = getParams().mCopy.renameTo(database);
            if (!replaced) {
                LOG.e("could not replace " + database);
            }
            return replaced;
        }
    }
}
