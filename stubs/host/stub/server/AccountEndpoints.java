// Stand-in for the mail server: not the real service. The account and mailbox endpoints of the
// stand-in: folders, filters, profile, sessions, phone codes, account deletion, threads setting,
// address book and the app configuration; see MailServerStub for how to add one.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

class AccountEndpoints {

    static void register(final MailServerStub server) {
        final ServerState state = server.getState();

        server.handleForAccount("/api/v1/folders", (request, account) -> {
            JSONArray folders = new JSONArray();
            for (ServerState.Folder folder : account.getFolders()) {
                int unread = 0;
                for (ServerState.Message message : folder.messages) {
                    unread += message.unread ? 1 : 0;
                }
                folders.put(new JSONObject().put("id", folder.id).put("name", folder.name)
                        .put("unread", unread)
                        .put("protected", folder.password != null && !account.openedFolders.contains(folder.id)));
            }
            return MailServerStub.Reply.ok(folders);
        });
        server.handleForAccount("/api/v1/folders/create", (request, account) -> {
            long id = state.nextId();
            account.addFolder(new ServerState.Folder(id, request.param("name")));
            return MailServerStub.Reply.ok(new JSONObject().put("id", id));
        });
        server.handleForAccount("/api/v1/folders/update", (request, account) -> {
            ServerState.Folder folder = account.getFolder(Long.parseLong(request.param("id")));
            if (folder == null) {
                return MailServerStub.Reply.status(400, "No such folder");
            }
            folder.name = request.param("name");
            return MailServerStub.Reply.ok(null);
        });
        server.handleForAccount("/api/v1/folders/delete", (request, account) -> {
            if (account.removeFolder(Long.parseLong(request.param("id"))) == null) {
                return MailServerStub.Reply.status(400, "No such folder");
            }
            return MailServerStub.Reply.ok(null);
        });
        server.handleForAccount("/api/v1/folders/login", (request, account) -> {
            ServerState.Folder folder = account.getFolder(Long.parseLong(request.param("id")));
            if (folder == null || folder.password == null || !folder.password.equals(request.param("password"))) {
                return MailServerStub.Reply.status(400, "Wrong folder password");
            }
            synchronized (account) {
                account.openedFolders.add(folder.id);
            }
            return MailServerStub.Reply.ok(null);
        });
        server.handleForAccount("/api/v1/folders/clear", (request, account) -> {
            ServerState.Folder folder = account.getFolder(Long.parseLong(request.param("id")));
            if (folder == null) {
                return MailServerStub.Reply.status(400, "No such folder");
            }
            synchronized (account) {
                folder.messages.clear();
            }
            return MailServerStub.Reply.ok(null);
        });

        server.handleForAccount("/api/v1/filters", (request, account) -> {
            JSONArray filters = new JSONArray();
            synchronized (account) {
                for (Map.Entry<String, String[]> filter : account.filters.entrySet()) {
                    filters.put(new JSONObject().put("id", filter.getKey())
                            .put("senders", new JSONArray(filter.getValue()[0].split(",")))
                            .put("folder", Long.parseLong(filter.getValue()[1]))
                            .put("read", "1".equals(filter.getValue()[2])));
                }
            }
            return MailServerStub.Reply.ok(filters);
        });
        server.handleForAccount("/api/v1/filters/create", (request, account) -> {
            String id = String.valueOf(state.nextId());
            synchronized (account) {
                account.filters.put(id, filterOf(request));
            }
            return MailServerStub.Reply.ok(new JSONObject().put("id", id));
        });
        server.handleForAccount("/api/v1/filters/update", (request, account) -> {
            synchronized (account) {
                if (!account.filters.containsKey(request.param("id"))) {
                    return MailServerStub.Reply.status(400, "No such filter");
                }
                account.filters.put(request.param("id"), filterOf(request));
            }
            return MailServerStub.Reply.ok(null);
        });
        server.handleForAccount("/api/v1/filters/delete", (request, account) -> {
            synchronized (account) {
                for (String id : request.param("ids").split(",")) {
                    account.filters.remove(id);
                }
            }
            return MailServerStub.Reply.ok(null);
        });

        server.handleForAccount("/api/v1/user", (request, account) -> {
            return MailServerStub.Reply.ok(new JSONObject().put("first_name", account.firstName)
                    .put("last_name", account.lastName).put("avatar", account.avatar).put("transport", account.transport));
        });
        server.handleForAccount("/api/v1/user/name", (request, account) -> {
            account.firstName = request.param("first_name");
            account.lastName = request.param("last_name");
            return MailServerStub.Reply.ok(null);
        });
        // The picture comes base64-encoded in "avatar"; it is kept as a data URL.
        server.handleForAccount("/api/v1/user/avatar", (request, account) -> {
            account.avatar = "data:image;base64," + request.param("avatar");
            return MailServerStub.Reply.ok(new JSONObject().put("avatar", account.avatar));
        });
        server.handleForAccount("/api/v1/sessions/terminate", (request, account) -> {
            state.revokeTokens(account.login);
            synchronized (account) {
                account.openedFolders.clear();
            }
            return MailServerStub.Reply.ok(null);
        });
        server.handle("/api/v1/logout", request -> {
            if (state.loginForAccessToken(request.param("token")) == null) {
                return MailServerStub.Reply.noAuth();
            }
            state.revokeAccessToken(request.param("token"));
            return MailServerStub.Reply.ok(null);
        });

        // A code for an operation (check_phone, change_phone, delete_account) goes to the phone
        // given, or to the account's own phone.
        server.handleForAccount("/api/v1/tokens/send", (request, account) -> {
            String phone = request.param("phone") != null ? request.param("phone") : account.phone;
            if (phone == null) {
                return MailServerStub.Reply.status(400, "No phone");
            }
            synchronized (account) {
                account.pendingCodes.put(request.param("target"), new String[]{phone, state.sendCodeTo(phone)});
            }
            return MailServerStub.Reply.ok(null);
        });
        // Checking the phone and deleting the account both start by telling the account's phone.
        MailServerStub.AccountHandler phone = (request, account) -> account.phone == null
                ? MailServerStub.Reply.status(400, "No phone") : MailServerStub.Reply.ok(new JSONObject().put("phone", account.phone));
        server.handleForAccount("/api/v1/phone/check", phone);
        handleConfirm(server, "/api/v1/phone/check/confirm", "check_phone", (request, account) -> MailServerStub.Reply.ok(null));
        server.handleForAccount("/api/v1/phone/change", (request, account) -> {
            account.pendingPhone = request.param("phone");
            return MailServerStub.Reply.ok(null);
        });
        handleConfirm(server, "/api/v1/phone/change/confirm", "change_phone", (request, account) -> {
            if (!request.param("phone").equals(account.pendingPhone)) {
                return MailServerStub.Reply.status(400, "No change to this phone was started");
            }
            account.phone = account.pendingPhone;
            account.pendingPhone = null;
            return MailServerStub.Reply.ok(null);
        });
        server.handleForAccount("/api/v1/account/delete", phone);
        handleConfirm(server, "/api/v1/account/delete/confirm", "delete_account", (request, account) -> {
            state.removeAccount(account.login);
            return MailServerStub.Reply.ok(null);
        });

        server.handleForAccount("/api/v1/threads", (request, account) -> {
            if (request.param("enabled") != null) {
                account.threadsEnabled = "true".equals(request.param("enabled"));
            }
            return MailServerStub.Reply.ok(new JSONObject().put("enabled", account.threadsEnabled));
        });
        server.handleForAccount("/api/v1/addressbook/check", (request, account) -> {
            JSONArray found = new JSONArray();
            synchronized (account) {
                for (String email : request.param("emails").split(",")) {
                    if (account.addressBook.contains(email.toLowerCase())) {
                        found.put(email);
                    }
                }
            }
            return MailServerStub.Reply.ok(new JSONObject().put("found", found));
        });
        server.handle("/api/v1/config", request ->
                MailServerStub.Reply.ok(new JSONObject().put("fetch_period", state.configFetchPeriod)));
    }

    private static String[] filterOf(MailServerStub.Request request) {
        return new String[]{request.param("senders"), request.param("folder"), "true".equals(request.param("read")) ? "1" : "0"};
    }

    /** Serves the operation's confirmation: the phone and code of the last code sent for it (it holds once), then its effect. */
    private static void handleConfirm(MailServerStub server, String path, String target, MailServerStub.AccountHandler effect) {
        server.handleForAccount(path, (request, account) -> {
            synchronized (account) {
                String[] sent = account.pendingCodes.get(target);
                if (sent == null || !sent[0].equals(request.param("phone")) || !sent[1].equals(request.param("code"))) {
                    return MailServerStub.Reply.status(400, "Wrong code");
                }
                account.pendingCodes.remove(target);
            }
            return effect.handle(request, account);
        });
    }
}
