package ru.pelraro.mailbox.cmd.server;

/**
 * Turns a response into the command's status by its HTTP code: 200 is handed to the delegate as
 * success, 423 (locked) as a protected folder, any other code as an error.
 */
public class ResponseProcessor {
    static final String STATUS_OK = "200";
    static final String STATUS_FOLDER_ACCESS_DENIED = "423";

    protected final NetworkCommand.Response mResponse;
    protected final NetworkCommand<?, ?>.ResponseDelegate mDelegate;

    public ResponseProcessor(NetworkCommand.Response response, NetworkCommand<?, ?>.ResponseDelegate delegate) {
        mResponse = response;
        mDelegate = delegate;
    }

    protected String getStatus() {
        return String.valueOf(mResponse.getCode());
    }

    public CommandStatus<?> process() {
        String status = getStatus();
        mResponse.setStatus(status);
        if (STATUS_OK.equals(status)) {
            return mDelegate.onResponseOk(mResponse);
        } else if (STATUS_FOLDER_ACCESS_DENIED.equals(status)) {
            return mDelegate.onFolderAccessDenied();
        }
        return mDelegate.onError(mResponse);
    }
}
