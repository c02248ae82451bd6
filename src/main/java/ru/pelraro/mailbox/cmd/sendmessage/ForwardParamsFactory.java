/*
 * Supplies builders for forwarding. Sending uses ForwardSendMailParameters, while editing reuses
 * DraftNewEditSendMailParameters; MessageParamsFactory then fills in the listener and message id.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressObserver;

public class ForwardParamsFactory<T> extends MessageParamsFactory<T> {

    public ForwardParamsFactory(ProgressObserver<T> progressListener, String messageId) {
        super(progressListener, messageId);
    }

    @Override
    public SendMailParameters.Builder<T> newEditBuilder() {
        return new DraftNewEditSendMailParameters.Builder();
    }

    @Override
    public SendMailParameters.Builder<T> newSendBuilder() {
        return new ForwardSendMailParameters.Builder();
    }
}
