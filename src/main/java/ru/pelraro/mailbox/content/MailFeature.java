package ru.pelraro.mailbox.content;

/**
 * Mailbox features that only some transports offer; see TransportType.isFeatureSupported.
 */
public enum MailFeature {
    ATTACHMENTS_SEARCH
}
