/*
 * Queues a GetUserDataCommand for a login at construction. The static store merges a fresh profile
 * into the loaded account, or takes the fresh one when none is loaded. It then writes it with
 * StoreProfileCmd and SaveTransportTypeCmd, in that order, and notifies the profile's content URI.
 */
package ru.pelraro.mailbox.cmd;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.cmd.server.GetUserDataCommand;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Reads the account's profile from the server; GetUserDataCommand stores it (store).
 */
public class RefreshProfileCmd extends MailboxCommandBase {

    public RefreshProfileCmd(Context context, Params params) {
        // The mailbox context is built from the login alone.
        super(context, new BaseMailboxContext(new MailboxProfile(params.getLogin())));
        addCommand(new GetUserDataCommand(context, new ServerCommandEmailParams(getMailboxContext())));
    }

    /**
     * Stores a profile read from the server: into the loaded profile, its row and the account's
     * transport type, then tells the profile's observers.
     */
    public static void store(Context context, MailboxProfile fresh) {
        CommonDataManager dataManager = CommonDataManager.from(context);
        MailboxProfile profile = dataManager.getAccount(fresh.getLogin());
        // With no loaded account the fresh profile itself is written, and the copies below set its
        // fields onto itself.
        if (profile == null) {
            profile = fresh;
        }
        // Only name, avatar and transport type are taken from the fresh profile; the other fields
        // of a loaded account keep their values.
        profile.setFirstName(fresh.getFirstName());
        profile.setLastName(fresh.getLastName());
        profile.setAvatar(fresh.getAvatar());
        profile.setTransportType(fresh.getTransportType());
        // Runs after the fields are copied, so the row being written holds the new values.
        new StoreProfileCmd(context, profile).execute();
        new SaveTransportTypeCmd(context, profile).execute();
        // Observers are told only after both writes have been started.
        dataManager.notifyResourceChanged(MailboxProfile.getContentUri(profile.getLogin()));
    }

    public static class Params {
        private final String mLogin;

        public Params(String login) {
            mLogin = login;
        }

        public String getLogin() {
            return mLogin;
        }
    }

    /**
     * Writes the profile's row, adding it when there is none.
     */
    private static class StoreProfileCmd extends DbStatusHelper<MailboxProfile, MailboxProfile, String> {

        StoreProfileCmd(Context context, MailboxProfile profile) {
            super(context, profile);
        }

        @Override
        protected AsyncDbHandler.CommonResponse<MailboxProfile, String> request(SQLiteDatabase db) {
            // Updates by login first; when no row matched, the same values are inserted, and
            // insertOrThrow raises an SQLException if that insert fails.
            ContentValues values = getParams().toContentValues();
            int count = db.update(MailboxProfile.TABLE_NAME, values, MailboxProfile.COL_LOGIN + " = ?",
                    new String[]{getParams().getLogin()});
            if (count == 0) {
                db.insertOrThrow(MailboxProfile.TABLE_NAME, null, values);
            }
            // Returns the written profile as the single item.
            return AsyncDbHandler.CommonResponse.item(getParams());
        }
    }
}
