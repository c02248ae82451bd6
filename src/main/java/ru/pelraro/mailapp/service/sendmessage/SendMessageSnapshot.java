/*
 * Serializable copy of the fields of a SendMessagePersistParams that a notification action
 * carries. The factory from() reads each getter once, so later changes to the source params object
 * are not seen through the copy. All fields are final and set only in the private constructor, and
 * the getters return them unchanged.
 */
package ru.pelraro.mailapp.service.sendmessage;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.SendMessagePersistParams;

class SendMessageSnapshot implements Serializable {

    private final String mLogin;
    private final String mSubject;
    private final String mUniqMessageId;
    private final String mTo;
    private final String mCc;
    /**
     * Holds the Bcc value, returned by getBcc().
     */
    private final String mBc;
    /**
     * Stored as a primitive copy of params.getId(), the id used elsewhere to change, check or
     * delete the persisted row.
     */
    private final long mSendParamsId;
    private final SendMessageType mSendMessageType;
    private final SendMessageReason mSendMessageReason;

    private SendMessageSnapshot(String login, String subject, String uniqMessageId,
                                String to, String cc, String bc, long sendParamsId, SendMessageType sendMessageType,
                                SendMessageReason sendMessageReason) {
        mLogin = login;
        mSubject = subject;
        mUniqMessageId = uniqMessageId;
        mTo = to;
        mCc = cc;
        mBc = bc;
        mSendParamsId = sendParamsId;
        mSendMessageType = sendMessageType;
        mSendMessageReason = sendMessageReason;
    }

    /**
     * Reads the source getters exactly once; the argument order must match the private
     * constructor, so getBcc() fills mBc and getId() fills mSendParamsId.
     */
    public static SendMessageSnapshot from(SendMessagePersistParams params) {
        return new SendMessageSnapshot(
                params.getLogin(),
                params.getSubject(),
                params.getUniqueMessageId(),
                params.getTo(),
                params.getCc(),
                params.getBcc(),
                params.getId(),
                params.getSendMessageType(),
                params.getSendMessageReason()
        );
    }

    public String getLogin() {
        return mLogin;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getUniqMessageId() {
        return mUniqMessageId;
    }

    public String getTo() {
        return mTo;
    }

    public String getCc() {
        return mCc;
    }

    public String getBcc() {
        return mBc;
    }

    public long getSendParamsId() {
        return mSendParamsId;
    }

    public SendMessageType getSendMessageType() {
        return mSendMessageType;
    }

    public SendMessageReason getSendMessageReason() {
        return mSendMessageReason;
    }
}
