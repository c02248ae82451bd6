/*
 * Checks a list of addresses against the account's server address book in chunks of 20, one
 * chained request per chunk. The constructor queues the first chunk. For each OK CheckEmails
 * result, onExecuteCommand moves mChecked forward, adds the found addresses to mFound and reports
 * progress. It then either queues the next chunk or sets an OK result with everything found.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.PathSegments;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks the server's address book of the account which of the senders it holds, a chunk of
 * addresses per request. After each chunk the observer hears how far the check is and what was
 * found; the result is OK with every address found. The senders of threads and of mails are
 * checked alike.
 */
public class GetEmailsInAddressbookCmd extends MailboxCommandBase {

    private static final int CHUNK_SIZE = 20;

    private final ProgressObserver<ProgressData> mProgressObserver;
    private final List<String> mEmails;
    /**
     * Collects the found addresses of every OK chunk; the final result is an unmodifiable view of
     * this list.
     */
    private final List<String> mFound = new ArrayList<>();
    /**
     * Count of addresses whose chunk came back OK, which is also the start index of the next
     * chunk.
     */
    private int mChecked;

    private GetEmailsInAddressbookCmd(Context context, MailboxContext mailboxContext,
                                      ProgressObserver<ProgressData> progressObserver, String... emails) {
        super(context, mailboxContext);
        mProgressObserver = progressObserver;
        mEmails = Arrays.asList(emails);
        // Only the first chunk is queued here; each later one is queued from onExecuteCommand
        // after the previous one succeeded, so the requests run one after another.
        addNextChunk();
    }

    public static GetEmailsInAddressbookCmd createForThreads(Context context, MailboxContext mailboxContext,
                                                             ProgressObserver<ProgressData> progressObserver, String... emails) {
        return new GetEmailsInAddressbookCmd(context, mailboxContext, progressObserver, emails);
    }

    public static GetEmailsInAddressbookCmd createForMails(Context context, MailboxContext mailboxContext,
                                                           ProgressObserver<ProgressData> progressObserver, String... emails) {
        // Builds exactly the same command as createForThreads.
        return new GetEmailsInAddressbookCmd(context, mailboxContext, progressObserver, emails);
    }

    private void addNextChunk() {
        // Takes up to CHUNK_SIZE addresses starting at mChecked: with 45 addresses the chunks are
        // 0-20, 20-40 and 40-45. With no addresses the chunk is empty, but a request is still
        // queued.
        List<String> chunk = mEmails.subList(mChecked, Math.min(mChecked + CHUNK_SIZE, mEmails.size()));
        addCommand(new CheckEmails(mContext, new CheckEmails.Params(getMailboxContext(), chunk)));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        // A chunk that is not OK queues nothing more and sets no result here, so the check stops
        // at that chunk.
        if (command instanceof CheckEmails && CommandStatusHelper.statusOK(result)) {
            // Clamped to the list size, so for 45 addresses progress reports 20, 40 and then 45;
            // with an empty list it stays 0, and the first OK result ends the check with an empty
            // list.
            mChecked = Math.min(mChecked + CHUNK_SIZE, mEmails.size());
            mFound.addAll(((CheckEmails) command).getOkData((CommandStatus<?>) result));
            if (mProgressObserver != null) {
                mProgressObserver.updateProgress(new ProgressData(mChecked));
            }
            if (mChecked < mEmails.size()) {
                addNextChunk();
            } else {
                setResult(new CommandStatus.OK<>(Collections.unmodifiableList(mFound)));
            }
        }
        return result;
    }

    public static class ProgressData {
        private final int mChecked;

        public ProgressData(int checked) {
            mChecked = checked;
        }

        public int getChecked() {
            return mChecked;
        }
    }

    /**
     * One request: the addresses of the chunk the address book holds.
     */
    @PathSegments(segments = {"api", "v1", "addressbook", "check"})
    static class CheckEmails extends NetworkCommand<CheckEmails.Params, List<String>> {

        CheckEmails(Context context, Params params) {
            super(context, params);
        }

        @Override
        protected List<String> onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
            try {
                // Expects the found addresses under body.found; a missing key or wrong type throws
                // JSONException, which fails the request as a PostExecuteException.
                JSONArray found = new JSONObject(response.getBody()).getJSONObject("body").getJSONArray("found");
                List<String> emails = new ArrayList<>();
                for (int i = 0; i < found.length(); i++) {
                    emails.add(found.getString(i));
                }
                return emails;
            } catch (JSONException e) {
                throw new NetworkCommand.PostExecuteException(e);
            }
        }

        static class Params extends ServerCommandEmailParams {
            @Param(method = HttpMethod.POST, name = "emails")
            private final String mEmails;

            Params(MailboxContext mailboxContext, List<String> emails) {
                super(mailboxContext);
                // The whole chunk goes as one comma-joined POST field, e.g. addresses a and b
                // become "a,b".
                mEmails = TextUtils.join(",", emails);
            }
        }
    }
}
