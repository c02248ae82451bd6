package ru.pelraro.mailbox.cmd;

/**
 * A mark set on or cleared from mails or threads. The mark names the server's flag and the stored
 * column, which are the same word.
 */
public enum MarkOperation {
    UNREAD_SET("unread", true),
    UNREAD_UNSET("unread", false),
    FLAG_SET("flagged", true),
    FLAG_UNSET("flagged", false);

    private final String mMark;
    private final boolean mValue;

    MarkOperation(String mark, boolean value) {
        mMark = mark;
        mValue = value;
    }

    public String getMark() {
        return mMark;
    }

    public boolean getValue() {
        return mValue;
    }
}
