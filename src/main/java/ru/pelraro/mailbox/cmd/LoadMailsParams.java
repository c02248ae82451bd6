/*
 * Immutable description of one page request: account context, container id, offset and limit.
 * Equality is built from the profile's login instead of the context object, so params from two
 * contexts with the same login compare equal.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Which page of which container (folder, thread, search) of an account to load. Equal params of
 * one account make equal commands.
 */
public class LoadMailsParams<ID> {

    private final MailboxContext mMailboxContext;
    private final ID mContainerId;
    private final int mOffset;
    private final int mLimit;

    public LoadMailsParams(MailboxContext mailboxContext, ID containerId, int offset, int limit) {
        mMailboxContext = mailboxContext;
        mContainerId = containerId;
        mOffset = offset;
        mLimit = limit;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    public ID getContainerId() {
        return mContainerId;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getLimit() {
        return mLimit;
    }

    private String getLogin() {
        return mMailboxContext.getProfile().getLogin();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LoadMailsParams)) {
            return false;
        }
        LoadMailsParams<?> other = (LoadMailsParams<?>) o;
        // The container id and the profile login must be non-null, since both are dereferenced
        // here.
        return mOffset == other.mOffset && mLimit == other.mLimit && getLogin().equals(other.getLogin())
                && mContainerId.equals(other.mContainerId);
    }

    @Override
    public int hashCode() {
        // Folds the same four values that equals uses, with factor 31 and wrapping on int
        // overflow: login hash h, container hash c, offset 40 and limit 20 give
        // ((h*31+c)*31+40)*31+20.
        return ((getLogin().hashCode() * 31 + mContainerId.hashCode()) * 31 + mOffset) * 31 + mLimit;
    }

    @Override
    public String toString() {
        // The account is left out of the text, so params of different logins can print alike.
        return "LoadMailsParams{" + mContainerId + ", " + mOffset + ", " + mLimit + "}";
    }
}
