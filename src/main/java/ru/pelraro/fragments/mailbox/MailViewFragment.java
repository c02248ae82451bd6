package ru.pelraro.fragments.mailbox;

/**
 * The mail view screen is not part of this slice; only the header it hands to the data manager is.
 */
public class MailViewFragment {

    /**
     * Names the mail that is shown and the folder it is shown from.
     */
    public static class HeaderInfo {
        private final String mMailMessageId;
        private final long mFolderId;

        public HeaderInfo(String mailMessageId, long folderId) {
            mMailMessageId = mailMessageId;
            mFolderId = folderId;
        }

        public String getMailMessageId() {
            return mMailMessageId;
        }

        public long getFolderId() {
            return mFolderId;
        }
    }
}
