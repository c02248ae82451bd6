/*
 * Keeps one outgoing message both as a row of the send_message_params table and as the source of a
 * send request. fromCursor reads a row through the chained setters, and toContentValues writes it
 * back without the row id. createMailParameters turns the stored fields into request parameters
 * for the message's kind and reason. Attachment infos live only in memory here; getAttachInfos
 * ties each to the message's unique id before handing out the list.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.sendmessage.MessageParamsFactory;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;

/**
 * A message waiting in the outbox: one row of the send queue, with the files attached to it.
 */
public class SendMessagePersistParams {

    public static final String TABLE_NAME = "send_message_params";
    public static final String COL_ID = "_id";
    public static final String COL_LOGIN = "login";
    public static final String COL_FROM = "from_addr";
    public static final String COL_TO = "to_addr";
    public static final String COL_CC = "cc";
    public static final String COL_BCC = "bcc";
    public static final String COL_SUBJECT = "subject";
    public static final String COL_BODY_HTML = "body_html";
    public static final String COL_BODY_PLAIN = "body_plain";
    public static final String COL_UNIQUE_MESSAGE_ID = "unique_message_id";
    public static final String COL_SENDING_MODE_MESSAGE_ID = "sending_mode_message_id";
    public static final String COL_TYPE = "type";
    public static final String COL_REASON = "reason";
    public static final String COL_STATE = "state";
    /**
     * Type, reason and state hold enum names as TEXT and must not be null; the unique message id
     * is required too, while _id is assigned by AUTOINCREMENT.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_LOGIN + " TEXT NOT NULL, " + COL_FROM + " TEXT, " + COL_TO + " TEXT, " + COL_CC + " TEXT, "
            + COL_BCC + " TEXT, " + COL_SUBJECT + " TEXT, " + COL_BODY_HTML + " TEXT, " + COL_BODY_PLAIN + " TEXT, "
            + COL_UNIQUE_MESSAGE_ID + " TEXT NOT NULL, " + COL_SENDING_MODE_MESSAGE_ID + " TEXT, "
            + COL_TYPE + " TEXT NOT NULL, " + COL_REASON + " TEXT NOT NULL, " + COL_STATE + " TEXT NOT NULL)";
    /**
     * Boxed so a message not yet stored can have no id; toContentValues never writes it, and
     * fromCursor fills it from _id.
     */
    private Long mId;
    private String mLogin;
    private String mFrom;
    private String mTo;
    private String mCc;
    private String mBcc;
    private String mSubject;
    private String mMessageBodyHtml;
    private String mMessageBodyPlain;
    /**
     * Each new object draws its own random UUID at construction; fromCursor replaces it with the
     * stored value.
     */
    private String mUniqueMessageId = UUID.randomUUID().toString();
    /**
     * Id of the message this one answers, forwards, redirects or replaces as a draft.
     */
    private String mSendingModeMessageId;
    /**
     * A fresh object describes a queued new mail; fromCursor overwrites all three from the row.
     */
    private SendMessageType mSendMessageType = SendMessageType.NEW_MAIL;
    private SendMessageReason mSendMessageReason = SendMessageReason.NEW_MAIL;
    private SendMessageState mState = SendMessageState.QUEUED;
    /**
     * Not a column of the row; fromCursor leaves this empty, so infos must be set separately after
     * reading.
     */
    private List<AttachInformation> mAttachInfos = new ArrayList<>();

    public static SendMessagePersistParams fromCursor(Cursor cursor) {
        // Enum columns are turned back with valueOf, so a stored name that matches no constant
        // makes reading the row throw IllegalArgumentException; renaming a constant therefore
        // breaks existing rows. The random UUID drawn by the constructor is replaced by
        // setUniqueMessageId.
        return new SendMessagePersistParams()
                .setId(cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID)))
                .setLogin(cursor.getString(cursor.getColumnIndexOrThrow(COL_LOGIN)))
                .setFrom(cursor.getString(cursor.getColumnIndexOrThrow(COL_FROM)))
                .setTo(cursor.getString(cursor.getColumnIndexOrThrow(COL_TO)))
                .setCc(cursor.getString(cursor.getColumnIndexOrThrow(COL_CC)))
                .setBcc(cursor.getString(cursor.getColumnIndexOrThrow(COL_BCC)))
                .setSubject(cursor.getString(cursor.getColumnIndexOrThrow(COL_SUBJECT)))
                .setMessageBodyHtml(cursor.getString(cursor.getColumnIndexOrThrow(COL_BODY_HTML)))
                .setMessageBodyPlain(cursor.getString(cursor.getColumnIndexOrThrow(COL_BODY_PLAIN)))
                .setUniqueMessageId(cursor.getString(cursor.getColumnIndexOrThrow(COL_UNIQUE_MESSAGE_ID)))
                .setSendingModeMessageId(cursor.getString(cursor.getColumnIndexOrThrow(COL_SENDING_MODE_MESSAGE_ID)))
                .setSendMessageType(SendMessageType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COL_TYPE))))
                .setSendMessageReason(SendMessageReason.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COL_REASON))))
                .setState(SendMessageState.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COL_STATE))));
    }

    /**
     * The row without its id and attach infos, which are stored apart.
     */
    public ContentValues toContentValues() {
        // Skips _id so an insert gets a new row id from AUTOINCREMENT, and stores enums by name(),
        // matching valueOf in fromCursor.
        ContentValues values = new ContentValues();
        values.put(COL_LOGIN, mLogin);
        values.put(COL_FROM, mFrom);
        values.put(COL_TO, mTo);
        values.put(COL_CC, mCc);
        values.put(COL_BCC, mBcc);
        values.put(COL_SUBJECT, mSubject);
        values.put(COL_BODY_HTML, mMessageBodyHtml);
        values.put(COL_BODY_PLAIN, mMessageBodyPlain);
        values.put(COL_UNIQUE_MESSAGE_ID, mUniqueMessageId);
        values.put(COL_SENDING_MODE_MESSAGE_ID, mSendingModeMessageId);
        values.put(COL_TYPE, mSendMessageType.name());
        values.put(COL_REASON, mSendMessageReason.name());
        values.put(COL_STATE, mState.name());
        return values;
    }

    /**
     * Builds the request parameters of this message's kind: a draft save takes the kind's edit
     * builder, a send its send builder.
     */
    public SendMailParameters createMailParameters(Context context, MailboxContext mailboxContext, ProgressObserver progressListener) {
        // The message type supplies a factory bound to the progress observer and to the id of the
        // message being answered, forwarded or replaced, which is null unless set.
        MessageParamsFactory factory = mSendMessageType.getMsgParamsFactory(progressListener, mSendingModeMessageId);
        // A DRAFT reason takes the edit builder, every other reason the send builder; e.g. a reply
        // saved as a draft uses the reply type's factory with buildEditParams.
        SendMailParameters.Builder builder = mSendMessageReason == SendMessageReason.DRAFT
                ? factory.buildEditParams() : factory.buildSendParams();
        builder.setUniqueMessageId(mUniqueMessageId)
                .setAccount(mLogin)
                .setFrom(mFrom)
                .setTo(mTo)
                .setCc(mCc)
                .setBcc(mBcc)
                .setSubject(mSubject)
                .setMessageBodyPlain(mMessageBodyPlain)
                .setAttachmentsEditor(new AttachmentsEditor(mAttachInfos));
        // HTML is passed only when present, so a plain-text message leaves the builder's HTML as
        // it is, while the plain body is always set, even when null.
        if (mMessageBodyHtml != null) {
            builder.setMessageBodyHtml(mMessageBodyHtml);
        }
        return builder.build(context, mailboxContext);
    }

    public Long getId() {
        return mId;
    }

    public SendMessagePersistParams setId(Long id) {
        // Setters return this so they chain, as fromCursor does.
        mId = id;
        return this;
    }

    public String getLogin() {
        return mLogin;
    }

    public SendMessagePersistParams setLogin(String login) {
        mLogin = login;
        return this;
    }

    public SendMessagePersistParams setFrom(String from) {
        mFrom = from;
        return this;
    }

    public String getTo() {
        return mTo;
    }

    public SendMessagePersistParams setTo(String to) {
        mTo = to;
        return this;
    }

    public String getCc() {
        return mCc;
    }

    public SendMessagePersistParams setCc(String cc) {
        mCc = cc;
        return this;
    }

    public String getBcc() {
        return mBcc;
    }

    public SendMessagePersistParams setBcc(String bcc) {
        mBcc = bcc;
        return this;
    }

    public String getSubject() {
        return mSubject;
    }

    public SendMessagePersistParams setSubject(String subject) {
        mSubject = subject;
        return this;
    }

    public String getMessageBodyHtml() {
        return mMessageBodyHtml;
    }

    public SendMessagePersistParams setMessageBodyHtml(String messageBodyHtml) {
        mMessageBodyHtml = messageBodyHtml;
        return this;
    }

    public String getMessageBodyPlain() {
        return mMessageBodyPlain;
    }

    public SendMessagePersistParams setMessageBodyPlain(String messageBodyPlain) {
        mMessageBodyPlain = messageBodyPlain;
        return this;
    }

    public String getUniqueMessageId() {
        return mUniqueMessageId;
    }

    public SendMessagePersistParams setUniqueMessageId(String uniqueMessageId) {
        // Attach infos pick up a changed id on the next getAttachInfos call, since the stamping
        // happens there and not here.
        mUniqueMessageId = uniqueMessageId;
        return this;
    }

    public SendMessagePersistParams setSendingModeMessageId(String sendingModeMessageId) {
        mSendingModeMessageId = sendingModeMessageId;
        return this;
    }

    public SendMessageType getSendMessageType() {
        return mSendMessageType;
    }

    public SendMessagePersistParams setSendMessageType(SendMessageType sendMessageType) {
        mSendMessageType = sendMessageType;
        return this;
    }

    public SendMessageReason getSendMessageReason() {
        return mSendMessageReason;
    }

    public SendMessagePersistParams setSendMessageReason(SendMessageReason sendMessageReason) {
        mSendMessageReason = sendMessageReason;
        return this;
    }

    public SendMessageState getState() {
        return mState;
    }

    public SendMessagePersistParams setState(SendMessageState state) {
        mState = state;
        return this;
    }

    /**
     * Each info is tied to this message by its unique id.
     */
    public List<AttachInformation> getAttachInfos() {
        // Stamps the current unique id on each info at every call, changing the infos in place. It
        // returns the held list itself, so a caller's changes to it reach this object; an empty
        // list is returned as is.
        for (AttachInformation info : mAttachInfos) {
            info.setMessageId(mUniqueMessageId);
        }
        return mAttachInfos;
    }

    public SendMessagePersistParams setAttachInfos(List<AttachInformation> attachInfos) {
        // Stores the caller's list as given; its infos get the message id only when getAttachInfos
        // runs.
        mAttachInfos = attachInfos;
        return this;
    }
}
