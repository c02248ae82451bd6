package ru.pelraro.mailbox.content;

/**
 * Advertising shown inside the app's own screens, by the place it is shown in.
 */
public interface Advertising {

    enum Location {
        MESSAGE_LIST
    }
}
