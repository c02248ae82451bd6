/*
 * Downloads a mail's attachments one after another, as a group of Download requests queued in the
 * constructor. After each download succeeds, the group writes its bytes to a file named after the
 * attachment in the target folder. It then sets the group result to OK with all files so far and
 * tells the observer the count. A failed download or write removes the remaining requests, so the
 * group result is that failure.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Downloads attachments of a mail, by their names, into a folder, one after another; the observer
 * hears each file written. The first failure ends the load. The result holds the files.
 */
public class LoadAttachesCommand extends MailboxCommandBase {

    /**
     * The directory the files are written into; it is created when missing.
     */
    private final String mFolder;
    private final ProgressObserver<ProgressData> mProgressObserver;
    /**
     * Grows by one file per written attachment; the OK result holds this very list.
     */
    private final List<File> mFiles = new ArrayList<>();

    public LoadAttachesCommand(Context context, MailboxContext mailboxContext, Collection<AttachInformation> attaches,
                               String folder, String originalId, String subject, ProgressObserver<ProgressData> progressObserver) {
        super(context, mailboxContext);
        mFolder = folder;
        mProgressObserver = progressObserver;
        // One request per attachment, in the collection's order; an empty collection queues
        // nothing.
        for (AttachInformation attach : attaches) {
            addCommand(new Download(context, new Download.Params(mailboxContext, originalId, attach.getName())));
        }
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        // The superclass has already made the download's status the group result.
        T result = super.onExecuteCommand(command);
        // On failure the group result stays the download's failed status, and the attachments not
        // yet loaded are dropped.
        if (!CommandStatusHelper.statusOK(result)) {
            removeAllCommands();
            return result;
        }
        // Each file is named after its attachment, so two attachments with the same name write to
        // the same file.
        File file = new File(mFolder, ((Download) command).getParams().mName);
        try {
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                // The OK data of a Download is the decoded byte array.
                out.write((byte[]) ((CommandStatus<?>) result).getData());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A write failure replaces the group result with an ERROR that holds the exception
            // text.
            setResult(new CommandStatus.ERROR<>(e.toString()));
            removeAllCommands();
            return result;
        }
        mFiles.add(file);
        // Set after every file, so after two of three files the result is OK with two files, and
        // after the last it holds all three.
        setResult(new CommandStatus.OK<>(mFiles));
        if (mProgressObserver != null) {
            // Reports 1, 2, 3 and so on as files are written; the observer may be null.
            mProgressObserver.updateProgress(new ProgressData(mFiles.size()));
        }
        return result;
    }

    /**
     * How many files are written.
     */
    public static class ProgressData {
        /**
         * The count of files written so far.
         */
        private final int mLoaded;

        ProgressData(int loaded) {
            mLoaded = loaded;
        }

        public int getLoaded() {
            return mLoaded;
        }
    }

    /**
     * The bytes of one attachment of a mail.
     */
    @PathSegments(segments = {"api", "v1", "attaches", "get"})
    static class Download extends NetworkCommand<Download.Params, byte[]> {

        Download(Context context, Params params) {
            super(context, params);
        }

        @Override
        protected byte[] onPostExecuteRequest(Response response) throws PostExecuteException {
            try {
                // The "data" string is Base64 text. Bad Base64 makes decode throw
                // IllegalArgumentException, which is caught like a JSON error.
                return Base64.decode(new JSONObject(response.getBody()).getJSONObject("body").getString("data"), Base64.DEFAULT);
            } catch (JSONException | IllegalArgumentException e) {
                throw new PostExecuteException(e);
            }
        }

        static class Params extends ServerCommandEmailParams {
            /**
             * Mail id and attachment name go in the query string, so this request is a GET.
             */
            @Param(method = HttpMethod.GET, name = "id")
            private final String mMailId;
            @Param(method = HttpMethod.GET, name = "name")
            private final String mName;

            Params(MailboxContext mailboxContext, String mailId, String name) {
                super(mailboxContext);
                mMailId = mailId;
                mName = name;
            }
        }
    }
}
