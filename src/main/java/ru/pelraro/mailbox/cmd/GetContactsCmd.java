/*
 * Queries the contacts provider's e-mail rows sorted by display name and wraps each row's address
 * in a Contact, keeping cursor order; Params has no fields, so every e-mail row is read.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the e-mail addresses of the system address book, in the order of their names.
 */
public class GetContactsCmd extends Command<GetContactsCmd.Params, List<GetContactsCmd.Contact>> {

    private static final String[] PROJECTION = {Email.ADDRESS};

    private final Context mContext;

    public GetContactsCmd(Context context, Params params) {
        super(params);
        mContext = context;
    }

    @Override
    protected List<Contact> onExecute() {
        List<Contact> contacts = new ArrayList<>();
        // Only the address is projected, so column 0 below is that address; the null selection
        // takes all rows.
        Cursor cursor = mContext.getContentResolver().query(Email.CONTENT_URI, PROJECTION, null, null, Email.DISPLAY_NAME);
        // A null cursor gives an empty list, not an error.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    contacts.add(new Contact(cursor.getString(0)));
                }
            } finally {
                // Closed in finally so that a failing row read still releases the cursor.
                cursor.close();
            }
        }
        return contacts;
    }

    public static class Params {
    }

    public static class Contact {
        private final String mEmail;

        public Contact(String email) {
            mEmail = email;
        }

        public String getEmail() {
            return mEmail;
        }
    }
}
