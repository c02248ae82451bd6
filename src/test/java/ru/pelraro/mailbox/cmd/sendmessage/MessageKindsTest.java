/*
 * Sends each message type by building mail parameters from SendMessagePersistParams for one
 * mailbox context, turning them into a command and executing it. The test then inspects the
 * folders of the two server accounts created in setUp. New mail with an attachment, reply,
 * forward, redirect, draft save and draft send all run in one test in that order, so later steps
 * rely on the messages and counts left by earlier ones.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.database.DatabaseUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.TestMail;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.UploadProgress;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessagePersistParams;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import stub.server.MailServerStub;
import stub.server.ServerState;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each kind of message, built through SendMessageType's factory and sent by the transport's
 * command, as the stand-in server then holds it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageKindsTest {
    private static final String ANN = "ann@example.com";
    private static final String BOB = "bob@example.com";

    private Context mContext;
    private MailServerStub mServer;
    /**
     * Server-side account of the sender, whose Sent, Drafts and Inbox folders are inspected.
     */
    private ServerState.Account mAnn;
    /**
     * Server-side account of the recipient; new mail and redirects are expected in its inbox.
     */
    private ServerState.Account mBob;
    private MailboxContext mMailbox;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mServer = TestMail.startServer(mContext);
        mAnn = mServer.getState().addAccount(ANN, "secret");
        mBob = mServer.getState().addAccount(BOB, "secret");
        // Registers ANN on the device with the first token the server issued, so commands for this
        // mailbox are authenticated as that account.
        TestMail.addAccount(mContext, ANN, "secret", mServer.getState().issueTokens(ANN)[0]);
        mMailbox = new BaseMailboxContext(new MailboxProfile(ANN));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void everyKindReachesTheServer() throws Exception {
        // m1 is the message that the reply, forward and redirect later refer to by id. Its subject
        // "Hello" lets the redirected copy be recognised in the recipient's inbox.
        ServerState.Message original = new ServerState.Message("m1");
        original.from = BOB;
        original.subject = "Hello";
        mAnn.getFolder(ServerState.FOLDER_INBOX).messages.add(original);
        // The local row for m1 lets the redirect's forwarded flag be read back from mail_message
        // later.
        SqliteHelper.from(mContext).getWritableDatabase().insert(MailMessage.TABLE_NAME, null, new MailMessage("m1", ANN).toContentValues());

        // New mail with a file: uploaded, then in Sent and in the recipient's inbox.
        File file = new File(mContext.getCacheDir(), "a.txt");
        Files.write(file.toPath(), "attached".getBytes("UTF-8"));
        // Collects every upload progress update; the last one must report the upload as completed.
        final List<UploadProgress.AttachmentProgress> progress = new ArrayList<>();
        SendMessagePersistParams mail = params(SendMessageType.NEW_MAIL, SendMessageReason.NEW_MAIL, null)
                .setAttachInfos(Collections.singletonList(new AttachInformation("a.txt", file.getPath(), file.length(), "text/plain")));
        assertTrue(send(mail, (ProgressObserver<UploadProgress.AttachmentProgress>) progress::add) instanceof CommandStatus.OK);
        assertTrue(progress.get(progress.size() - 1).isCompleted());
        ServerState.Message received = last(mBob, ServerState.FOLDER_INBOX);
        // params sets the subject to the type's name, so new mail arrives with the subject
        // "NEW_MAIL".
        assertEquals("NEW_MAIL", received.subject);
        assertArrayEquals("attached".getBytes("UTF-8"), received.attachments.get(0).data);

        // A reply and a forward name the original.
        send(params(SendMessageType.REPLY, SendMessageReason.NEW_MAIL, "m1"), null);
        assertEquals("m1", last(mAnn, ServerState.FOLDER_SENT).inReplyTo);
        send(params(SendMessageType.FORWARD, SendMessageReason.NEW_MAIL, "m1"), null);
        assertEquals("m1", last(mAnn, ServerState.FOLDER_SENT).forwardOf);

        // A redirect sends the original itself and flags it, on the server and here.
        int sent = mAnn.getFolder(ServerState.FOLDER_SENT).messages.size();
        assertTrue(send(params(SendMessageType.REDIRECT, SendMessageReason.NEW_MAIL, "m1"), null) instanceof CommandStatus.OK);
        assertEquals("Hello", last(mBob, ServerState.FOLDER_INBOX).subject);
        assertTrue(original.forwarded);
        assertEquals(sent, mAnn.getFolder(ServerState.FOLDER_SENT).messages.size());
        assertEquals(1, DatabaseUtils.longForQuery(SqliteHelper.from(mContext).getReadableDatabase(),
                "SELECT forwarded FROM mail_message WHERE id = 'm1'", null));

        // Saving a draft keeps it in Drafts only; sending that draft moves it to Sent.
        SendMessagePersistParams draft = params(SendMessageType.NEW_MAIL, SendMessageReason.DRAFT, null);
        send(draft, null);
        ServerState.Message saved = last(mAnn, ServerState.FOLDER_DRAFTS);
        // The saved draft keeps the unique message id taken from its params.
        assertEquals(draft.getUniqueMessageId(), saved.id);
        assertEquals(sent, mAnn.getFolder(ServerState.FOLDER_SENT).messages.size());
        // The DRAFT type with the saved draft's id as its source sends that draft. Drafts is then
        // expected to be empty, and the sent copy carries the subject "DRAFT".
        send(params(SendMessageType.DRAFT, SendMessageReason.NEW_MAIL, saved.id), null);
        assertTrue(mAnn.getFolder(ServerState.FOLDER_DRAFTS).messages.isEmpty());
        assertEquals("DRAFT", last(mAnn, ServerState.FOLDER_SENT).subject);
    }

    /**
     * REDIRECT's params factory has no edit form, so buildEditParams must throw.
     */
    @Test(expected = UnsupportedOperationException.class)
    public void redirectHasNoEditBuilder() {
        SendMessageType.REDIRECT.getMsgParamsFactory(null, "m1").buildEditParams();
    }

    /**
     * Every message goes to BOB with a plain body and the type's name as its subject. sourceId is
     * the id of the message being answered, forwarded or redirected, or of the draft being sent,
     * and it is null for new mail.
     */
    private SendMessagePersistParams params(SendMessageType type, SendMessageReason reason, String sourceId) {
        return new SendMessagePersistParams().setLogin(ANN).setTo("Bob <" + BOB + ">").setSubject(type.name())
                .setMessageBodyPlain("text").setSendMessageType(type).setSendMessageReason(reason)
                .setSendingModeMessageId(sourceId);
    }

    /**
     * Builds the mail parameters, turns them into a command and runs it synchronously, returning
     * its CommandStatus.
     */
    private Object send(SendMessagePersistParams params, ProgressObserver<?> listener) {
        return params.createMailParameters(mContext, mMailbox, listener).createCommand(mContext, mMailbox).execute();
    }

    /**
     * Messages are appended to the folder list, so the last element is the newest. This throws if
     * the folder is empty.
     */
    private static ServerState.Message last(ServerState.Account account, long folder) {
        List<ServerState.Message> messages = account.getFolder(folder).messages;
        return messages.get(messages.size() - 1);
    }
}
