package ru.pelraro.mailbox.cmd.server;

/**
 * The result of a server command: its kind is its class, the data what the command parsed (OK) or
 * what the server said (errors).
 */
public class CommandStatus<T> {
    private final T mData;

    public CommandStatus() {
        this(null);
    }

    public CommandStatus(T data) {
        mData = data;
    }

    public T getData() {
        return mData;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mData + "}";
    }

    public static class OK<T> extends CommandStatus<T> {
        public OK(T data) {
            super(data);
        }
    }

    public static class ERROR<T> extends CommandStatus<T> {
        public ERROR() {
        }

        public ERROR(T data) {
            super(data);
        }
    }

    /**
     * The connection failed or timed out: worth a retry when the network is back.
     */
    public static class ERROR_CONNECTION_TIMEOUT extends ERROR<Object> {
    }

    public static class ERROR_INVALID_LOGIN extends ERROR<Object> {
    }

    /**
     * No valid token for the account: the user has to sign in again.
     */
    public static class NO_AUTH extends CommandStatus<Object> {
    }

    /**
     * The session the request names is unknown or over.
     */
    public static class BAD_SESSION extends CommandStatus<Object> {
    }

    /**
     * The folder is protected and needs its own login.
     */
    public static class FOLDER_ACCESS_DENIED extends CommandStatus<Object> {
    }

    /**
     * An error with a message from the server to show as it is; a retry will not help.
     */
    public static class SIMPLE_ERROR extends CommandStatus<String> {
        public SIMPLE_ERROR(String message) {
            super(message);
        }
    }
}
