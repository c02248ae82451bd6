package ru.pelraro.mailbox.content.impl;

import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Folders are asked from the server only while none are known.
 */
public class ReloadFoldersStrategy {

    public boolean needReloadFolders(List<MailBoxFolder> folders) {
        return folders == null || folders.isEmpty();
    }
}
