/*
 * Reopens stored send parameters in the writing screen. After the base screen builds its fields,
 * it asks the data manager for the params by the id from the intent. When the command completes,
 * it fills the fields on the UI thread. Nothing is shown if the status is not OK or no item came
 * back.
 */
package ru.pelraro.ui.writemail;

import android.os.Bundle;
import android.text.Html;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParams;

/**
 * Opens a queued message again for editing: loads its params by the id it is given
 * ("send_mail_persist_params_id") and fills the fields from them.
 */
public class EditNewMailActivity extends WriteActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives -1, and that value is still passed to the lookup.
        long paramsId = getIntent().getLongExtra("send_mail_persist_params_id", -1);
        ((MailApplication) getApplication()).getDataManager().getSendMessagePersistParams(paramsId, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(final Command<?, ?> command) {
                // Field updates are posted to the UI thread because views must be changed there;
                // the thread the callback runs on is not relied upon.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (DbStatusHelper.statusOK(command.getResult())) {
                            show(((AsyncDbHandler.CommonResponse<SendMessagePersistParams, ?>) command.getResult()).getItem());
                        }
                    }
                });
            }
        });
    }

    private void show(SendMessagePersistParams params) {
        if (params == null) {
            return;
        }
        mTo.setText(params.getTo());
        mCc.setText(params.getCc());
        mBcc.setText(params.getBcc());
        mSubject.setText(params.getSubject());
        // The plain body wins whenever it is present, and HTML is converted to text only when
        // there is no plain body. For example, a null plain body with HTML "<b>Hi</b>" shows "Hi".
        // When both bodies are null, the field is set to null.
        mBody.setText(params.getMessageBodyPlain() != null || params.getMessageBodyHtml() == null
                ? params.getMessageBodyPlain() : Html.fromHtml(params.getMessageBodyHtml()).toString());
    }
}
