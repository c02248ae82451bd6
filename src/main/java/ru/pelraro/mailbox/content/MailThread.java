package ru.pelraro.mailbox.content;

/**
 * A thread by itself, as the mail view asks for it: read from the first stored row of the thread.
 */
public class MailThread implements MailItem<String> {

    private final String mId;
    private final int mMessagesCount;

    public MailThread(MailThreadRepresentation representation) {
        mId = representation.getId();
        mMessagesCount = representation.getMessagesCount();
    }

    @Override
    public String getId() {
        return mId;
    }

    public int getMessagesCount() {
        return mMessagesCount;
    }
}
