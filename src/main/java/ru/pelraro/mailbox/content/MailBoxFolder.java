package ru.pelraro.mailbox.content;

/**
 * A folder of one account. Ids below zero are the virtual folders the data manager adds itself.
 */
public class MailBoxFolder {

    private final long mId;
    private final String mName;
    private String mAccountName;
    private int mUnreadCount;
    // Set for a folder that asks its own password before its mails are shown.
    private boolean mAccessRestricted;

    public MailBoxFolder(String name, long id) {
        mName = name;
        mId = id;
    }

    public MailBoxFolder(String accountName, long id, String name) {
        this(name, id);
        mAccountName = accountName;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        mUnreadCount = unreadCount;
    }

    public boolean isAccessRestricted() {
        return mAccessRestricted;
    }

    public void setAccessRestricted(boolean accessRestricted) {
        mAccessRestricted = accessRestricted;
    }
}
