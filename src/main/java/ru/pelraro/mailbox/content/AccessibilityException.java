package ru.pelraro.mailbox.content;

/**
 * Thrown by the access checks before a data-manager call submits anything.
 */
public class AccessibilityException extends Exception {

    public AccessibilityException(String message) {
        super(message);
    }
}
