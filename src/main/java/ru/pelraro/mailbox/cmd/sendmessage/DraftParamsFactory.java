/*
 * Supplies builders for editing and sending an existing draft. Edits use
 * DraftEditSendMailParameters and sends use DraftSendMailParameters, and MessageParamsFactory then
 * applies the shared listener and message id.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressObserver;

public class DraftParamsFactory<T> extends MessageParamsFactory<T> {

    public DraftParamsFactory(ProgressObserver<T> progressListener, String messageId) {
        super(progressListener, messageId);
    }

    @Override
    public SendMailParameters.Builder<T> newEditBuilder() {
        return new DraftEditSendMailParameters.Builder();
    }

    @Override
    public SendMailParameters.Builder<T> newSendBuilder() {
        return new DraftSendMailParameters.Builder();
    }
}
