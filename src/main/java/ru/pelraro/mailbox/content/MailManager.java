package ru.pelraro.mailbox.content;

/**
 * Edits mails of the current account.
 */
public interface MailManager {

    Editor<?> edit(String... mailIds);
}
