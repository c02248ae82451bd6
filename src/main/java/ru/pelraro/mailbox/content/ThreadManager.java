package ru.pelraro.mailbox.content;

/**
 * Edits threads of the current account, and with them all their mails.
 */
public interface ThreadManager {

    Editor<?> edit(String... threadIds);
}
