package ru.pelraro.mailbox.content.impl;

/**
 * The command the data manager runs first: it loads the accounts.
 */
public interface DataManagerInitializationCommand {

    /**
     * Whether every stored profile still had its account in AccountManager.
     */
    boolean getAllAccountsInAccountManager();
}
