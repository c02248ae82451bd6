package ru.pelraro.mailbox.content;

import android.content.Context;

import java.io.File;

/**
 * Files of attachments that were fetched from the server to be sent again (as with a forward) are
 * kept in the "remote_attachments" folder of the app's cache until no queued message needs them.
 */
public class AttachmentHelper {

    private AttachmentHelper() {
    }

    public static File getRemoteAttachmentsFolder(Context context) {
        return new File(context.getCacheDir(), "remote_attachments");
    }

    /**
     * Deletes everything under the given subfolder of the remote attachments folder; an empty
     * name clears the whole folder.
     */
    public static void clearRemoteAttachmentsFolder(Context context, String subfolder) {
        File folder = new File(getRemoteAttachmentsFolder(context), subfolder);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
