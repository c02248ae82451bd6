package ru.pelraro;

/**
 * The OAuth client of a mail service: the app's client id and secret there, the scope it asks for
 * and where the service redirects to.
 */
public class AccountData {
    private final String mClientId;
    private final String mClientSecret;
    private final String mScope;
    private final String mRedirectUri;

    public AccountData(String clientId, String clientSecret, String scope, String redirectUri) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mScope = scope;
        mRedirectUri = redirectUri;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getClientSecret() {
        return mClientSecret;
    }

    public String getScope() {
        return mScope;
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }
}
