/*
 * Finds people in a mailbox in two server steps. The constructor queues a request for a search
 * session id, and when that returns OK, onExecuteCommand queues the people search with that id.
 * When the search returns OK, its people are copied into foundPeople. Each person then gets a
 * lowercase search key built from their names and the transliterations of those names. foundPeople
 * stays null until a search succeeds.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.PeopleLabel;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.GetSearchSessionIdCommand;
import ru.pelraro.mailbox.cmd.server.MailboxCommandBase;
import ru.pelraro.mailbox.cmd.server.SearchPeopleCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.Transliterator;

public class SearchPeopleCmd extends MailboxCommandBase {
    private List<PeopleLabel> foundPeople;

    public SearchPeopleCmd(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        addCommand(new GetSearchSessionIdCommand(context, new GetSearchSessionIdCommand.Params(mailboxContext)));
    }

    public List<PeopleLabel> getFoundPeople() {
        return foundPeople;
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        // Non-OK results fall through unchanged, so a failed session request ends the sequence
        // without a search.
        if (command instanceof GetSearchSessionIdCommand && CommandStatusHelper.statusOK(result)) {
            GetSearchSessionIdCommand.OkData sessionData = (GetSearchSessionIdCommand.OkData)
                    ((GetSearchSessionIdCommand) command).getOkData((CommandStatus) result);
            addCommand(new SearchPeopleCommand(mContext,
                    new SearchPeopleCommand.Params(getMailboxContext(), sessionData.getSessionId())));
        } else if (command instanceof SearchPeopleCommand && CommandStatusHelper.statusOK(result)) {
            SearchPeopleCommand.OkData okData
                    = (SearchPeopleCommand.OkData) ((SearchPeopleCommand) command).getOkData((CommandStatus) result);
            // The list is copied, but the labels are the same objects, so updateLabels also
            // changes the ones held by the response.
            foundPeople = new ArrayList<PeopleLabel>(okData.getPeople());
            updateLabels();
        }
        return result;
    }

    private void updateLabels() {
        for (PeopleLabel peopleLabel : foundPeople) {
            peopleLabel.setSearchKey(buildSearchKey(peopleLabel.getFirstName(), peopleLabel.getLastName()));
        }
    }

    private String buildSearchKey(String firstName, String lastName) {
        // Example: "Ivan" and "Petrov" give "ivanpetrov" followed by the transliteration of each
        // name, all lowercased. A null first name throws from the StringBuilder constructor.
        return new StringBuilder(firstName).append(lastName)
                .append(Transliterator.getInstance().transliterate(firstName))
                .append(Transliterator.getInstance().transliterate(lastName))
                .toString().toLowerCase();
    }
}
