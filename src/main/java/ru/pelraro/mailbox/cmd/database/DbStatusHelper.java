package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Base of every database command. How a database command is written (all areas):
 * <ul>
 * <li>extend DbStatusHelper&lt;P, T, ID&gt; (P params, T the row type, ID its key type) and
 * implement {@link #request(SQLiteDatabase)}: it gets the open mail database (SqliteHelper,
 * the same one MailContentProvider serves) and answers with
 * {@code AsyncDbHandler.CommonResponse.item(..) / list(..) / count(..)};</li>
 * <li>the table is registered with one line in SqliteHelper's entity list;</li>
 * <li>SQL takes values as parameters ({@code ?} with selection args / ContentValues);</li>
 * <li>an SQLException is turned into a failed response here, so callers test
 * {@link #statusOK(Object)}.</li>
 * </ul>
 */
@ExecutionPool(pool = "DB")
@LogConfig(logLevel = Level.D, logTag = "DbStatusHelper")
public abstract class DbStatusHelper<P, T, ID> extends Command<P, AsyncDbHandler.CommonResponse<T, ID>> {

    private static final Log LOG = Log.getLog(DbStatusHelper.class);

    private final Context mContext;

    protected DbStatusHelper(Context context, P params) {
        super(params);
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * True for a database response that did not fail.
     */
    public static boolean statusOK(Object result) {
        return result instanceof AsyncDbHandler.CommonResponse && !((AsyncDbHandler.CommonResponse<?, ?>) result).isFailed();
    }

    public Context getContext() {
        return mContext;
    }

    protected SqliteHelper getHelper() {
        return SqliteHelper.from(mContext);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<T, ID> onExecute() {
        try {
            return request(getHelper().getWritableDatabase());
        } catch (SQLException | IllegalStateException e) {
            LOG.e("database command failed " + this, e);
            return new AsyncDbHandler.CommonResponse<>(e);
        }
    }

    protected abstract AsyncDbHandler.CommonResponse<T, ID> request(SQLiteDatabase db);
}
