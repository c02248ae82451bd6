// Stand-in for the mail server (state part): not the real service. Holds in memory what the
// server would keep: accounts and their passwords, OAuth clients, tokens and codes, and
// each account's folders and messages. Endpoint classes read and change it.
package stub.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class ServerState {
    public static final long FOLDER_INBOX = 0;
    public static final long FOLDER_SENT = 1;
    public static final long FOLDER_DRAFTS = 2;
    public static final long FOLDER_TRASH = 3;

    /** Seconds an access token lives, as the token endpoint tells the client. */
    public static final long TOKEN_LIFETIME = 3600;

    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, String> mClients = new HashMap<>();
    private final Map<String, String> mAccessTokens = new HashMap<>();
    private final Map<String, String> mRefreshTokens = new HashMap<>();
    private final Map<String, String> mCodes = new HashMap<>();
    private final AtomicLong mNextId = new AtomicLong(100);
    private final Map<String, String> mSentCodes = new HashMap<>();
    /** Seconds between the app's local-push polls, as the configuration hands it out. */
    public volatile int configFetchPeriod = 900;
    /** Ads (AdsEndpoints): the content JSON served for a location name, and where each banner's redirect leads. */
    public final Map<String, String> adsContent = new java.util.concurrent.ConcurrentHashMap<>();
    public final Map<Long, String> adRedirects = new java.util.concurrent.ConcurrentHashMap<>();
    /** Paths of the statistic URLs on this stand-in that the app has called, in order. */
    public final List<String> statisticHits = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Adds an account with the standard folders (inbox, sent, drafts, trash). */
    public synchronized Account addAccount(String login, String password) {
        Account account = new Account(login, password);
        account.addFolder(new Folder(FOLDER_INBOX, "Inbox"));
        account.addFolder(new Folder(FOLDER_SENT, "Sent"));
        account.addFolder(new Folder(FOLDER_DRAFTS, "Drafts"));
        account.addFolder(new Folder(FOLDER_TRASH, "Trash"));
        mAccounts.put(login, account);
        return account;
    }

    public synchronized Account getAccount(String login) {
        return login == null ? null : mAccounts.get(login);
    }

    public synchronized void removeAccount(String login) {
        mAccounts.remove(login);
        revokeTokens(login);
    }

    /** Registers an OAuth client the token and code endpoints accept. */
    public synchronized void addClient(String clientId, String secret) {
        mClients.put(clientId, secret);
    }

    public synchronized boolean isClient(String clientId) {
        return clientId != null && mClients.containsKey(clientId);
    }

    public synchronized boolean isClient(String clientId, String secret) {
        return isClient(clientId) && mClients.get(clientId).equals(secret);
    }

    /** New access and refresh tokens for the login: {access, refresh}. */
    public synchronized String[] issueTokens(String login) {
        String access = newKey();
        String refresh = newKey();
        mAccessTokens.put(access, login);
        mRefreshTokens.put(refresh, login);
        return new String[]{access, refresh};
    }

    public synchronized String loginForAccessToken(String token) {
        return token == null ? null : mAccessTokens.get(token);
    }

    public synchronized String loginForRefreshToken(String token) {
        return token == null ? null : mRefreshTokens.get(token);
    }

    /** Ends every token of the login (what terminating its sessions does). */
    public synchronized void revokeTokens(String login) {
        mAccessTokens.values().removeIf(login::equals);
        mRefreshTokens.values().removeIf(login::equals);
    }

    /** Ends one access token (what a logout of this session does). */
    public synchronized void revokeAccessToken(String token) {
        mAccessTokens.remove(token);
    }

    /** "Sends" a confirmation code to the phone: kept as the last code that phone got. */
    public synchronized String sendCodeTo(String phone) {
        String code = String.valueOf(100000 + (nextId() * 7919) % 900000);
        mSentCodes.put(phone, code);
        return code;
    }

    public synchronized String codeSentTo(String phone) {
        return mSentCodes.get(phone);
    }

    public synchronized String issueCode(String login) {
        String code = newKey();
        mCodes.put(code, login);
        return code;
    }

    public synchronized String loginForCode(String code) {
        return code == null ? null : mCodes.get(code);
    }

    public long nextId() {
        return mNextId.incrementAndGet();
    }

    private static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static class Account {
        public final String login;
        public String password;
        public String firstName = "";
        public String lastName = "";
        public String phone;
        public String avatar;
        public String transport = "HTTP";
        public boolean threadsEnabled = true;
        /** Folders opened with their password (FolderLoginCommand) until the sessions end. */
        public final java.util.Set<Long> openedFolders = new java.util.HashSet<>();
        /** Filter id to {senders (comma-separated), folder id, "1" to mark read}. */
        public final Map<String, String[]> filters = new LinkedHashMap<>();
        /** E-mail addresses of the account's address book on the server. */
        public final java.util.Set<String> addressBook = new java.util.HashSet<>();
        /** Operation (tokens target) to {phone, code} of the code last sent for it. */
        public final Map<String, String[]> pendingCodes = new HashMap<>();
        /** The phone a change was started to, until it is confirmed. */
        public String pendingPhone;
        private final Map<Long, Folder> mFolders = new LinkedHashMap<>();

        public Account(String login, String password) {
            this.login = login;
            this.password = password;
        }

        public synchronized void addFolder(Folder folder) {
            mFolders.put(folder.id, folder);
        }

        public synchronized Folder getFolder(long id) {
            return mFolders.get(id);
        }

        public synchronized Folder removeFolder(long id) {
            return mFolders.remove(id);
        }

        public synchronized List<Folder> getFolders() {
            return new ArrayList<>(mFolders.values());
        }

        /** The message with this id in any folder, or null. */
        public synchronized Message findMessage(String id) {
            for (Folder folder : mFolders.values()) {
                for (Message message : folder.messages) {
                    if (message.id.equals(id)) {
                        return message;
                    }
                }
            }
            return null;
        }
    }

    public static class Folder {
        public final long id;
        public String name;
        /** Non-null for a protected folder: reading it needs this password first. */
        public String password;
        public final List<Message> messages = new ArrayList<>();

        public Folder(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Attachment {
        public final String id;
        public final String name;
        public final String contentType;
        public final byte[] data;

        public Attachment(String id, String name, String contentType, byte[] data) {
            this.id = id;
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public static class Message {
        public final String id;
        public String from;
        public String to;
        public String cc;
        public String bcc;
        public String subject;
        public String body;
        public boolean html;
        public long date = System.currentTimeMillis();
        public boolean unread = true;
        public boolean flagged;
        public String replyTo;
        /** Id of the message this one answers, or forwards; set by the sending endpoints. */
        public String inReplyTo;
        public String forwardOf;
        /** Set when the message was redirected (sent on as it is). */
        public boolean forwarded;
        public final List<Attachment> attachments = new ArrayList<>();

        public Message(String id) {
            this.id = id;
        }
    }
}
