/*
 * Builds the mail-writing form in code: a vertical LinearLayout with five hinted EditText fields
 * for To, Cc, Bcc, subject and body. The fields are protected so subclasses can fill them once
 * super.onCreate has returned.
 */
package ru.pelraro.ui.writemail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The screen a mail is written on: recipients, subject and body.
 */
public class WriteActivity extends AppCompatActivity {
    protected EditText mTo;
    protected EditText mCc;
    protected EditText mBcc;
    protected EditText mSubject;
    protected EditText mBody;

    /**
     * Starts this screen or a subclass such as EditNewMailActivity; the intent carries no extras,
     * so callers add them.
     */
    public static Intent createIntent(Context context, Class<? extends WriteActivity> activityClass) {
        return new Intent(context, activityClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mTo = addField(layout, "To");
        mCc = addField(layout, "Cc");
        mBcc = addField(layout, "Bcc");
        mSubject = addField(layout, "Subject");
        mBody = addField(layout, "Message");
        setContentView(layout);
    }

    private EditText addField(LinearLayout layout, String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        layout.addView(field);
        return field;
    }
}
