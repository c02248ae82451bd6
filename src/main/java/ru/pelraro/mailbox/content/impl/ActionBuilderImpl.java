package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.SingleCompleteListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.ActionBuilder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Base of the loaders, editors and trackers: keeps what the caller set and gives the data
 * manager, the current mailbox and the access checks that run before the action.
 */
public class ActionBuilderImpl<T> implements ActionBuilder<T> {

    private final Context mContext;
    private final CommonDataManager mDataManager;
    private AccessCallBackHolder mAccessCallBackHolder;
    private CommandCompleteListener mCmdCompleteListener;
    private SingleCompleteListener mSingleCommandCallback;

    public ActionBuilderImpl(Context context, CommonDataManager dataManager) {
        mContext = context;
        mDataManager = dataManager;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T withListener(CommandCompleteListener listener) {
        mCmdCompleteListener = listener;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T withSingleCallback(SingleCompleteListener callback) {
        mSingleCommandCallback = callback;
        return (T) this;
    }

    public Context getContext() {
        return mContext;
    }

    public CommonDataManager getDataManager() {
        return mDataManager;
    }

    public MailboxContext getMailboxContext() {
        return mDataManager.getMailboxContext();
    }

    public AccessCallBackHolder getAccessCallBackHolder() {
        return mAccessCallBackHolder;
    }

    public CommandCompleteListener getCmdCompleteListener() {
        return mCmdCompleteListener;
    }

    public SingleCompleteListener getSingleCommandCallback() {
        return mSingleCommandCallback;
    }

    /**
     * The checks every action runs: an account, no PIN lock, an authorized account.
     */
    public PendingAccessChecker getAccessChecker() {
        return new PendingAccessChecker(mContext, getMailboxContext(), mDataManager)
                .checkDataManagerAccess().checkPinAccess().checkAuthorizedAccess();
    }
}
