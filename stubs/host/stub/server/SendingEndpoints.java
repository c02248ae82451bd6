// Stand-in for the mail server: not the real service. The sending endpoints of the
// stand-in: attachment uploads into a message's bundle, saving drafts, sending, redirecting, and
// loading one message; see MailServerStub for how to add one.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class SendingEndpoints {

    static void register(final MailServerStub server) {
        final ServerState state = server.getState();
        // Attachments uploaded for a message not yet saved: "login/bundle" -> attachments.
        final Map<String, List<ServerState.Attachment>> bundles = new ConcurrentHashMap<>();

        server.handleForAccount("/api/v1/messages/attach", (request, account) -> {
            ServerState.Attachment attachment = new ServerState.Attachment(String.valueOf(state.nextId()),
                    request.param("name"), request.param("content_type"), Base64.getDecoder().decode(request.param("data")));
            bundles.computeIfAbsent(account.login + "/" + request.param("message"), key -> new ArrayList<>()).add(attachment);
            return MailServerStub.Reply.ok(new JSONObject().put("id", attachment.id));
        });

        // func_name: "save_draft" keeps the bundle as the draft of that id, "send" sends it (and
        // drops that draft), "redirect" sends the message "redirect_message" on as it is.
        server.handleForAccount("/api/v1/messages/send", (request, account) -> {
            String func = request.param("func_name");
            String bundle = request.param("message");
            if ("redirect".equals(func)) {
                ServerState.Message source = account.findMessage(request.param("redirect_message"));
                if (source == null) {
                    return MailServerStub.Reply.status(400, "The message to redirect is not found");
                }
                if (emails(request.param("To")).isEmpty()) {
                    return MailServerStub.Reply.status(400, "Specify at least one recipient");
                }
                source.forwarded = true;
                deliver(state, source, request.param("To"));
                return MailServerStub.Reply.ok(new JSONObject().put("id", source.id));
            }
            ServerState.Message message = new ServerState.Message(bundle);
            message.from = account.login;
            message.to = request.param("To");
            message.cc = request.param("CC");
            message.bcc = request.param("BCC");
            message.subject = request.param("Subject");
            message.html = "1".equals(request.param("HTMLMessage"));
            message.body = request.param("Body");
            message.inReplyTo = request.param("reply_message");
            message.forwardOf = request.param("forward_message");
            message.unread = false;
            if (!"save_draft".equals(func) && emails(message.to + "," + message.cc + "," + message.bcc).isEmpty()) {
                return MailServerStub.Reply.status(400, "Specify at least one recipient");
            }
            ServerState.Folder drafts = account.getFolder(ServerState.FOLDER_DRAFTS);
            synchronized (account) {
                ServerState.Message draft = find(drafts, bundle);
                if (draft != null) {
                    drafts.messages.remove(draft);
                    message.attachments.addAll(draft.attachments);
                }
            }
            List<ServerState.Attachment> uploaded = bundles.remove(account.login + "/" + bundle);
            if (uploaded != null) {
                message.attachments.addAll(uploaded);
            }
            if ("save_draft".equals(func)) {
                synchronized (account) {
                    drafts.messages.add(message);
                }
                return MailServerStub.Reply.ok(new JSONObject().put("id", message.id));
            }
            ServerState.Message sent = copy(message, String.valueOf(state.nextId()));
            synchronized (account) {
                account.getFolder(ServerState.FOLDER_SENT).messages.add(sent);
            }
            deliver(state, sent, message.to + "," + message.cc + "," + message.bcc);
            return MailServerStub.Reply.ok(new JSONObject().put("id", sent.id));
        });

        server.handleForAccount("/api/v1/messages/message", (request, account) -> {
            ServerState.Message message = account.findMessage(request.param("id"));
            if (message == null) {
                return MailServerStub.Reply.status(400, "The message is not found");
            }
            JSONArray attaches = new JSONArray();
            for (ServerState.Attachment attachment : message.attachments) {
                attaches.put(new JSONObject().put("id", attachment.id).put("name", attachment.name)
                        .put("content_type", attachment.contentType).put("size", attachment.data.length));
            }
            return MailServerStub.Reply.ok(new JSONObject().put("id", message.id).put("from", message.from)
                    .put("to", message.to).put("cc", message.cc).put("reply_to", message.replyTo)
                    .put("subject", message.subject).put("date", message.date).put("html", message.html)
                    .put("body", message.body).put("attaches", attaches).put("attach_link_group", message.id));
        });
    }

    /** A copy of the message into the inbox of each recipient that has an account here. */
    private static void deliver(ServerState state, ServerState.Message message, String recipients) {
        for (String email : emails(recipients)) {
            ServerState.Account recipient = state.getAccount(email);
            if (recipient != null) {
                ServerState.Message received = copy(message, String.valueOf(state.nextId()));
                received.unread = true;
                received.bcc = null;
                synchronized (recipient) {
                    recipient.getFolder(ServerState.FOLDER_INBOX).messages.add(received);
                }
            }
        }
    }

    private static ServerState.Message copy(ServerState.Message source, String id) {
        ServerState.Message copy = new ServerState.Message(id);
        copy.from = source.from;
        copy.to = source.to;
        copy.cc = source.cc;
        copy.bcc = source.bcc;
        copy.subject = source.subject;
        copy.body = source.body;
        copy.html = source.html;
        copy.replyTo = source.replyTo;
        copy.inReplyTo = source.inReplyTo;
        copy.forwardOf = source.forwardOf;
        copy.unread = source.unread;
        copy.attachments.addAll(source.attachments);
        return copy;
    }

    private static ServerState.Message find(ServerState.Folder folder, String id) {
        for (ServerState.Message message : folder.messages) {
            if (message.id.equals(id)) {
                return message;
            }
        }
        return null;
    }

    /** The addresses of an address line ("Name <a@host>, b@host"); "null" parts are skipped. */
    private static List<String> emails(String line) {
        List<String> emails = new ArrayList<>();
        for (String part : line == null ? new String[0] : line.split(",")) {
            part = part.trim();
            int open = part.indexOf('<');
            String email = open < 0 ? part : part.substring(open + 1, part.indexOf('>', open));
            if (email.contains("@")) {
                emails.add(email);
            }
        }
        return emails;
    }
}
