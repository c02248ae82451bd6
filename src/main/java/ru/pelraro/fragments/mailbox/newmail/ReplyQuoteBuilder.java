package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.text.Html;
import android.text.format.DateFormat;

import com.my.mail.R;

import java.util.Date;

import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Quotes the mail being answered below the reply text: a header line naming its date, sender and
 * the account it came to, then each line of its text after "> ".
 */
public class ReplyQuoteBuilder {

    private ReplyQuoteBuilder() {
    }

    public static String buildQuote(Context context, MailMessageContent content, String accountName) {
        String body = content.getBodyPlain();
        if (body == null) {
            body = content.getBodyHtml() == null ? "" : Html.fromHtml(content.getBodyHtml()).toString();
        }
        StringBuilder quote = new StringBuilder("\n\n");
        String date = DateFormat.getDateFormat(context).format(new Date(content.getDate()));
        quote.append(context.getString(R.string.reply_quote_header, date, content.getFrom(), accountName));
        for (String line : body.split("\n", -1)) {
            quote.append("\n> ").append(line);
        }
        return quote.toString();
    }
}
