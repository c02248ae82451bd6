package ru.pelraro.fragments.mailbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rule of a mail filter as the filter screen builds it: mails from these senders are moved to
 * the folder, and marked read when asked.
 */
public class FilterParameters {

    private final List<String> mSenders;
    private final long mFolderId;
    private final boolean mMarkAsRead;

    public FilterParameters(List<String> senders, long folderId, boolean markAsRead) {
        mSenders = Collections.unmodifiableList(new ArrayList<>(senders));
        mFolderId = folderId;
        mMarkAsRead = markAsRead;
    }

    public List<String> getSenders() {
        return mSenders;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public boolean isMarkAsRead() {
        return mMarkAsRead;
    }
}
