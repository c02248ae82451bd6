package ru.pelraro.mailbox.cmd.server;

/**
 * Takes the status from the JSON body (through the delegate) instead of the HTTP code, as the
 * mail server answers {"status": 200, "body": ...}.
 */
public class JsonResponseProcessor extends ResponseProcessor {

    public JsonResponseProcessor(NetworkCommand.Response response, NetworkCommand<?, ?>.ResponseDelegate delegate) {
        super(response, delegate);
    }

    @Override
    protected String getStatus() {
        return mDelegate.getResponseStatusImpl(mResponse.getBody());
    }
}
