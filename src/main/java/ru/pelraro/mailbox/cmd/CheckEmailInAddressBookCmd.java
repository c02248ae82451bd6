/*
 * Queries the contact provider's email rows for the address given as the params, ignoring case,
 * and reports whether any row exists.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;

/**
 * Tells whether the system address book holds the e-mail address.
 */
public class CheckEmailInAddressBookCmd extends Command<String, Boolean> {

    private final Context mContext;

    public CheckEmailInAddressBookCmd(Context context, String email) {
        super(email);
        mContext = context;
    }

    @Override
    protected Boolean onExecute() {
        Cursor cursor = mContext.getContentResolver().query(Email.CONTENT_URI, new String[]{Email._ID},
                Email.ADDRESS + " = ? COLLATE NOCASE", new String[]{getParams()}, null);
        // A null cursor counts as not found.
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
