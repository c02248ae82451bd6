/*
 * Base for the per-type factories. Subclasses choose which Builder class to create, and this base
 * stamps each new builder with the same progress listener and message id. The returned builder
 * stays open for further setters before build is called.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressObserver;

public abstract class MessageParamsFactory<T> {

    private final ProgressObserver<T> progressListener;

    private final String messageId;

    public MessageParamsFactory(ProgressObserver<T> progressListener, String messageId) {
        this.progressListener = progressListener;
        this.messageId = messageId;
    }

    /**
     * The stored message id is set as the builder's sendingModeMessageId, not as its
     * bundleMessageId; the send variant below does the same.
     */
    public SendMailParameters.Builder<T> buildEditParams() {
        return newEditBuilder()
                .setProgressListener(getProgressListener())
                .setSendingModeMessageId(getMessageId());
    }

    public SendMailParameters.Builder<T> buildSendParams() {
        return newSendBuilder()
                .setProgressListener(getProgressListener())
                .setSendingModeMessageId(getMessageId());
    }

    private ProgressObserver<T> getProgressListener() {
        return progressListener;
    }

    private String getMessageId() {
        return messageId;
    }

    public abstract SendMailParameters.Builder<T> newEditBuilder();

    public abstract SendMailParameters.Builder<T> newSendBuilder();
}
