// Stand-in for the mail server: not the real service. The account and mailbox endpoints (area 5) of the
// stand-in: folders, filters, profile, sessions, phone codes, account deletion, threads setting,
// address book and the app configuration; see MailServerStub for how to add one.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

class AccountEndpoints {

    static void register(final MailServerStub server) {
        final ServerState state = server.getState();

        server.handle("/api/v1/folders", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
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
        server.handle("/api/v1/folders/create", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
            long id = state.nextId();
            account.addFolder(new ServerState.Folder(id, request.param("name")));
            return MailServerStub.Reply.ok(new JSONObject().put("id", id));
        });
        server.handle("/api/v1/folders/update", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
            ServerState.Folder folder = account.getFolder(Long.parseLong(request.param("id")));
            if (folder == null) {
                return MailServerStub.Reply.status(400, "No such folder");
            }
            folder.name = request.param("name");
            return MailServerStub.Reply.ok(null);
        });
        server.handle("/api/v1/folders/delete", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
            if (account.removeFolder(Long.parseLong(request.param("id"))) == null) {
                return MailServerStub.Reply.status(400, "No such folder");
            }
            return MailServerStub.Reply.ok(null);
        });
        server.handle("/api/v1/folders/login", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
            ServerState.Folder folder = account.getFolder(Long.parseLong(request.param("id")));
            if (folder == null || folder.password == null || !folder.password.equals(request.param("password"))) {
                return MailServerStub.Reply.status(400, "Wrong folder password");
            }
            synchronized (account) {
                account.openedFolders.add(folder.id);
            }
            return MailServerStub.Reply.ok(null);
        });
        server.handle("/api/v1/folders/clear", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
            ServerState.Folder folder = account.getFolder(Long.parseLong(request.param("id")));
            if (folder == null) {
                return MailServerStub.Reply.status(400, "No such folder");
            }
            synchronized (account) {
                folder.messages.clear();
            }
            return MailServerStub.Reply.ok(null);
        });

        server.handle("/api/v1/filters", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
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
        server.handle("/api/v1/filters/create", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
            String id = String.valueOf(state.nextId());
            synchronized (account) {
                account.filters.put(id, filterOf(request));
            }
            return MailServerStub.Reply.ok(new JSONObject().put("id", id));
        });
        server.handle("/api/v1/filters/update", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
            synchronized (account) {
                if (!account.filters.containsKey(request.param("id"))) {
                    return MailServerStub.Reply.status(400, "No such filter");
                }
                account.filters.put(request.param("id"), filterOf(request));
            }
            return MailServerStub.Reply.ok(null);
        });
        server.handle("/api/v1/filters/delete", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
            synchronized (account) {
                for (String id : request.param("ids").split(",")) {
                    account.filters.remove(id);
                }
            }
            return MailServerStub.Reply.ok(null);
        });

        server.handle("/api/v1/user", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
            return MailServerStub.Reply.ok(new JSONObject().put("first_name", account.firstName)
                    .put("last_name", account.lastName).put("avatar", account.avatar).put("transport", "HTTP"));
        });
        server.handle("/api/v1/user/name", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
            account.firstName = request.param("first_name");
            account.lastName = request.param("last_name");
            return MailServerStub.Reply.ok(null);
        });
        // The picture comes base64-encoded in "avatar"; it is kept as a data URL.
        server.handle("/api/v1/user/avatar", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
            account.avatar = "data:image;base64," + request.param("avatar");
            return MailServerStub.Reply.ok(new JSONObject().put("avatar", account.avatar));
        });
        server.handle("/api/v1/sessions/terminate", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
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
        server.handle("/api/v1/tokens/send", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
            String phone = request.param("phone") != null ? request.param("phone") : account.phone;
            if (phone == null) {
                return MailServerStub.Reply.status(400, "No phone");
            }
            synchronized (account) {
                account.pendingCodes.put(request.param("target"), new String[]{phone, state.sendCodeTo(phone)});
            }
            return MailServerStub.Reply.ok(null);
        });
        server.handle("/api/v1/phone/check", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
            if (account.phone == null) {
                return MailServerStub.Reply.status(400, "No phone");
            }
            return MailServerStub.Reply.ok(new JSONObject().put("phone", account.phone));
        });
        server.handle("/api/v1/phone/check/confirm", request -> confirm(state, request, "check_phone"));
        server.handle("/api/v1/phone/change", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
            account.pendingPhone = request.param("phone");
            return MailServerStub.Reply.ok(null);
        });
        server.handle("/api/v1/phone/change/confirm", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            MailServerStub.Reply reply = confirm(state, request, "change_phone");
            if (account != null && reply.mCode == 200) {
                if (!request.param("phone").equals(account.pendingPhone)) {
                    return MailServerStub.Reply.status(400, "No change to this phone was started");
                }
                account.phone = account.pendingPhone;
                account.pendingPhone = null;
            }
            return reply;
        });
        server.handle("/api/v1/account/delete", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
            if (account.phone == null) {
                return MailServerStub.Reply.status(400, "No phone");
            }
            return MailServerStub.Reply.ok(new JSONObject().put("phone", account.phone));
        });
        server.handle("/api/v1/account/delete/confirm", request -> {
            MailServerStub.Reply reply = confirm(state, request, "delete_account");
            if (reply.mCode == 200) {
                state.removeAccount(request.getLogin());
            }
            return reply;
        });

        server.handle("/api/v1/threads", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
            if (request.param("enabled") != null) {
                account.threadsEnabled = "true".equals(request.param("enabled"));
            }
            return MailServerStub.Reply.ok(new JSONObject().put("enabled", account.threadsEnabled));
        });
        server.handle("/api/v1/addressbook/check", request -> {
            ServerState.Account account = state.getAccount(request.getLogin());
            if (account == null) {
                return MailServerStub.Reply.noAuth();
            }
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

    /** Checks the phone and code against the last code sent for the operation; it holds once. */
    private static MailServerStub.Reply confirm(ServerState state, MailServerStub.Request request, String target) {
        ServerState.Account account = state.getAccount(request.getLogin());
        if (account == null) {
            return MailServerStub.Reply.noAuth();
        }
        synchronized (account) {
            String[] sent = account.pendingCodes.get(target);
            if (sent == null || !sent[0].equals(request.param("phone")) || !sent[1].equals(request.param("code"))) {
                return MailServerStub.Reply.status(400, "Wrong code");
            }
            account.pendingCodes.remove(target);
        }
        return MailServerStub.Reply.ok(null);
    }
}
