/*
 * Builds one GetMessageRequest for the mail id held in LoadMessageParams and queues it at
 * construction. The request turns the server's JSON into a MailMessageContent along with its
 * attachments. statusOK lets callers check the outcome afterwards.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.PathSegments;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Loads one mail's content from the server, whoever asked for it; the result is OK with a
 * MailMessageContent.
 */
public class LoadMessageCommand extends MailboxCommandBase {
    public LoadMessageCommand(Context context, MailboxContext mailboxContext, LoadMessageParams params, RequestInitiator initiator) {
        super(context, mailboxContext);
        addCommand(new GetMessageRequest(context, new GetMessageRequest.Params(mailboxContext, params.mMailId)));
    }

    public boolean statusOK() {
        // Applies the shared OK check to this command's current result.
        return CommandStatusHelper.statusOK(getResult());
    }

    public static class LoadMessageParams {
        private final String mMailId;

        public LoadMessageParams(String mailId, String login, SelectMailContent.ContentType... contentTypes) {
            mMailId = mailId;
        }
    }

    @PathSegments(segments = {"api", "v1", "messages", "message"})
    static class GetMessageRequest extends NetworkCommand<GetMessageRequest.Params, MailMessageContent> {

        GetMessageRequest(Context context, Params params) {
            super(context, params);
        }

        @Override
        protected MailMessageContent onPostExecuteRequest(Response response) throws PostExecuteException {
            try {
                // Every field is read from the object under "body"; "id" is required, so a mail
                // without it fails the parse.
                JSONObject body = new JSONObject(response.getBody()).getJSONObject("body");
                MailMessageContent content = new MailMessageContent();
                content.setId(body.getString("id"));
                content.setAccount(getParams().getEmail());
                // Optional text fields use a null default, so absent headers stay null rather than
                // becoming empty strings.
                content.setFrom(body.optString("from", null));
                content.setTo(body.optString("to", null));
                content.setCc(body.optString("cc", null));
                content.setReplyTo(body.optString("reply_to", null));
                content.setSubject(body.optString("subject", null));
                // An absent date gives 0.
                content.setDate(body.optLong("date"));
                content.setAttachLinkGroupId(body.optString("attach_link_group", null));
                // The "html" flag (false when absent) decides whether the "body" text goes to the
                // HTML body or the plain body; the other one is not set here.
                if (body.optBoolean("html")) {
                    content.setBodyHtml(body.optString("body", null));
                } else {
                    content.setBodyPlain(body.optString("body", null));
                }
                // "attaches" must be present, even as an empty array, or the whole mail fails to
                // parse. Each entry needs id, name and size, while content_type may be absent and
                // is then null.
                JSONArray attaches = body.getJSONArray("attaches");
                for (int i = 0; i < attaches.length(); i++) {
                    JSONObject attach = attaches.getJSONObject(i);
                    content.getAttaches().add(new Attach(attach.getString("id"), attach.getString("name"),
                            attach.getLong("size"), attach.optString("content_type", null)));
                }
                return content;
            } catch (JSONException e) {
                // Any JSON error surfaces as a PostExecuteException instead of a partly filled
                // content.
                throw new PostExecuteException(e);
            }
        }

        static class Params extends ServerCommandEmailParams {
            /**
             * Sent as the GET parameter "id" and marked required.
             */
            @Param(method = HttpMethod.GET, name = "id", required = true)
            private final String mMailId;

            Params(MailboxContext mailboxContext, String mailId) {
                super(mailboxContext);
                mMailId = mailId;
            }
        }
    }
}
