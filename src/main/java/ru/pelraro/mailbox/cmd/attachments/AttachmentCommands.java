/*
 * The constructor builds one UploadAttachCmd per attachment, reading and Base64-encoding every
 * file up front, and sums their sizes into the total. As each child finishes, onExecuteCommand
 * either drops the remaining uploads on a non-OK status or adds that file's size to the uploaded
 * count. In the second case it publishes a fresh immutable progress snapshot. getUploadProgress
 * reads that volatile snapshot, which is replaced whole rather than changed.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.NetworkContext;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.PathSegments;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Uploads the files of a message one by one into its bundle on the server (the bundle is named by
 * the message's bundle id), telling the message's progress listener after each file. A failed
 * upload stops the rest.
 */
public class AttachmentCommands extends MailboxCommandBase implements UploadProgress {
    private final ProgressObserver<AttachmentProgress> mListener;
    /**
     * Sum of the attachment sizes as the editor reports them; it is fixed once the constructor
     * ends.
     */
    private long mTotal;
    /**
     * Volatile and immutable, so a reader on another thread sees either the old snapshot or the
     * new one, whole.
     */
    private volatile AttachmentProgress mProgress;

    public AttachmentCommands(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext);
        mListener = parameters.getProgressListener();
        // Without an editor no uploads are queued, the total stays 0 and the initial progress
        // reports not uploading.
        if (parameters.getAttachmentsEditor() != null) {
            for (AttachInformation attach : parameters.getAttachmentsEditor().getAttaches()) {
                mTotal += attach.getSize();
                // Each file is read while the group is built, so a file that can't be read throws
                // IllegalStateException from the constructor before any upload starts.
                addCommand(new UploadAttachCmd(context, new UploadParams(mailboxContext,
                        parameters.getBundleOrUniqueMessageId(), attach, read(context, attach))));
            }
        }
        // With no attachments this is AttachmentProgress(0, 0, false), which isCompleted also
        // reports as done because 0 >= 0.
        mProgress = new AttachmentProgress(0, mTotal, mTotal > 0);
    }

    public AttachmentProgress getUploadProgress() {
        return mProgress;
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (!CommandStatusHelper.statusOK(result)) {
            // A non-OK status cancels the files still queued; the progress keeps the bytes of the
            // files uploaded before.
            removeAllCommands();
        } else {
            // Adds the size taken from the params, not bytes counted on the wire. For two files of
            // 300 and 700 bytes: after the first, 300 of 1000 and still uploading; after the
            // second, 1000 of 1000 and uploading false.
            long uploaded = mProgress.getUploaded() + ((UploadAttachCmd) command).getParams().mSize;
            mProgress = new AttachmentProgress(uploaded, mTotal, uploaded < mTotal);
            if (mListener != null) {
                mListener.updateProgress(mProgress);
            }
        }
        return result;
    }

    private static String read(Context context, AttachInformation attach) {
        Uri uri = Uri.parse(attach.getUri());
        // A plain path with no scheme, such as /sdcard/a.jpg, is turned into a file URI so the
        // content resolver can open it.
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new File(attach.getUri()));
        }
        try {
            // NO_WRAP keeps the encoded data free of line breaks for the POST field.
            return Base64.encodeToString(NetworkContext.readAll(context.getContentResolver().openInputStream(uri)), Base64.NO_WRAP);
        } catch (IOException e) {
            throw new IllegalStateException("Can't read attachment " + attach.getUri(), e);
        }
    }

    static class UploadParams extends ServerCommandEmailParams {
        @Param(method = HttpMethod.POST, name = "message", required = true)
        private final String mBundleId;
        @Param(method = HttpMethod.POST, name = "name")
        private final String mName;
        @Param(method = HttpMethod.POST, name = "content_type")
        private final String mContentType;
        @Param(method = HttpMethod.POST, name = "data", required = true)
        private final String mData;
        /**
         * Not a request field; it is used only to advance the progress after this file's upload
         * succeeds.
         */
        private final long mSize;

        UploadParams(MailboxContext mailboxContext, String bundleId, AttachInformation attach, String data) {
            super(mailboxContext);
            mBundleId = bundleId;
            mName = attach.getName();
            mContentType = attach.getContentType();
            mData = data;
            mSize = attach.getSize();
        }
    }

    /**
     * Uploads one file; the answer names the attachment on the server.
     */
    @PathSegments(segments = {"api", "v1", "messages", "attach"})
    static class UploadAttachCmd extends NetworkCommand<UploadParams, String> {

        UploadAttachCmd(Context context, UploadParams params) {
            super(context, params);
        }

        @Override
        protected String onPostExecuteRequest(Response response) throws PostExecuteException {
            try {
                return new JSONObject(response.getBody()).getJSONObject("body").getString("id");
            } catch (JSONException e) {
                throw new PostExecuteException(e);
            }
        }
    }
}
