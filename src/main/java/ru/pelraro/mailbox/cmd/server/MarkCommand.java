/*
 * Sets or clears one mark on several mails, or on every mail of several threads, in one POST. The
 * mark and its value come from a MarkOperation. A successful answer carries no data, so the OK
 * data is null.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sets or clears a mark on mails, or on every mail of threads, on the server.
 */
@PathSegments(segments = {"api", "v1", "mark"})
public class MarkCommand extends NetworkCommand<MarkCommand.Params, Void> {

    // The values for the "kind" param, which tells the server whether the ids are mails or
    // threads.
    public static final String KIND_MAILS = "mails";
    public static final String KIND_THREADS = "threads";

    public MarkCommand(Context context, Params params) {
        super(context, params);
    }

    // OK data is null; callers check only the status.
    @Override
    protected Void onPostExecuteRequest(Response response) {
        return null;
    }

    public static class Params extends ServerCommandEmailParams {
        @Param(method = HttpMethod.POST, name = "kind")
        private final String mKind;
        @Param(method = HttpMethod.POST, name = "ids")
        private final String mIds;
        @Param(method = HttpMethod.POST, name = "mark")
        private final String mMark;
        @Param(method = HttpMethod.POST, name = "value")
        private final boolean mValue;

        /**
         * Ids are joined with commas, so ids "5" and "9" go out as ids=5,9; kind should be one of
         * the two constants.
         */
        public Params(MailboxContext mailboxContext, String kind, MarkOperation operation, String... ids) {
            super(mailboxContext);
            mKind = kind;
            mIds = TextUtils.join(",", ids);
            mMark = operation.getMark();
            // The boolean goes out as the text "true" or "false".
            mValue = operation.getValue();
        }
    }
}
