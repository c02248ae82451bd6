/*
 * Holds one profile and a changeable folder id for the mailbox in use; feature checks and the
 * transport both come from the profile's transport type.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.TransportType;

public class BaseMailboxContext implements MailboxContext {

    private final MailboxProfile mProfile;
    /**
     * Stays 0 until setFolder is called, which is the same id CommonDataManager falls back to.
     */
    private long mFolderId;

    public BaseMailboxContext(MailboxProfile profile) {
        mProfile = profile;
    }

    @Override
    public MailboxProfile getProfile() {
        return mProfile;
    }

    @Override
    public long getFolderId() {
        return mFolderId;
    }

    public void setFolder(long folderId) {
        mFolderId = folderId;
    }

    @Override
    public boolean isFeatureSupported(MailFeature feature) {
        // With no profile, no feature is supported; getTransport needs a non-null profile.
        return mProfile != null && mProfile.getTransportType().isFeatureSupported(feature);
    }

    @Override
    public TransportType getTransport() {
        return mProfile.getTransportType();
    }
}
