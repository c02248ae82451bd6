// Stand-in for the mail server: not the real service. A small HTTP server (the JDK's
// com.sun.net.httpserver) on 127.0.0.1, on a free port, with its state in memory (ServerState),
// answering the app's server commands in the JSON shapes they parse.
//
// Adding an endpoint (each group in its own class: SendingEndpoints, AccountEndpoints,
// ReadingEndpoints, AdsEndpoints; the core calls their register() at start):
//     server.handleForAccount("/api/v1/folders", (request, account) -> {   // no account: Reply.noAuth()
//         ... read request.param("x"), change the state ...
//         return Reply.ok(jsonBody);        // {"status": 200, "body": jsonBody}
//     });
// The path is the command's @PathSegments joined with "/"; a path registered with a trailing "/"
// also takes every path below it. request.getLogin() is the account of the "token" param that
// NetworkCommand adds for ServerCommandEmailParams. A "sig" param is checked here for all.
//
// Pointing the app at it (tests and the start):
//     MailServerStub server = new MailServerStub(); server.start();
//     PreferenceManager.getDefaultSharedPreferences(context).edit()
//             .putString(NetworkCommand.PREF_SERVER_URL, server.getUrl()).commit();
//     ... server.stop();
// Alone: java -cp <classes> stub.server.MailServerStub [port] [login:password | clientId=secret ...]
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MailServerStub {
    private final ServerState mState = new ServerState();
    private final Map<String, Handler> mHandlers = new ConcurrentHashMap<>();
    private final Map<String, Integer> mRequests = new ConcurrentHashMap<>();
    private HttpServer mServer;
    private ExecutorService mExecutor;

    public ServerState getState() {
        return mState;
    }

    /** How many requests for path have come in. */
    public int requests(String path) {
        return mRequests.getOrDefault(path, 0);
    }

    /** Serves path with handler (replacing one registered before). */
    public void handle(String path, Handler handler) {
        mHandlers.put(path, handler);
    }

    /** Serves path with handler for the account of the request's token; without one the answer is noAuth. */
    public void handleForAccount(String path, AccountHandler handler) {
        handle(path, request -> {
            ServerState.Account account = mState.getAccount(request.getLogin());
            return account == null ? Reply.noAuth() : handler.handle(request, account);
        });
    }

    public void start() throws IOException {
        start(0);
    }

    public void start(int port) throws IOException {
        AuthEndpoints.register(this);
        SendingEndpoints.register(this);
        AccountEndpoints.register(this);
        ReadingEndpoints.register(this);
        AdsEndpoints.register(this);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::serve);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The value for NetworkCommand.PREF_SERVER_URL. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(this, exchange);
            mRequests.merge(request.getPath(), 1, Integer::sum);
            Handler handler = findHandler(request.getPath());
            if (handler == null) {
                reply = Reply.raw(404, "{\"error\":\"not found\"}");
            } else if (!request.isSignatureValid()) {
                reply = Reply.status(400, "bad signature");
            } else {
                reply = handler.handle(request);
            }
        } catch (Exception e) {
            reply = Reply.raw(500, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
        byte[] bytes = reply.mBody.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.mCode, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Handler findHandler(String path) {
        Handler handler = mHandlers.get(path);
        String best = null;
        if (handler == null) {
            for (String key : mHandlers.keySet()) {
                if (key.endsWith("/") && path.startsWith(key) && (best == null || key.length() > best.length())) {
                    best = key;
                }
            }
            handler = best == null ? null : mHandlers.get(best);
        }
        return handler;
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    public interface AccountHandler {
        Reply handle(Request request, ServerState.Account account) throws Exception;
    }

    /** One request: its path and its params (query and form body together, decoded). */
    public static class Request {
        private final MailServerStub mServer;
        private final String mMethod;
        private final String mPath;
        private final Map<String, String> mParams = new LinkedHashMap<>();

        Request(MailServerStub server, HttpExchange exchange) throws IOException {
            mServer = server;
            mMethod = exchange.getRequestMethod();
            mPath = exchange.getRequestURI().getRawPath();
            parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(mMethod)) {
                parse(read(exchange.getRequestBody()));
            }
        }

        public String getMethod() {
            return mMethod;
        }

        public String getPath() {
            return mPath;
        }

        public String param(String name) {
            return mParams.get(name);
        }

        public Map<String, String> getParams() {
            return mParams;
        }

        /** The account the request's access token ("token") belongs to, or null. */
        public String getLogin() {
            return mServer.mState.loginForAccessToken(param("token"));
        }

        boolean isSignatureValid() {
            String sig = mParams.get("sig");
            if (sig == null) {
                return true;
            }
            Map<String, String> sorted = new TreeMap<>(mParams);
            sorted.remove("sig");
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> entry : sorted.entrySet()) {
                text.append(entry.getKey()).append('=').append(entry.getValue());
            }
            return sig.equals(md5(text.toString()));
        }

        private void parse(String encoded) throws UnsupportedEncodingException {
            if (encoded == null || encoded.isEmpty()) {
                return;
            }
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                mParams.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }

    /** An answer: HTTP code and body text. */
    public static class Reply {
        final int mCode;
        final String mBody;

        private Reply(int code, String body) {
            mCode = code;
            mBody = body;
        }

        /** The mail server's success: {"status": 200, "body": body}. */
        public static Reply ok(Object body) {
            return status(200, body);
        }

        /** The mail server's answer {"status": status, "body": body}, with status as HTTP code too. */
        public static Reply status(int status, Object body) {
            try {
                JSONObject json = new JSONObject().put("status", status).put("body", body == null ? JSONObject.NULL : body);
                return new Reply(status, json.toString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /** No valid token: the app's NO_AUTH. */
        public static Reply noAuth() {
            return status(403, "no auth");
        }

        /** Any body as it is, for services that do not speak the mail server's JSON. */
        public static Reply raw(int code, String body) {
            return new Reply(code, body);
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        MailServerStub server = new MailServerStub();
        for (int i = 1; i < args.length; i++) {
            String[] client = args[i].split("=", 2);
            String[] account = args[i].split(":", 2);
            if (client.length == 2) {
                server.getState().addClient(client[0], client[1]);
            } else {
                server.getState().addAccount(account[0], account.length > 1 ? account[1] : "");
            }
        }
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Mail server stand-in at " + server.getUrl());
    }
}
