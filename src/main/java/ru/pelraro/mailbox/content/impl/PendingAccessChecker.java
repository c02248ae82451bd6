/*
 * Records access checks as small Check objects and runs them later against one
 * MailboxAccessChecker, so the checks are chosen while building and evaluated only when an action
 * is taken. Checks run in the order they were added. The first failing one throws out of
 * executeChecks, and the checks after it do not run. Adding the same check twice runs it twice.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Collects the checks of MailboxAccessChecker and runs them, in order, on executeChecks.
 */
public class PendingAccessChecker {

    private interface Check {
        void run(MailboxAccessChecker checker) throws AccessibilityException;
    }

    private final MailboxAccessChecker mChecker;
    /**
     * The list grows with each check call and is never cleared, so each executeChecks repeats the
     * full list.
     */
    private final List<Check> mChecks = new ArrayList<>();

    public PendingAccessChecker(Context context, MailboxContext mailboxContext, CommonDataManager dataManager) {
        mChecker = new MailboxAccessChecker(context, mailboxContext, dataManager);
    }

    public PendingAccessChecker checkDataManagerAccess() {
        mChecks.add(new Check() {
            @Override
            public void run(MailboxAccessChecker checker) throws AccessibilityException {
                checker.checkDataManagerAccess();
            }
        });
        return this;
    }

    public PendingAccessChecker checkPinAccess() {
        mChecks.add(new Check() {
            @Override
            public void run(MailboxAccessChecker checker) throws AccessibilityException {
                checker.checkPinAccess();
            }
        });
        return this;
    }

    public PendingAccessChecker checkAuthorizedAccess() {
        mChecks.add(new Check() {
            @Override
            public void run(MailboxAccessChecker checker) throws AccessibilityException {
                checker.checkAuthorizedAccess();
            }
        });
        return this;
    }

    /**
     * With no checks added, this returns without throwing.
     */
    public void executeChecks() throws AccessibilityException {
        for (Check check : mChecks) {
            check.run(mChecker);
        }
    }
}
