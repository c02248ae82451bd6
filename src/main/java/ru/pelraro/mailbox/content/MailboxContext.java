package ru.pelraro.mailbox.content;

/**
 * The account (and folder) a command works on.
 */
public interface MailboxContext {

    MailboxProfile getProfile();

    long getFolderId();

    boolean isFeatureSupported(MailFeature feature);

    TransportType getTransport();
}
