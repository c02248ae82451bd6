// Stand-in for the mail server: not the real service. The reading, lists and search endpoints of the
// stand-in: mail and thread lists, marks, search sessions, mail and people search, attachment
// links, downloads and saves to the cloud; see MailServerStub for how to add one.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class ReadingEndpoints {

    static void register(final MailServerStub server) {
        // Search sessions: id -> login.
        final Map<Integer, String> sessions = new ConcurrentHashMap<>();
        final AtomicInteger nextSession = new AtomicInteger();
        // Files saved to each account's cloud: login -> "folder/name".
        final Map<String, List<String>> clouds = new ConcurrentHashMap<>();

        // Pages of a list: the mails of a folder ("folder"), the threads of a folder ("threads")
        // or the mails of a thread ("thread"), by "id", "offset" and "limit" (0: all).
        server.handleForAccount("/api/v1/list/", (request, account) -> {
            String list = request.getPath().substring("/api/v1/list/".length());
            String id = request.param("id");
            List<JSONObject> items = new ArrayList<>();
            synchronized (account) {
                if ("thread".equals(list)) {
                    List<Object[]> mails = mails(account);
                    mails.sort(Comparator.comparingLong(mail -> ((ServerState.Message) mail[1]).date));
                    for (Object[] mail : mails) {
                        if (id.equals(threadOf(account, (ServerState.Message) mail[1]))) {
                            items.add(mailJson(account, (Long) mail[0], (ServerState.Message) mail[1]));
                        }
                    }
                } else {
                    ServerState.Folder folder = account.getFolder(Long.parseLong(id));
                    if (folder == null) {
                        return MailServerStub.Reply.status(400, "No such folder");
                    }
                    if (folder.password != null && !account.openedFolders.contains(folder.id)) {
                        return MailServerStub.Reply.status(423, "The folder is protected");
                    }
                    List<ServerState.Message> messages = new ArrayList<>(folder.messages);
                    messages.sort(Comparator.comparingLong((ServerState.Message message) -> message.date).reversed());
                    Map<String, JSONObject> threads = new LinkedHashMap<>();
                    for (ServerState.Message message : messages) {
                        if ("folder".equals(list)) {
                            items.add(mailJson(account, folder.id, message));
                            continue;
                        }
                        String thread = threadOf(account, message);
                        JSONObject json = threads.get(thread);
                        if (json == null) {
                            json = new JSONObject().put("id", thread).put("folder", folder.id).put("subject", message.subject)
                                    .put("from", message.from).put("date", message.date).put("messages", 0)
                                    .put("unread", false).put("flagged", false);
                            threads.put(thread, json);
                            items.add(json);
                        }
                        json.put("messages", json.getInt("messages") + 1).put("unread", json.getBoolean("unread") || message.unread)
                                .put("flagged", json.getBoolean("flagged") || message.flagged);
                    }
                }
            }
            return MailServerStub.Reply.ok(page(items, Integer.parseInt(request.param("offset")),
                    Integer.parseInt(request.param("limit"))));
        });
        // Sets "mark" (unread, flagged) to "value" on the mails "ids", or on every mail of the
        // threads "ids" when "kind" is threads.
        server.handleForAccount("/api/v1/mark", (request, account) -> {
            List<String> ids = java.util.Arrays.asList(request.param("ids").split(","));
            boolean threads = "threads".equals(request.param("kind"));
            boolean value = Boolean.parseBoolean(request.param("value"));
            int marked = 0;
            synchronized (account) {
                for (Object[] mail : mails(account)) {
                    ServerState.Message message = (ServerState.Message) mail[1];
                    if (ids.contains(threads ? threadOf(account, message) : message.id)) {
                        if ("unread".equals(request.param("mark"))) {
                            message.unread = value;
                        } else {
                            message.flagged = value;
                        }
                        marked++;
                    }
                }
            }
            return marked == 0 ? MailServerStub.Reply.status(400, "No such mail") : MailServerStub.Reply.ok(null);
        });
        // Mails of the account whose subject, addresses or text hold the "query", newest first,
        // in 1-based pages of "limit".
        server.handleForAccount("/api/v1/search/mails", (request, account) -> {
            if (!account.login.equals(sessions.get(Integer.valueOf(request.param("session"))))) {
                return MailServerStub.Reply.status(401, "bad session");
            }
            String query = request.param("query").toLowerCase();
            List<JSONObject> items = new ArrayList<>();
            synchronized (account) {
                List<Object[]> mails = mails(account);
                mails.sort(Comparator.comparingLong(mail -> -((ServerState.Message) mail[1]).date));
                for (Object[] mail : mails) {
                    ServerState.Message message = (ServerState.Message) mail[1];
                    if ((message.subject + " " + message.from + " " + message.to + " " + message.body).toLowerCase().contains(query)) {
                        items.add(mailJson(account, (Long) mail[0], message));
                    }
                }
            }
            int limit = Integer.parseInt(request.param("limit"));
            return MailServerStub.Reply.ok(page(items, (Integer.parseInt(request.param("page")) - 1) * limit, limit));
        });
        // The download links of the attachments of the mail that the "group" names.
        server.handleForAccount("/api/v1/attaches/links", (request, account) -> {
            ServerState.Message message = account.findMessage(request.param("group"));
            if (message == null) {
                return MailServerStub.Reply.status(400, "No such attachments");
            }
            JSONArray links = new JSONArray();
            for (ServerState.Attachment attachment : message.attachments) {
                links.put(new JSONObject().put("id", attachment.id).put("name", attachment.name)
                        .put("size", attachment.data.length).put("content_type", attachment.contentType)
                        .put("url", server.getUrl() + "/api/v1/attaches/get?id=" + message.id + "&name=" + attachment.name));
            }
            return MailServerStub.Reply.ok(links);
        });
        // An attachment of a mail ("id") by its "name", its bytes in base64.
        server.handleForAccount("/api/v1/attaches/get", (request, account) -> {
            ServerState.Message message = account.findMessage(request.param("id"));
            for (ServerState.Attachment attachment : message == null ? new ArrayList<ServerState.Attachment>() : message.attachments) {
                if (attachment.name.equals(request.param("name"))) {
                    return MailServerStub.Reply.ok(new JSONObject().put("name", attachment.name)
                            .put("data", Base64.getEncoder().encodeToString(attachment.data)));
                }
            }
            return MailServerStub.Reply.status(400, "No such attachment");
        });
        // Copies the attachments "ids" into the cloud "folder"; answers the paths saved.
        server.handleForAccount("/api/v1/cloud/save", (request, account) -> {
            List<String> ids = java.util.Arrays.asList(request.param("ids").split(","));
            JSONArray saved = new JSONArray();
            synchronized (account) {
                for (Object[] mail : mails(account)) {
                    for (ServerState.Attachment attachment : ((ServerState.Message) mail[1]).attachments) {
                        if (ids.contains(attachment.id)) {
                            String path = request.param("folder") + "/" + attachment.name;
                            clouds.computeIfAbsent(account.login, login -> new ArrayList<>()).add(path);
                            saved.put(path);
                        }
                    }
                }
            }
            return saved.length() == 0 ? MailServerStub.Reply.status(400, "No such attachment")
                    : MailServerStub.Reply.ok(saved);
        });

        server.handleForAccount("/api/v1/search/session", (request, account) -> {
            int session = nextSession.incrementAndGet();
            sessions.put(session, account.login);
            return MailServerStub.Reply.ok(new JSONObject().put("session", session));
        });
        // Everyone the account has mail from or to, named as the addresses name them.
        server.handleForAccount("/api/v1/search/people", (request, account) -> {
            if (!account.login.equals(sessions.get(Integer.valueOf(request.param("session"))))) {
                return MailServerStub.Reply.status(401, "bad session");
            }
            Map<String, String> people = new LinkedHashMap<>();
            for (ServerState.Folder folder : account.getFolders()) {
                for (ServerState.Message message : folder.messages) {
                    addPeople(people, message.from);
                    addPeople(people, message.to);
                }
            }
            people.remove(account.login);
            JSONArray result = new JSONArray();
            for (Map.Entry<String, String> person : people.entrySet()) {
                String[] names = person.getValue().split(" ", 2);
                result.put(new JSONObject().put("email", person.getKey()).put("first_name", names[0])
                        .put("last_name", names.length > 1 ? names[1] : ""));
            }
            return MailServerStub.Reply.ok(result);
        });
    }

    /** Every mail of the account with its folder id: {folderId, message}. */
    private static List<Object[]> mails(ServerState.Account account) {
        List<Object[]> mails = new ArrayList<>();
        for (ServerState.Folder folder : account.getFolders()) {
            for (ServerState.Message message : folder.messages) {
                mails.add(new Object[]{folder.id, message});
            }
        }
        return mails;
    }

    /** A thread is known by its first mail: the one reached through the replies and forwards. */
    private static String threadOf(ServerState.Account account, ServerState.Message message) {
        for (int depth = 0; depth < 100; depth++) {
            String parentId = message.inReplyTo != null ? message.inReplyTo : message.forwardOf;
            ServerState.Message parent = parentId == null ? null : account.findMessage(parentId);
            if (parent == null) {
                break;
            }
            message = parent;
        }
        return message.id;
    }

    private static JSONObject mailJson(ServerState.Account account, long folderId, ServerState.Message message) throws Exception {
        String body = message.body == null ? "" : message.body;
        return new JSONObject().put("id", message.id).put("folder", folderId).put("thread", threadOf(account, message))
                .put("from", message.from).put("to", message.to).put("subject", message.subject)
                .put("snippet", body.substring(0, Math.min(body.length(), 100))).put("date", message.date)
                .put("unread", message.unread).put("flagged", message.flagged);
    }

    /** {"total": all items, "items": those from offset, at most limit of them (0: all)}. */
    private static JSONObject page(List<JSONObject> items, int offset, int limit) throws Exception {
        int end = limit > 0 ? Math.min(items.size(), offset + limit) : items.size();
        return new JSONObject().put("total", items.size())
                .put("items", new JSONArray(items.subList(Math.min(offset, end), end)));
    }

    /** Adds each "Name <email>" or bare address of a list; a bare address is named by its local part. */
    private static void addPeople(Map<String, String> people, String addresses) {
        if (addresses == null) {
            return;
        }
        for (String address : addresses.split(",")) {
            address = address.trim();
            int open = address.indexOf('<');
            String email = open < 0 ? address : address.substring(open + 1, address.indexOf('>', open));
            String name = open < 0 ? email.split("@")[0] : address.substring(0, open).replace("\"", "").trim();
            if (!email.isEmpty() && !people.containsKey(email)) {
                people.put(email, name);
            }
        }
    }
}
