package ru.pelraro.mailbox.cmd.database;

/**
 * Parts of a mail's content a reader can ask for.
 */
public final class SelectMailContent {

    private SelectMailContent() {
    }

    public enum ContentType {
    }
}
