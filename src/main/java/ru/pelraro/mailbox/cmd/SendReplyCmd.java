/*
 * The load command is queued in the constructor, and every finished command passes through
 * onExecuteCommand. Only an OK load with non-null content leads to building the reply. The send
 * parameters start from ReplyParamsFactory for mailId. They then take the recipient, account, HTML
 * body and subject from the loaded message, plus an empty attachments editor. The resulting send
 * command is queued in the same group; after a failed load nothing more is queued.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;

import com.my.mail.R;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.fragments.mailbox.newmail.ReplyQuoteBuilder;
import ru.pelraro.mailbox.cmd.sendmessage.ReplyParamsFactory;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.SubjectBuilder;

/**
 * Loads the message with id mailId. It then adds a send of replyText, followed by a quote of that
 * message, to the Reply-To address.
 */
public class SendReplyCmd extends MailboxCommandBase
{
	private final String mailId;
	private final String replyText;

	public SendReplyCmd(Context context, MailboxContext mailboxContext, String mailId, String replyText)
	{
		super(context, mailboxContext);
		this.mailId = mailId;
		this.replyText = replyText;
		// The message is requested for this mailbox's login, with the MANUAL initiator.
		final LoadMessageCommand.LoadMessageParams params = new LoadMessageCommand.LoadMessageParams(mailId, getLogin());
		addCommand(new LoadMessageCommand(context, mailboxContext, params, RequestInitiator.MANUAL));
	}

	@Override
	@CheckForNull
	@Nullable
	protected <T> T onExecuteCommand(Command<?, T> command)
	{
        final T result = super.onExecuteCommand(command);
		// The queued send command also passes through here, and the instanceof check keeps it from
		// starting another reply.
		if(command instanceof LoadMessageCommand && ((LoadMessageCommand) command).statusOK())
		{
			LoadMessageCommand cmd = (LoadMessageCommand) command;
			final CommandStatus.OK ok = (CommandStatus.OK) command.getResult();
			final MailMessageContent mailMessageContent = (MailMessageContent) ok.getData();
			if (mailMessageContent != null)
			{

				final SendMailParameters.Builder<String> builder = new ReplyParamsFactory<String>(null, mailId).buildSendParams();
				// The quote is built for the login of the profile the message was loaded for.
				final String accountName = cmd.getMailboxContext().getProfile().getLogin();
                builder.setTo(mailMessageContent.getReplyTo()).
						setAccount(mailMessageContent.getAccount()).
						setMessageBodyHtml(Html.toHtml(new SpannableString(replyText + ReplyQuoteBuilder.buildQuote(mContext, mailMessageContent, accountName)))).
						setSubject((new SubjectBuilder(mailMessageContent.getSubject())).setEmptySubstitute(mContext.getString(R.string.mailbox_mailmessage_empty_subject)).normalize().build()).
						setAttachmentsEditor(new AttachmentsEditor());
				// The send command is built for the same mailbox context that the message was
				// loaded with.
				addCommand(builder.build(mContext, cmd.getMailboxContext()).createCommand(mContext, cmd.getMailboxContext()));
			}
		}
        return result;
	}
}
