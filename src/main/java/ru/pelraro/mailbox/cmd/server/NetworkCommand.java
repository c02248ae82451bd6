package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * A command that makes one HTTP request and turns the answer into a {@link CommandStatus}.
 *
 * <p>How a server command is written:
 * <ul>
 * <li>a params class whose fields carry {@code @Param(method = GET | POST | URL, name = "...")};
 * extend {@link ServerCommandEmailParams} for a mailbox's command, so the request carries the
 * account's "email" and, as "token", its access token (the AccountManager auth token
 * "ru.pelraro.oauth2.access" of the account (login, "com.my.mail"));</li>
 * <li>the command extends {@code NetworkCommand<Params, R>} (constructor (Context, Params)) and
 * names its path with {@code @PathSegments(segments = {"api", "v1", "{x}"})} ("{x}" from the URL
 * param "x"); {@code @ServiceEndpoint} only when it talks to another service than the mail
 * server;</li>
 * <li>{@code onPostExecuteRequest(Response)} parses {@code response.getBody()} (the whole JSON
 * text, {"status": 200, "body": ...}) into R, or throws PostExecuteException; the command's result
 * is then {@code CommandStatus.OK<R>}. Other statuses: 403 NO_AUTH, 401 BAD_SESSION, 423
 * FOLDER_ACCESS_DENIED, 400 with a text body SIMPLE_ERROR(text), else ERROR(body); no connection
 * ERROR_CONNECTION_TIMEOUT;</li>
 * <li>run it alone or inside a {@link MailboxCommandBase}.</li>
 * </ul>
 *
 * <p>Where requests go: scheme and host come from the string resources the endpoint names. The
 * default shared preference {@link #PREF_SERVER_URL} (e.g. "http://127.0.0.1:8080"), when set,
 * replaces scheme, host and port for every endpoint: runs and tests point the app at the stand-in
 * server with it.
 */
@NetworkRequest
@ExecutionPool(pool = "NETWORK")
@ServiceEndpoint(key = "mail", defaultScheme = "string/mail_default_scheme", defaultHost = "string/mail_default_host")
@LogConfig(logLevel = Level.D, logTag = "NetworkCommand")
public abstract class NetworkCommand<P, R> extends Command<P, CommandStatus<?>> {
    private static final Log LOG = Log.getLog(NetworkCommand.class);

    public static final String PREF_SERVER_URL = "pref_server_url";
    static final String ACCESS_TOKEN_TYPE = "ru.pelraro.oauth2.access";
    private static final int DEFAULT_TIMEOUT_MILLIS = 30000;

    private final Context mContext;
    private final RequestConfig mConfig;

    protected NetworkCommand(Context context, P params) {
        this(context, params, new RequestConfig(DEFAULT_TIMEOUT_MILLIS));
    }

    protected NetworkCommand(Context context, P params, RequestConfig config) {
        super(params);
        mContext = context;
        mConfig = config;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    protected CommandStatus<?> onExecute() {
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> post = new LinkedHashMap<>();
        Map<String, String> path = new LinkedHashMap<>();
        collectParams(getParams(), query, post, path);
        try {
            URL url = buildUrl(query, post, path);
            String body = post.isEmpty() ? null : encode(post);
            LOG.d("Request " + url.getPath());
            NetworkContext.ResponseData data = new NetworkContext(mConfig).execute(url, body);
            Response response = new Response(data.getCode(), data.getBody());
            ResponseDelegate delegate = getCustomDelegate();
            if (delegate == null) {
                delegate = new ResponseDelegate();
            }
            return getResponseProcessor(response, data, delegate).process();
        } catch (IOException e) {
            LOG.w("Request failed " + e);
            return new CommandStatus.ERROR_CONNECTION_TIMEOUT();
        }
    }

    protected abstract R onPostExecuteRequest(Response response) throws PostExecuteException;

    protected ResponseProcessor getResponseProcessor(Response response, NetworkContext.ResponseData responseData, ResponseDelegate delegate) {
        return new JsonResponseProcessor(response, delegate);
    }

    /**
     * A delegate of the command's own, or null for the default one.
     */
    protected ResponseDelegate getCustomDelegate() {
        return null;
    }

    public boolean statusOK() {
        return CommandStatusHelper.statusOK(getResult());
    }

    @SuppressWarnings("unchecked")
    public R getOkData(CommandStatus<?> status) {
        return (R) status.getData();
    }

    private URL buildUrl(Map<String, String> query, Map<String, String> post, Map<String, String> pathParams) throws IOException {
        ServiceEndpoint endpoint = getClass().getAnnotation(ServiceEndpoint.class);
        String base = PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_SERVER_URL, null);
        if (base == null) {
            base = getStringByName(endpoint.defaultScheme()) + "://" + getStringByName(endpoint.defaultHost());
        }
        StringBuilder url = new StringBuilder(base);
        PathSegments segments = getClass().getAnnotation(PathSegments.class);
        if (segments != null) {
            for (String segment : segments.segments()) {
                if (segment.startsWith("{") && segment.endsWith("}")) {
                    segment = pathParams.get(segment.substring(1, segment.length() - 1));
                }
                url.append('/').append(URLEncoder.encode(segment, "UTF-8"));
            }
        }
        if (endpoint.addDefaultParams()) {
            query.put("mp", "android");
        }
        if (endpoint.addAuthParams() && getParams() instanceof ServerCommandEmailParams) {
            String token = AccountManager.get(mContext).peekAuthToken(
                    new Account(((ServerCommandEmailParams) getParams()).getEmail(), "com.my.mail"), ACCESS_TOKEN_TYPE);
            if (token != null) {
                query.put("token", token);
            }
        }
        if (endpoint.signRequest()) {
            query.put("sig", sign(query, post));
        }
        if (!query.isEmpty()) {
            url.append('?').append(encode(query));
        }
        return new URL(url.toString());
    }

    private String getStringByName(String name) {
        return mContext.getString(mContext.getResources().getIdentifier(name, null, mContext.getPackageName()));
    }

    private static void collectParams(Object params, Map<String, String> query, Map<String, String> post, Map<String, String> path) {
        if (params == null) {
            return;
        }
        for (Class<?> cls = params.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                Param param = field.getAnnotation(Param.class);
                if (param == null) {
                    continue;
                }
                field.setAccessible(true);
                Object value;
                try {
                    value = field.get(params);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (value == null && !param.required()) {
                    continue;
                }
                String text = value == null ? "" : String.valueOf(value);
                if (param.method() == HttpMethod.GET) {
                    query.put(param.name(), text);
                } else if (param.method() == HttpMethod.POST) {
                    post.put(param.name(), text);
                } else {
                    path.put(param.name(), text);
                }
            }
        }
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (out.length() > 0) {
                out.append('&');
            }
            out.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return out.toString();
    }

    /**
     * MD5 (hex) of every query and body param, sorted by name, as "name=value" run together.
     */
    static String sign(Map<String, String> query, Map<String, String> post) {
        Map<String, String> all = new TreeMap<>(query);
        all.putAll(post);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : all.entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The answer as the command sees it: HTTP code, body, and the status its processor read.
     */
    public static class Response extends NetworkContext.ResponseData {
        private String mStatus;

        public Response(int code, String body) {
            super(code, body);
        }

        public String getStatus() {
            return mStatus;
        }

        void setStatus(String status) {
            mStatus = status;
        }
    }

    /**
     * Maps a response to a status; commands override parts of it through getCustomDelegate().
     */
    public class ResponseDelegate {

        /**
         * The "status" of a JSON body, or "-1" when there is none.
         */
        protected String getResponseStatusImpl(String data) {
            try {
                return new JSONObject(data).getString("status");
            } catch (JSONException e) {
                return String.valueOf(-1);
            }
        }

        protected CommandStatus<?> onResponseOk(Response response) {
            try {
                return new CommandStatus.OK<R>(onPostExecuteRequest(response));
            } catch (PostExecuteException e) {
                LOG.e("Can't parse response", e);
                return new CommandStatus.ERROR<>();
            }
        }

        protected CommandStatus<?> onError(Response response) {
            String status = response.getStatus();
            if ("403".equals(status)) {
                return new CommandStatus.NO_AUTH();
            } else if ("401".equals(status)) {
                return new CommandStatus.BAD_SESSION();
            }
            Object body = null;
            try {
                body = new JSONObject(response.getBody()).opt("body");
            } catch (JSONException e) {
                // not JSON: no message to keep
            }
            if ("400".equals(status) && body instanceof String) {
                return new CommandStatus.SIMPLE_ERROR((String) body);
            }
            return new CommandStatus.ERROR<Object>(body);
        }

        protected CommandStatus<?> onFolderAccessDenied() {
            return new CommandStatus.FOLDER_ACCESS_DENIED();
        }
    }

    public static class PostExecuteException extends Exception {
        public PostExecuteException(Throwable cause) {
            super(cause);
        }
    }
}
