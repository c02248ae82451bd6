/*
 * Runs in a fixed order: the file is read and Base64-encoded into the avatar param, the inherited
 * request posts it, and onPostExecuteRequest pulls the address out of the reply. Only on an OK
 * status is the address written to the profile in memory, in the accounts cache and in the profile
 * table.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.ContentValues;
import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Uploads the picture at the path as the account's avatar, then stores the new avatar's address
 * in the profile (its row and the loaded profiles); the result is that address. The observer hears
 * the bytes sent before and after the upload.
 */
@PathSegments(segments = {"api", "v1", "user", "avatar"})
public class ChangeAvatarCommand extends NetworkCommand<ChangeAvatarCommand.Params, String> {

    private final ProgressObserver<ProgressData> mProgressObserver;

    public ChangeAvatarCommand(Context context, Params params, ProgressObserver<ProgressData> progressObserver) {
        super(context, params);
        mProgressObserver = progressObserver;
    }

    @Override
    protected CommandStatus<?> onExecute() {
        File file = new File(getParams().mPath);
        try {
            // The param is filled before super.onExecute so the request carries the encoded file,
            // and NO_WRAP keeps the encoding on one line. A read failure returns an ERROR status
            // with the exception message and sends nothing.
            getParams().mAvatar = Base64.encodeToString(read(file), Base64.NO_WRAP);
        } catch (IOException e) {
            return new CommandStatus.ERROR<Object>(e.getMessage());
        }
        // Progress counts raw file bytes: 0 before the request and, for a 20480-byte file, 20480
        // after it, not the longer Base64 length. A failed request reports no second value.
        notifyProgress(0);
        CommandStatus<?> status = super.onExecute();
        if (CommandStatusHelper.statusOK(status)) {
            notifyProgress(file.length());
            storeAvatar((String) status.getData());
        }
        return status;
    }

    private void notifyProgress(long sent) {
        if (mProgressObserver != null) {
            mProgressObserver.updateProgress(new ProgressData(sent));
        }
    }

    private void storeAvatar(String avatar) {
        MailboxProfile profile = getParams().getMailboxContext().getProfile();
        profile.setAvatar(avatar);
        // The cached profile, looked up by login, may be a different object from the mailbox
        // context's one, so both get the address. A login missing from the cache is skipped.
        MailboxProfile loaded = CommonDataManager.from(getContext()).getCache().getAccountsCache().get(profile.getLogin());
        if (loaded != null) {
            loaded.setAvatar(avatar);
        }
        ContentValues values = new ContentValues();
        values.put(MailboxProfile.COL_AVATAR, avatar);
        getContext().getContentResolver().update(MailboxProfile.getContentUri(), values,
                MailboxProfile.COL_LOGIN + " = ?", new String[]{profile.getLogin()});
    }

    private static byte[] read(File file) throws IOException {
        // The buffer is sized from the file length. The loop stops once the buffer is full or read
        // returns -1 at end of stream.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            int count;
            while (offset < data.length && (count = in.read(data, offset, data.length - offset)) > 0) {
                offset += count;
            }
        } finally {
            in.close();
        }
        return data;
    }

    @Override
    protected String onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // The address sits under body.avatar in the JSON reply; a malformed reply or a missing
            // key becomes a PostExecuteException.
            return new JSONObject(response.getBody()).getJSONObject("body").getString("avatar");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandEmailParams {
        /**
         * The path is not a request param; only the encoded avatar is posted.
         */
        private final String mPath;
        // Filled from the file when the command runs.
        @Param(method = HttpMethod.POST, name = "avatar")
        private String mAvatar;

        public Params(MailboxContext mailboxContext, String path) {
            super(mailboxContext);
            mPath = path;
        }
    }

    public static class ProgressData {
        private final long mSent;

        public ProgressData(long sent) {
            mSent = sent;
        }

        public long getSent() {
            return mSent;
        }
    }
}
