package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressObserver;

/**
 * A new message is saved as a new draft when edited and sent with the plain builder.
 */
public class NewMailParamsFactory<T> extends MessageParamsFactory<T> {

    public NewMailParamsFactory(ProgressObserver<T> progressListener, String messageId) {
        super(progressListener, messageId);
    }

    @Override
    public SendMailParameters.Builder<T> newEditBuilder() {
        return new DraftNewEditSendMailParameters.Builder<T>();
    }

    @Override
    public SendMailParameters.Builder<T> newSendBuilder() {
        return new SendMailParameters.Builder<T>();
    }
}
