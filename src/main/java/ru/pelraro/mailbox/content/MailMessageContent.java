/*
 * Carries a whole mail as parsed from the server through plain getters and setters, with no
 * database mapping of its own. The only derived value is the reply address, which falls back to
 * the sender.
 */
package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.List;

/**
 * The full content of one mail as the server gives it: headers, bodies and attachments.
 */
public class MailMessageContent {
    private String mId;
    private String mAccount;
    private String mFrom;
    private String mTo;
    private String mCc;
    private String mReplyTo;
    private String mSubject;
    private long mDate;
    private String mBodyHtml;
    private String mBodyPlain;
    private String mAttachLinkGroupId;
    /**
     * Starts as an empty list so getAttaches gives a list before any setter runs. setAttaches
     * stores the caller's own list, and getAttaches hands out that same list, so changes to it
     * show here.
     */
    private List<Attach> mAttaches = new ArrayList<>();

    public void setId(String id) {
        mId = id;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public void setCc(String cc) {
        mCc = cc;
    }

    /**
     * The Reply-To header, or the sender when the mail has none.
     */
    public String getReplyTo() {
        // An empty value counts as missing: with reply-to "" and sender "x" the result is "x";
        // with both null it is null.
        return mReplyTo == null || mReplyTo.isEmpty() ? mFrom : mReplyTo;
    }

    public void setReplyTo(String replyTo) {
        mReplyTo = replyTo;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public String getBodyHtml() {
        return mBodyHtml;
    }

    public void setBodyHtml(String bodyHtml) {
        mBodyHtml = bodyHtml;
    }

    public String getBodyPlain() {
        return mBodyPlain;
    }

    public void setBodyPlain(String bodyPlain) {
        mBodyPlain = bodyPlain;
    }

    public String getAttachLinkGroupId() {
        return mAttachLinkGroupId;
    }

    public void setAttachLinkGroupId(String attachLinkGroupId) {
        mAttachLinkGroupId = attachLinkGroupId;
    }

    public List<Attach> getAttaches() {
        return mAttaches;
    }

    public void setAttaches(List<Attach> attaches) {
        mAttaches = attaches;
    }
}
