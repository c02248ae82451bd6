/*
 * Runs each sync Android requests by choosing one mail task from the authority string, with a
 * mailbox context built from the sync account's name. Every command goes through the shared
 * request arbitor, and the adapter blocks on its future, so the work of one sync runs in sequence
 * on the sync thread. The inbox poll has three steps: a server load, a content-resolver query of
 * stored ids, and then a push insert only when there is something new. An interrupted or failed
 * command future is logged, not rethrown, so the sync just ends.
 */
package ru.pelraro.mailapp.service;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.InsertPushCommand;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.SendAdvertisingUrlsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.LoadMailsCommand;
import ru.pelraro.mailbox.cmd.server.SyncMailsCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.MessagesLoader;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Performs the syncs the app asks Android for, by authority: the outbox retry, the local push poll
 * of an account's inbox, the first page of a folder for offline reading, and the ad statistics.
 * The commands run through the arbitor, one after another on the sync thread.
 */
@LogConfig(logLevel = Level.D, logTag = "MailSyncAdapter")
public class MailSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final Log LOG = Log.getLog(MailSyncAdapter.class);

    public MailSyncAdapter(Context context) {
        // Passing true lets the framework mark an account whose syncability is unknown as
        // syncable, with no separate initialization sync.
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Built for every authority, even the branches that ignore it, from the Android account's
        // name.
        MailboxContext mailbox = new BaseMailboxContext(new MailboxProfile(account.name));
        try {
            // An authority that matches no case does nothing.
            switch (authority) {
                case "com.my.mail.send_messages":
                    SendMailService.ensureRunning(getContext());
                    break;
                case "com.my.mail.local_pushes":
                    pollInbox(mailbox);
                    break;
                case "com.my.mailbox.offline":
                    // The folder id comes from sync_folder_extra; Bundle.getLong gives 0 when it
                    // is absent, the same folder id pollInbox loads. Offset is 0 and the limit is
                    // one page. A sync_type_extra equal to sync_type_threads selects the thread
                    // merge kind; anything else, including no extra, selects the folder kind.
                    run(new SyncMailsCommand<>(getContext(), new LoadMailsParams<>(mailbox, extras.getLong("sync_folder_extra"), 0,
                            MessagesLoader.LIMIT_FOR_ONE_PAGE), "sync_type_threads".equals(extras.getString("sync_type_extra"))
                            ? MergeChunkToDb.KIND_THREADS : MergeChunkToDb.KIND_FOLDER, null));
                    break;
                case "com.my.mailbox.content.advertising":
                    run(new SendAdvertisingUrlsCommand(getContext()));
                    break;
            }
        } catch (InterruptedException | ExecutionException e) {
            // The failure is only logged; this method records nothing in syncResult.
            LOG.e("sync of " + authority + " failed", e);
        }
    }

    /**
     * Loads the first page of the inbox and hands the mails of which the account has no stored row
     * to a push insert, whose controller cancels the list syncs in flight and replays them after it.
     */
    private void pollInbox(MailboxContext mailbox) throws InterruptedException, ExecutionException {
        // Folder 0, offset 0, one page, merged as a folder listing.
        LoadMailsCommand load = new LoadMailsCommand(getContext(), new LoadMailsCommand.Params(MergeChunkToDb.KIND_FOLDER,
                new LoadMailsParams<>(mailbox, 0L, 0, MessagesLoader.LIMIT_FOR_ONE_PAGE)));
        CommandStatus<?> status = run(load);
        // A non-OK load status ends the poll before the database is read, so no push is inserted.
        if (!CommandStatusHelper.statusOK(status)) {
            return;
        }
        Set<String> stored = new HashSet<>();
        // Collects the ids of every stored message of this account, in any folder, so mails
        // already stored by any sync are not pushed again.
        Cursor cursor = getContext().getContentResolver().query(MailMessage.getContentUri(), new String[]{MailMessage.COL_ID},
                MailMessage.COL_ACCOUNT + " = ?", new String[]{mailbox.getProfile().getLogin()}, null);
        try {
            while (cursor.moveToNext()) {
                stored.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        List<MailMessage> fresh = new ArrayList<>();
        // Keeps the server's order. For example, if ids a, b and c are loaded and a and c are
        // stored, only b is left.
        for (MailMessage mail : load.getOkData(status)) {
            if (!stored.contains(mail.getId())) {
                fresh.add(mail);
            }
        }
        // When every loaded mail is already stored, no insert command runs.
        if (!fresh.isEmpty()) {
            run(new InsertPushCommand(getContext(), fresh));
        }
    }

    /**
     * Submits through the arbitor's default path and blocks on get(). For LoadMailsCommand the
     * value returned is its CommandStatus.
     */
    private <R> R run(Command<?, R> command) throws InterruptedException, ExecutionException {
        return RequestArbitor.from(getContext()).submitDefault(command).get();
    }
}
