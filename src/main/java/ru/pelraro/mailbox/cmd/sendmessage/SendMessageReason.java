package ru.pelraro.mailbox.cmd.sendmessage;

/**
 * Why a queued message goes to the server: to be sent, or to be saved as a draft.
 */
public enum SendMessageReason {
    NEW_MAIL,
    DRAFT
}
