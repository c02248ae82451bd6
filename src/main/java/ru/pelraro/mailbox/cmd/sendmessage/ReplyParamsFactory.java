/*
 * Supplies builders for replies. Editing uses DraftReplySendMailParameters and sending uses
 * ReplySendMailParameters; MessageParamsFactory then sets the listener and message id.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressObserver;

public class ReplyParamsFactory<T> extends MessageParamsFactory<T> {

    public ReplyParamsFactory(ProgressObserver<T> progressListener, String messageId) {
        super(progressListener, messageId);
    }

    @Override
    public SendMailParameters.Builder<T> newEditBuilder() {
        return new DraftReplySendMailParameters.Builder();
    }

    @Override
    public SendMailParameters.Builder<T> newSendBuilder() {
        return new ReplySendMailParameters.Builder();
    }
}
