package ru.pelraro.mailbox.cmd.attachments;

/**
 * Something that uploads the attachments of a message and tells how far it got.
 */
public interface UploadProgress {

    /**
     * Bytes uploaded out of the total, and whether uploading still goes on.
     */
    class AttachmentProgress {
        private final long mUploaded;
        private final long mTotal;
        private final boolean mUploading;

        public AttachmentProgress(long uploaded, long total, boolean uploading) {
            mUploaded = uploaded;
            mTotal = total;
            mUploading = uploading;
        }

        public long getUploaded() {
            return mUploaded;
        }

        public long getTotal() {
            return mTotal;
        }

        public boolean isUploading() {
            return mUploading;
        }

        public boolean isCompleted() {
            return mUploaded >= mTotal;
        }
    }
}
