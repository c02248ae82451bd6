/*
 * Base for network commands that exchange a refresh token for a code at a cgi-bin path and read it
 * from a JSON reply. Subclasses supply a CodeRequestParams subtype, whose annotated fields become
 * the URL path segment and the query parameters. Responses pass through a JsonResponseProcessor
 * and CodeResponseDelegate, which decides success from the body's status and code fields. On
 * success, onPostExecuteRequest parses the body again and returns the code string as the command's
 * result.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.JsonResponseProcessor;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.NetworkContext;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.PathSegments;
import ru.pelraro.mailbox.cmd.server.RequestConfig;
import ru.pelraro.mailbox.cmd.server.ResponseProcessor;
import ru.pelraro.util.log.Log;

@ExecutionPool(pool = "NETWORK")
@PathSegments(segments = {"cgi-bin", "{path}"})
public abstract class BaseAuthCommand<P extends BaseAuthCommand.CodeRequestParams> extends AuthNetworkCommand {
    private static final Log log = Log.getLog(BaseAuthCommand.class);

    protected BaseAuthCommand(Context context, RequestConfig config, P params) {
        // The superclass takes params before config, so the two arguments are passed in swapped
        // order here.
        super(context, params, config);
    }

    @NonNull
    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return parseCode(response);
    }

    @Override
    protected ResponseProcessor getResponseProcessor(NetworkCommand.Response response, NetworkContext.ResponseData responseData, NetworkCommand.ResponseDelegate delegate) {
        return new JsonResponseProcessor(response, delegate);
    }

    @Override
    protected NetworkCommand<P, String>.ResponseDelegate getCustomDelegate() {
        return new CodeResponseDelegate();
    }

    @NonNull
    protected String parseCode(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        try {
            JSONObject jsonObject = new JSONObject(response.getBody());
            return jsonObject.getString("code");
        } catch (JSONException e) {
            log.e("Error while parsing response " + e);
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    public class CodeResponseDelegate extends NetworkCommand<P, String>.ResponseDelegate {
        @Override
        protected String getResponseStatusImpl(String data) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.getString("status").equalsIgnoreCase("ok") && jsonObject.has("code")) {
                    return String.valueOf(200);
                }
            } catch (JSONException e) {
                log.e("Error parsing response " + e);
            }
            return String.valueOf(-1);
        }

        @Override
        protected CommandStatus<?> onError(NetworkCommand.Response response) {
            // Any error body containing the text "fail" anywhere is reported as an invalid login;
            // other bodies fall back to the default handling.
            if (response.getBody().contains("fail")) {
                return new CommandStatus.ERROR_INVALID_LOGIN();
            }
            return super.onError(response);
        }

        @Override
        protected CommandStatus<?> onFolderAccessDenied() {
            return new CommandStatus.ERROR<>();
        }
    }

    // The request builder reads these fields through their Param annotations. path fills the
    // {path} segment and the others go as GET query parameters, with simple and mob_json fixed at
    // 1.
    public static class CodeRequestParams {
        @Param(method = HttpMethod.URL, name = "path")
        private final String path;
        @Param(method = HttpMethod.GET, name = "simple")
        private final int simpleMode = 1;
        @Param(method = HttpMethod.GET, name = "mob_json")
        private final int mobJsonMode = 1;
        @Param(method = HttpMethod.GET, name = "client_id")
        private final String clientId;
        @Param(method = HttpMethod.GET, name = "client_secret")
        private final String clientSecret;
        @Param(method = HttpMethod.GET, name = "refresh_token")
        private final String refreshToken;
        @Param(method = HttpMethod.GET, name = "scope")
        private final String scope;
        @Param(method = HttpMethod.GET, name = "o2client")
        private final String o2client;

        public CodeRequestParams(String clientId, String clientSecret, String refreshToken, String scope, String o2client, String path) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.refreshToken = refreshToken;
            this.scope = scope;
            this.o2client = o2client;
            this.path = path;
        }
    }
}
