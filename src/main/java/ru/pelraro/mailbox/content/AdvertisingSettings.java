package ru.pelraro.mailbox.content;

/**
 * Where and how long stored advertising may be shown.
 */
public interface AdvertisingSettings {

    /**
     * When the content was last fetched from the server, in milliseconds.
     */
    long getLastRefresh();

    boolean isFolderAllowed(long folderId);
}
