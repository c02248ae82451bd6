/*
 * Connects a GoogleApiClient for the Credentials API and waits on a one-count latch for the
 * connection callback. It then deletes each credential, blocking on every result, and always
 * disconnects in finally. Because both await and the delete results block, execute must run on a
 * background thread. The latch is created once and never reset, so a second run on the same
 * instance does not wait for the connection.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.fragments.settings.pin.PinStorage;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Saves the PIN, then deletes the stored credential of every account in the database through the
 * Credentials API. Built from Params, it saves no PIN and deletes that one login's credential.
 */
public class DeleteCredentialsCmd extends Command<PinCode, Void> implements GoogleApiClient.ConnectionCallbacks
{

	private MailApplication app;
	private GoogleApiClient apiClient;
	private CountDownLatch connectedLatch;
	private PinStorage pinStorage;
	private String login;

	public DeleteCredentialsCmd(MailApplication mailApplication, PinStorage pinStorage, PinCode pinCode)
	{
        super(pinCode);
        this.pinStorage = pinStorage;
        app = mailApplication;
        // A count of one is released by whichever connection callback fires first.
        connectedLatch = new CountDownLatch(1);
		apiClient = new GoogleApiClient.Builder(mailApplication)
				.addConnectionCallbacks(this)
				.addApi(Auth.CREDENTIALS_API)
				.build();
    }

    public DeleteCredentialsCmd(Params params)
    {
        // The PinStorage and PIN are null here, so applyPinAndClear skips the save, and the login
        // limits deletion to that single profile.
        this((MailApplication) params.context.getApplicationContext(), null, null);
        login = params.login;
    }

    @Override
    protected Void onExecute()
    {
        return applyPinAndClear();
    }

    protected Void applyPinAndClear()
    {
        if (pinStorage != null)
        {
            pinStorage.savePin(getParams());
        }
        deleteCredentials();
		return null;
	}

    private void deleteCredentials()
    {
        try
        {
            apiClient.connect();
            // Waits at most 5 seconds; on timeout nothing is deleted, but the client is still
            // disconnected in finally.
            if ( connectedLatch.await(5, TimeUnit.SECONDS))
            {
                // The login is set only by the Params constructor; otherwise every account stored
                // in the database is processed.
                List<MailboxProfile> accountsFromDB = login != null
                        ? Collections.singletonList(new MailboxProfile(login)) : app.getDataManager().getAccountsFromDB();
                for (MailboxProfile mailboxProfile: accountsFromDB)
                {
                    Credential credential = buildCredential(mailboxProfile.getLogin());
                    // Each result is awaited, so the client is disconnected only after the deletes.
                    Auth.CredentialsApi.delete(apiClient, credential).await();
                }
            }
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }finally
        {
            apiClient.disconnect();
        }
    }

    private Credential buildCredential(String login)
    {
        Account account = new Account(login, "com.my.mail");
        // The password is read from the account manager for the account with this login and the
        // app's account type.
        String password = app.getAccountManagerWrapper().getPassword(account);
        return new Credential.Builder(login).setPassword(password).build();
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // Releases the latch, letting deleteCredentials proceed.
        connectedLatch.countDown();
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        // A suspension also releases the latch, so the deletes can be attempted on a suspended
        // connection.
        connectedLatch.countDown();
    }

    public static class Params
    {
        private final Context context;
        private final String login;

        public Params(Context context, String login)
        {
            this.context = context;
            this.login = login;
        }
    }
}
