package ru.pelraro.mailbox;

/**
 * What the user types to open a password-protected folder.
 */
public class FolderLoginData {

    private final long mFolderId;
    private final String mPassword;

    public FolderLoginData(long folderId, String password) {
        mFolderId = folderId;
        mPassword = password;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public String getPassword() {
        return mPassword;
    }
}
