/*
 * Holds the values of one outgoing mail request, together with the Builder used to assemble them.
 * Callers set values on a Builder, such as one returned by a MessageParamsFactory subclass, then
 * call build. Build copies the builder's current values into final fields, and the result also
 * keeps a reference to its builder. Fields tagged @Param declare an HTTP method and a parameter
 * name, while the untagged ones carry progress, attachment, body and account data. createCommand
 * asks the mailbox transport for the command group that sends these values.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import java.util.List;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentCommands;
import ru.pelraro.mailbox.cmd.server.BaseRequestParameters;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.cache.Copyable;

public class SendMailParameters extends BaseRequestParameters {
    @Param(method = HttpMethod.POST, name = "func_name")
    private final String mFuncFieldValue;
    @Param(method = HttpMethod.POST, name = "Subject")
    private final String mSubject;
    @Param(method = HttpMethod.POST, name = "CC")
    private final String mCc;
    @Param(method = HttpMethod.POST, name = "security_image_word")
    private final String mCaptcha;
    @Param(method = HttpMethod.POST, name = "BCC")
    private final String mBcc;
    @Param(method = HttpMethod.POST, name = "To")
    private final String mTo;
    /**
     * Static constant shared by every instance and marked required. getSendingMode returns it
     * whatever the builder holds.
     */
    @Param(method = HttpMethod.POST, name = "send", required = true)
    private static final String mSendingMode = "";
    /**
     * Copied from builder.bundleMessageId, which stays null unless setBundleMessageId is called.
     * In that case getBundleOrUniqueMessageId falls back to mUniqueMessageId.
     */
    @Param(method = HttpMethod.POST, name = "message", required = true)
    private final String mBundleMessageId;
    @Param(method = HttpMethod.POST, name = "HTMLMessage")
    private final String mHtml;
    @Param(method = HttpMethod.POST, name = "Body")
    private final String mMessageBody;
    /**
     * Two GET parameters with constant values, the same for every instance.
     */
    @Param(method = HttpMethod.GET, name = "ajaxmode")
    private static final String URI_PARAMETER = "1";
    @Param(method = HttpMethod.GET, name = "ajax_call")
    private static final String URI_PARAMETER_AJAX_CALL = "1";

    /**
     * The builder this object was built from, kept by reference. Setters called on it later show
     * through getBuilder, but they do not change the values already copied into this object.
     */
    private final Builder mBuilder;
    /**
     * Comes from generateUniqueMailMessageId when the Builder is constructed, or from
     * setUniqueMessageId. Copies made by duplicate keep the same id.
     */
    private final String mUniqueMessageId;
    /**
     * Set by setSendingModeMessageId, which MessageParamsFactory calls with its message id.
     */
    private final String mSendingModeMessageId;
    private final ProgressObserver<AttachmentCommands.AttachmentProgress> mProgressListener;
    private final AttachmentsEditor mAttachmentsEditor;
    private final boolean mHasInlineAttaches;
    private final String mMessageBodyHtml;
    private final String mMessageBodyPlain;
    /**
     * Returned by getLogin. It is not part of equals, hashCode or toString.
     */
    private final String mAccount;
    private final String mFrom;

    /**
     * Copies each builder value at construction time, so later builder changes do not affect
     * parameters already built. The exception is any object both share, such as the progress
     * listener.
     */
    protected SendMailParameters(Builder builder, MailboxContext mailboxContext) {
        super(mailboxContext);
        mBuilder = builder;
        mBundleMessageId = builder.bundleMessageId;
        mSendingModeMessageId = builder.sendingModeMessageId;
        // Body is the HTML text when setMessageBodyHtml was ever called, otherwise the plain text.
        // For example, with plain "hi" and no HTML setter call, Body is "hi" and HTMLMessage stays
        // null.
        mMessageBody = builder.hasHtml ? builder.messageBodyHtml : builder.messageBodyPlain;
        mMessageBodyHtml = builder.messageBodyHtml;
        mMessageBodyPlain = builder.messageBodyPlain;
        mSubject = builder.subject;
        mCaptcha = builder.captcha;
        mCc = builder.cc;
        mBcc = builder.bcc;
        mTo = builder.to;
        // HTMLMessage is "1" exactly when Body holds the HTML text, since both come from the same
        // hasHtml flag.
        mHtml = builder.hasHtml ? "1" : null;
        mProgressListener = builder.progressListener;
        // These parameters hold a separate AttachmentsEditor constructed from the builder's one,
        // and its listener is then set to null. A null editor in the builder stays null here.
        if (builder.attachmentsEditor == null) {
            mAttachmentsEditor = null;
        } else {
            mAttachmentsEditor = new AttachmentsEditor(builder.attachmentsEditor);
            mAttachmentsEditor.setListener(null);
        }
        mUniqueMessageId = builder.uniqueMessageId;
        mFuncFieldValue = builder.funcFieldValue;
        mHasInlineAttaches = builder.hasInlineAttaches;
        mFrom = builder.from;
        mAccount = builder.account;
    }

    /**
     * Takes the hex form of the current time in milliseconds and keeps only its last eight digits,
     * which are the low 32 bits. For example, a time of 0x1234567890a gives "4567890a", while a
     * hex string of eight digits or fewer is kept whole. Ids therefore repeat after 2^32
     * milliseconds, and builders created in the same millisecond get the same id.
     */
    private static String generateUniqueMailMessageId() {
        String id = Long.toHexString(System.currentTimeMillis());
        int length = id.length();
        if (length > 8) {
            id = id.substring(length - 8);
        }
        return id;
    }

    /**
     * Delegates to the transport of the given mailbox context, which chooses the CommandGroup that
     * sends these parameters.
     */
    public CommandGroup createCommand(Context context, MailboxContext mailboxContext) {
        return mailboxContext.getTransport().createSendNewMessageCommand(context, mailboxContext, this);
    }


    public String getSendingModeMessageId() {
        return mSendingModeMessageId;
    }

    public ProgressObserver<AttachmentCommands.AttachmentProgress> getProgressListener() {
        return mProgressListener;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getCaptcha() {
        return mCaptcha;
    }

    public String getCc() {
        return mCc;
    }

    public String getBcc() {
        return mBcc;
    }

    public String getTo() {
        return mTo;
    }

    public String getHtml() {
        return mHtml;
    }

    public AttachmentsEditor getAttachmentsEditor() {
        return mAttachmentsEditor;
    }

    /**
     * Prefers the bundle message id when one was set and otherwise returns the unique id. For
     * example, bundle null and unique "4567890a" gives "4567890a".
     */
    public String getBundleOrUniqueMessageId() {
        return mBundleMessageId != null ? mBundleMessageId : mUniqueMessageId;
    }

    public String getBundleMessageObject() {
        return mBundleMessageId;
    }

    public Builder getBuilder() {
        return mBuilder;
    }

    public String getSendingMode() {
        return mSendingMode;
    }

    public String getMessageBodyHtml() {
        return mMessageBodyHtml;
    }

    public String getMessageBodyPlain() {
        return mMessageBodyPlain;
    }

    public boolean hasInlineAttaches() {
        return mHasInlineAttaches;
    }

    public String getFrom() {
        return mFrom;
    }

    /**
     * Chainable builder in which each setter stores one value and returns this builder. The
     * setters return the raw Builder type, so chained calls lose the type argument T. The values
     * stay editable after build, and duplicate or copy produce a second builder with the same
     * values.
     */
    public static class Builder<T> implements Copyable {
        private String bundleMessageId;
        private String sendingModeMessageId;
        private String messageBodyHtml;
        private String messageBodyPlain;
        private String subject;
        private String captcha;
        private String cc;
        private String bcc;
        private String to;
        private String funcFieldValue;
        private boolean hasInlineAttaches;
        private boolean hasHtml;
        private String uniqueMessageId;
        private ProgressObserver<T> progressListener;
        private AttachmentsEditor attachmentsEditor;
        private String from;
        private String account;

        /**
         * Delegates to duplicate, so a subclass that overrides duplicate also changes what copy
         * returns.
         */
        @Override
        public Object copy() {
            return duplicate();
        }

        /**
         * Copies field by field. The progress listener and attachments editor references are
         * shared with the source builder rather than cloned, and the unique message id is kept
         * rather than regenerated.
         */
        protected Builder(Builder builder) {
            bundleMessageId = builder.bundleMessageId;
            sendingModeMessageId = builder.sendingModeMessageId;
            messageBodyPlain = builder.messageBodyPlain;
            messageBodyHtml = builder.messageBodyHtml;
            subject = builder.subject;
            captcha = builder.captcha;
            cc = builder.cc;
            bcc = builder.bcc;
            to = builder.to;
            funcFieldValue = builder.funcFieldValue;
            uniqueMessageId = builder.uniqueMessageId;
            hasHtml = builder.hasHtml;
            progressListener = builder.progressListener;
            attachmentsEditor = builder.attachmentsEditor;
            hasInlineAttaches = builder.hasInlineAttaches;
            from = builder.from;
            account = builder.account;
        }

        /**
         * Returns a plain Builder, so a subclass that needs its own type back must override this
         * method.
         */
        public Builder<T> duplicate() {
            return new Builder<T>(this);
        }

        /**
         * Each new builder starts with a freshly generated unique message id and a func_name value
         * of "send". Both can be replaced through their setters.
         */
        public Builder() {
            setUniqueMessageId(SendMailParameters.generateUniqueMailMessageId());
            setFuncFieldValue("send");
        }

        public Builder setSendingModeMessageId(String id) {
            sendingModeMessageId = id;
            return this;
        }

        public Builder setProgressListener(ProgressObserver<T> progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        public Builder setMessageBodyPlain(String messageBodyPlain) {
            this.messageBodyPlain = messageBodyPlain;
            return this;
        }

        /**
         * Also switches the builder to HTML mode. Nothing in the builder sets hasHtml back to
         * false, so a later setMessageBodyPlain call does not change which body is used as Body.
         */
        public Builder setMessageBodyHtml(String messageBodyHtml) {
            this.messageBodyHtml = messageBodyHtml;
            this.hasHtml = true;
            return this;
        }

        public Builder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder setCaptcha(String captcha) {
            this.captcha = captcha;
            return this;
        }

        public Builder setCc(String cc) {
            this.cc = cc;
            return this;
        }

        public Builder setBcc(String bcc) {
            this.bcc = bcc;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        /**
         * Exposed through hasInlineAttaches and isHasInlineAttaches, but not part of equals or
         * hashCode.
         */
        public Builder setHasInlineAttaches(boolean hasInlineAttaches) {
            this.hasInlineAttaches = hasInlineAttaches;
            return this;
        }

        public Builder setAttachmentsEditor(AttachmentsEditor attachmentsEditor) {
            this.attachmentsEditor = attachmentsEditor;
            return this;
        }

        public Builder setBundleMessageId(String bundleMessageId) {
            this.bundleMessageId = bundleMessageId;
            return this;
        }

        public Builder setFuncFieldValue(String funcFieldValue) {
            this.funcFieldValue = funcFieldValue;
            return this;
        }

        public Builder setUniqueMessageId(String uniqueMessageId) {
            this.uniqueMessageId = uniqueMessageId;
            return this;
        }

        /**
         * Rewrites the current HTML body through HtmlFormatter.replaceAttachesWithCidLinks, so it
         * must follow setMessageBodyHtml. It does not set hasHtml, so without that setter the
         * rewritten HTML is not chosen as Body.
         */
        public Builder embedAttachesAsCidLinks(List<Attach> attachesToEmbed) {
            HtmlFormatter formatter = new HtmlFormatter(new HtmlFormatter.FormatterParams());
            messageBodyHtml = formatter.replaceAttachesWithCidLinks(messageBodyHtml, attachesToEmbed);
            return this;
        }

        /**
         * Creates the parameters from the builder's current values. The builder stays usable and
         * is referenced by the result.
         */
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new SendMailParameters(this, mailboxContext);
        }

        public Builder setFrom(String from) {
            this.from = from;
            return this;
        }

        public Builder setAccount(String account) {
            this.account = account;
            return this;
        }
    }

    public String getMessageBody() {
        return mMessageBody;
    }

    public String getFuncFieldValue() {
        return mFuncFieldValue;
    }

    public String getBundleMessageId() {
        return mBundleMessageId;
    }

    public String getUniqueMessageId() {
        return mUniqueMessageId;
    }

    public boolean isHasInlineAttaches() {
        return mHasInlineAttaches;
    }

    /**
     * Returns the value set through setAccount.
     */
    public String getLogin() {
        return mAccount;
    }

    /**
     * Compares thirteen fields: subject, captcha, cc, bcc, to, the HTML flag, the sending-mode id,
     * the attachments editor, the chosen body, from, the bundle id, the unique id and the func
     * value. The builder, listener, separate HTML and plain bodies, inline flag and account do not
     * affect equality. Separately built objects differ unless their unique ids match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, an instance of a subclass never equals a plain
        // SendMailParameters holding the same values.
        if (o == null || getClass() != o.getClass()) return false;

        SendMailParameters that = (SendMailParameters) o;

        if (mSubject != null ? !mSubject.equals(that.mSubject) : that.mSubject != null)
            return false;
        if (mCaptcha != null ? !mCaptcha.equals(that.mCaptcha) : that.mCaptcha != null)
            return false;
        if (mCc != null ? !mCc.equals(that.mCc) : that.mCc != null) return false;
        if (mBcc != null ? !mBcc.equals(that.mBcc) : that.mBcc != null) return false;
        if (mTo != null ? !mTo.equals(that.mTo) : that.mTo != null) return false;
        if (mHtml != null ? !mHtml.equals(that.mHtml) : that.mHtml != null) return false;
        if (mSendingModeMessageId != null ? !mSendingModeMessageId.equals(that.mSendingModeMessageId) : that.mSendingModeMessageId != null)
            return false;
        if (mAttachmentsEditor != null ? !mAttachmentsEditor.equals(that.mAttachmentsEditor) : that.mAttachmentsEditor != null)
            return false;
        if (mMessageBody != null ? !mMessageBody.equals(that.mMessageBody) : that.mMessageBody != null)
            return false;
        if (mFrom != null ? !mFrom.equals(that.mFrom) : that.mFrom != null)
            return false;

        if (mBundleMessageId != null ? !mBundleMessageId.equals(that.mBundleMessageId) : that.mBundleMessageId != null)
            return false;

        if (mUniqueMessageId != null ? !mUniqueMessageId.equals(that.mUniqueMessageId) : that.mUniqueMessageId != null)
            return false;

        if (mFuncFieldValue != null ? !mFuncFieldValue.equals(that.mFuncFieldValue) : that.mFuncFieldValue != null)
            return false;

        return true;
    }

    /**
     * Uses exactly the thirteen fields that equals compares, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        int result = mBundleMessageId != null ? mBundleMessageId.hashCode() : 0;
        result = 31 * result + (mSendingModeMessageId != null ? mSendingModeMessageId.hashCode() : 0);
        result = 31 * result + (mMessageBody != null ? mMessageBody.hashCode() : 0);
        result = 31 * result + (mSubject != null ? mSubject.hashCode() : 0);
        result = 31 * result + (mCaptcha != null ? mCaptcha.hashCode() : 0);
        result = 31 * result + (mCc != null ? mCc.hashCode() : 0);
        result = 31 * result + (mBcc != null ? mBcc.hashCode() : 0);
        result = 31 * result + (mTo != null ? mTo.hashCode() : 0);
        result = 31 * result + (mFrom != null ? mFrom.hashCode() : 0);
        result = 31 * result + (mHtml != null ? mHtml.hashCode() : 0);
        result = 31 * result + (mAttachmentsEditor != null ? mAttachmentsEditor.hashCode() : 0);
        result = 31 * result + (mUniqueMessageId != null ? mUniqueMessageId.hashCode() : 0);
        result = 31 * result + (mFuncFieldValue != null ? mFuncFieldValue.hashCode() : 0);

        return result;
    }

    /**
     * Includes the builder and the listener through their own toString output; the account is left
     * out.
     */
    @Override
    public String toString() {
        return "SendMailParameters{" +
                "mBundleMessageId='" + mBundleMessageId + '\'' +
                ", mMessageBody='" + mMessageBody + '\'' +
                ", mSubject='" + mSubject + '\'' +
                ", mCaptcha='" + mCaptcha + '\'' +
                ", mCc='" + mCc + '\'' +
                ", mBcc='" + mBcc + '\'' +
                ", mTo='" + mTo + '\'' +
                ", mFuncFieldValue='" + mFuncFieldValue + '\'' +
                ", mHtml='" + mHtml + '\'' +
                ", mUniqueMessageId='" + mUniqueMessageId + '\'' +
                ", mBuilder=" + mBuilder +
                ", mSendingModeMessageId='" + mSendingModeMessageId + '\'' +
                ", mProgressListener=" + mProgressListener +
                ", mAttachmentsEditor=" + mAttachmentsEditor +
                ", mHasInlineAttaches=" + mHasInlineAttaches +
                ", mMessageBodyHtml='" + mMessageBodyHtml + '\'' +
                ", mMessageBodyPlain='" + mMessageBodyPlain + '\'' +
                ", mFrom='" + mFrom + '\'' +
                '}';
    }
}
