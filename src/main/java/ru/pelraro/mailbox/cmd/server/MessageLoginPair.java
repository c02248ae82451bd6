package ru.pelraro.mailbox.cmd.server;

/**
 * A message (getParams()) and the login of its account.
 */
public class MessageLoginPair<T> extends AccountParams<T> {

    public MessageLoginPair(T message, String login) {
        super(message, login);
    }
}
