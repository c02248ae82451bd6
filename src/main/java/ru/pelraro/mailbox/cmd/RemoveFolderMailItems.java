/*
 * Empties one folder in three steps. The constructor queues ClearFolderRequest, and only after its
 * OK result does onExecuteCommand queue DeleteLocalMails and then LoadFoldersCmd. If the server
 * request fails, the chain stops there, and the local mails and folder counts stay untouched.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.server.AccountParams;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.PathSegments;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Empties a folder: its mails are deleted on the server, then from the database, and the folders
 * are loaded again for their counts.
 */
public class RemoveFolderMailItems extends MailboxCommandBase {

    /**
     * Kept for the local delete that follows the server's OK.
     */
    private final long mFolderId;

    public RemoveFolderMailItems(Context context, MailboxContext mailboxContext, long folderId) {
        super(context, mailboxContext);
        mFolderId = folderId;
        addCommand(new ClearFolderRequest(context, new ClearFolderRequest.Params(mailboxContext, folderId)));
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof ClearFolderRequest && CommandStatusHelper.statusOK(result)) {
            // Queued ahead of the folders reload.
            addCommand(new DeleteLocalMails(mContext, new AccountParams<>(mFolderId, getLogin())));
            // Reloads the folders through the full LoadFoldersCmd, which refreshes the folders
            // cache and its counts.
            addCommand(new LoadFoldersCmd(mContext, getMailboxContext()));
        }
        return result;
    }

    @PathSegments(segments = {"api", "v1", "folders", "clear"})
    static class ClearFolderRequest extends NetworkCommand<ClearFolderRequest.Params, CommandResult> {

        ClearFolderRequest(Context context, Params params) {
            super(context, params);
        }

        @Override
        protected CommandResult onPostExecuteRequest(NetworkCommand.Response response) {
            // The response body is not read; an empty CommandResult is returned whenever the
            // request got this far.
            return new CommandResult();
        }

        static class Params extends ServerCommandEmailParams {
            /**
             * Sent as the POST field "id".
             */
            @Param(method = HttpMethod.POST, name = "id")
            private final long mFolderId;

            Params(MailboxContext mailboxContext, long folderId) {
                super(mailboxContext);
                mFolderId = folderId;
            }
        }
    }

    /**
     * Deletes the folder's mails and its list of the account.
     */
    private static class DeleteLocalMails extends DbStatusHelper<AccountParams<Long>, MailMessage, Integer> {

        DeleteLocalMails(Context context, AccountParams<Long> params) {
            super(context, params);
        }

        @Override
        protected AsyncDbHandler.CommonResponse<MailMessage, Integer> request(SQLiteDatabase db) {
            String login = getParams().getLogin();
            long folderId = getParams().getParams();
            int count;
            // Both deletes share one transaction, so the mails and the folder's merge records go
            // together or not at all.
            db.beginTransaction();
            try {
                // Matches by account and folder id, with the id passed as a string argument; count
                // holds the number of deleted mails.
                count = db.delete(MailMessage.TABLE_NAME, MailMessage.COL_ACCOUNT + " = ? AND " + MailMessage.COL_FOLDER_ID + " = ?",
                        new String[]{login, String.valueOf(folderId)});
                // Also drops the account's merge records for this folder's container, keyed by
                // containerOf(KIND_FOLDER, folderId).
                db.delete(MergeChunkToDb.TABLE_NAME, MergeChunkToDb.COL_ACCOUNT + " = ? AND " + MergeChunkToDb.COL_CONTAINER + " = ?",
                        new String[]{login, MergeChunkToDb.containerOf(MergeChunkToDb.KIND_FOLDER, folderId)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Observers of mail content are told after the transaction ends, even when no rows
            // were deleted.
            getContext().getContentResolver().notifyChange(MailMessage.getContentUri(), null);
            // Reports only the number of deleted mails, not the number of merge records.
            return AsyncDbHandler.CommonResponse.count(count);
        }
    }
}
