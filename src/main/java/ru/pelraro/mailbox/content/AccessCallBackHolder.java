package ru.pelraro.mailbox.content;

import android.app.Activity;

/**
 * Who hears that the server refused a command's account (NO_AUTH, BAD_SESSION). The call goes to
 * the callback only while its screen is alive; both may be null when nobody waits.
 */
public class AccessCallBackHolder {

    public interface AccessCallBack {
        void onAccessDenied(MailboxProfile profile);
    }

    private final Activity mActivity;
    private final AccessCallBack mCallBack;

    public AccessCallBackHolder(Activity activity, AccessCallBack callBack) {
        mActivity = activity;
        mCallBack = callBack;
    }

    public void onAccessDenied(MailboxProfile profile) {
        if (mCallBack != null && (mActivity == null || !mActivity.isFinishing())) {
            mCallBack.onAccessDenied(profile);
        }
    }
}
