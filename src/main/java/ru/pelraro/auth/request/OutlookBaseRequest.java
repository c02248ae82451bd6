package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.NetworkContext;
import ru.pelraro.mailbox.cmd.server.ResponseProcessor;

/**
 * A request to the Outlook API, which answers by HTTP code rather than a status in the body.
 */
public abstract class OutlookBaseRequest extends NetworkCommand<Object, Object> {

    protected OutlookBaseRequest(Context context, Object params) {
        super(context, params);
    }

    @Override
    protected ResponseProcessor getResponseProcessor(NetworkCommand.Response response, NetworkContext.ResponseData responseData, ResponseDelegate delegate) {
        return new ResponseProcessor(response, delegate);
    }
}
