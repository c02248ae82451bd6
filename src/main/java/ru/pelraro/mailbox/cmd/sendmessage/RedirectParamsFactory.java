/*
 * Factory for redirects, which can only be sent. newEditBuilder always throws
 * UnsupportedOperationException, so buildEditParams fails for this type, while buildSendParams
 * returns a RedirectParams builder.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressObserver;

public class RedirectParamsFactory<T> extends MessageParamsFactory<T> {

    public RedirectParamsFactory(ProgressObserver<T> progressListener, String messageId) {
        super(progressListener, messageId);
    }

    @Override
    public SendMailParameters.Builder<T> newEditBuilder() {
        throw new UnsupportedOperationException("Draft is not supported for redirect");
    }

    @Override
    public SendMailParameters.Builder<T> newSendBuilder() {
        return new RedirectParams.Builder();
    }
}
