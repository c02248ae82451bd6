package ru.pelraro.mailbox.content;

/**
 * An item of the mailbox that the loaders hand out, known by its id.
 */
public interface MailItem<ID> {

    ID getId();
}
