/*
 * Stores a profile's transport type, by enum name, as the "transport_type" user data of that
 * login's account through the Authenticator, then returns an empty CommandResult.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;

class SaveTransportTypeCmd extends Command<MailboxProfile, CommandResult>
{
	private final Context context;

	public SaveTransportTypeCmd(Context context, MailboxProfile mailboxProfile)
	{
		super(mailboxProfile);
		this.context = context;
	}

	@Override
	protected CommandResult onExecute()
	{
		return saveTransportType();
	}

	protected CommandResult saveTransportType()
	{
        // The account is found by login and the app's account type, so the value lands on the
        // account with that login.
        Account account = new Account(getParams().getLogin(), "com.my.mail");
        Authenticator.from(context).setUserData(account, "transport_type",
                getParams().getTransportType().name());
		return new CommandResult();
	}
}
