package ru.pelraro.mailbox.cmd.server;

/**
 * A command's params together with the login of the account they belong to.
 */
public class AccountParams<T> {
    private final T mParams;
    private final String mLogin;

    public AccountParams(T params, String login) {
        mParams = params;
        mLogin = login;
    }

    public T getParams() {
        return mParams;
    }

    public String getLogin() {
        return mLogin;
    }
}
