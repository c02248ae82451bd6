/*
 * Every test follows the same loop: queue SendMessagePersistParams through the DataManager, run
 * SendMailService with TestMail.runService until its worker is done, then check the server's
 * folders, the stored row and the posted notifications. setUp clears the service's static
 * per-account notification id map through reflection. It then starts MailServerStub with accounts
 * for ANN and BOB and signs ANN in, so tests can run in any order. Notification action intents are
 * run as service starts to press their buttons. The Recording subclass captures progress extras
 * and row states while a send is in progress. The tests cover sending in order, upload progress,
 * each error path with its retry, edit and cancel buttons, logout, and quick reply.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.accounts.Account;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.TestMail;
import ru.pelraro.mailbox.cmd.attachments.UploadProgress;
import ru.pelraro.mailbox.cmd.sendmessage.SelectSendMessagePersistParamsById;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.SendMessagePersistParams;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.ui.writemail.EditNewMailActivity;
import stub.server.MailServerStub;
import stub.server.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.TestMail.ACCESS_TOKEN;
import static ru.pelraro.TestMail.account;
import static ru.pelraro.TestMail.completed;
import static ru.pelraro.TestMail.performSync;
import static ru.pelraro.TestMail.runService;
import static ru.pelraro.TestMail.signIn;
import static ru.pelraro.TestMail.startServer;
import static ru.pelraro.TestMail.title;
import static ru.pelraro.TestMail.waitFor;

/**
 * The outbox through the app: queued by the data manager, sent by SendMailService against the
 * stand-in server, with its notifications and their buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class SendMailServiceTest {
    private static final String ANN = "ann@example.com";
    private static final String BOB = "bob@example.com";
    private static final String EVE = "eve@example.com";

    private MailApplication mApp;
    private DataManager mDataManager;
    private MailServerStub mServer;
    private ServerState.Account mBob;
    /**
     * The platform account for ANN, used for auth tokens and for checking sync requests.
     */
    private Account mAccount = account(ANN);

    @Before
    public void setUp() throws Exception {
        // Field.get(null) works only because the field is static. The map therefore outlives each
        // service instance and would carry ids from one test into the next if it were not cleared.
        Field ids = SendMailService.class.getDeclaredField("notificationIdsByAccount");
        ids.setAccessible(true);
        ((Map<?, ?>) ids.get(null)).clear();
        mApp = (MailApplication) RuntimeEnvironment.getApplication();
        mDataManager = mApp.getDataManager();
        mServer = startServer(mApp);
        mServer.getState().addAccount(ANN, "pw");
        mBob = mServer.getState().addAccount(BOB, "pw");
        signIn(mApp, mServer, ANN, "pw");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void queuedMailsAreSentInTurn() throws Exception {
        // A leftover file in the remote attachments folder; the test expects this folder to be
        // empty after a successful send.
        File remote = new File(AttachmentHelper.getRemoteAttachmentsFolder(mApp), "old.bin");
        remote.getParentFile().mkdirs();
        remote.createNewFile();
        queue(mail(ANN, BOB));
        // The second mail blind-copies ANN herself. So ANN receives a copy in her Inbox and also
        // keeps the mail in Sent, and each of these is checked for its Bcc.
        SendMessagePersistParams second = queue(mail(ANN, BOB).setBcc(ANN));

        // The service is started for the second mail only, yet BOB is expected to receive both, so
        // one run sends the whole queue in order.
        SendMailService.startSendNewMail(mApp, second);
        SendMailService service = run(shadowOf(mApp).getNextStartedService());

        assertEquals(2, mBob.getFolder(ServerState.FOLDER_INBOX).messages.size());
        // the Bcc stays on the sender's Sent copy only
        ServerState.Account ann = mServer.getState().getAccount(ANN);
        assertEquals(ANN, ann.getFolder(ServerState.FOLDER_SENT).messages.get(1).bcc);
        assertNull(ann.getFolder(ServerState.FOLDER_INBOX).messages.get(0).bcc);
        assertNull(mBob.getFolder(ServerState.FOLDER_INBOX).messages.get(1).bcc);
        // The foreground notification id is the hashCode of the unique message id joined with the
        // SENDING type. The last one shown belongs to the second mail.
        assertEquals((second.getUniqueMessageId() + NotificationType.SENDING).hashCode(), shadowOf(service).getLastForegroundNotificationId());
        assertTrue(notifications().isEmpty());
        assertNull(row(second));
        // After success there are no notifications left, the row is deleted, and the remote
        // attachments are removed.
        assertEquals(0, remote.getParentFile().list().length);
    }

    @Test
    public void uploadProgressCountsTheBytesOfAllFiles() throws Exception {
        // The two files total 18 + 83 = 101 bytes, which becomes the bar's maximum. The first
        // progress reported, 18, is the first file finished.
        queue(mail(ANN, BOB).setAttachInfos(Arrays.asList(file("a.txt", 18), file("b.txt", 83))));
        queue(mail(ANN, BOB)); // with two queued, progress is shown from the start
        Recording service = runService(Recording.class, new Intent(mApp, SendMailService.class));

        Bundle firstUpload = service.progress.get(0);
        assertEquals(101, firstUpload.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(18, firstUpload.getInt(Notification.EXTRA_PROGRESS));
        // The state is read from storage when the notification is posted, so the row must already
        // be SENDING while uploading.
        assertEquals(SendMessageState.SENDING, service.states.get(0));
        assertEquals(2, mBob.getFolder(ServerState.FOLDER_INBOX).messages.get(0).attachments.size());

        // an upload callback that comes after the result posts nothing
        SendingMailProgressListener late = new SendingMailProgressListener(mApp, queue(mail(ANN, BOB)), service);
        late.scheduleUpdate(false);
        // Once stopUpdates has been called, a later updateProgress must not add another progress
        // notification.
        late.stopUpdates();
        int shown = service.progress.size();
        late.updateProgress(new UploadProgress.AttachmentProgress(5, 10, true));
        assertEquals(shown, service.progress.size());
    }

    private AttachInformation file(String name, int size) throws Exception {
        File file = new File(mApp.getCacheDir(), name);
        Files.write(file.toPath(), new byte[size]);
        // The declared size equals the bytes actually written, so the expected totals match the
        // real files.
        return new AttachInformation(name, file.getPath(), size, "text/plain");
    }

    /** Keeps the extras of each SENDING notification that shows a determinate bar, and its row's state. */
    public static class Recording extends SendMailService {
        /**
         * Keeps the extras only when EXTRA_PROGRESS_MAX is above zero, which means a determinate
         * bar.
         */
        final List<Bundle> progress = new ArrayList<>();
        final List<SendMessageState> states = new ArrayList<>();

        @Override
        public void updateNotification(SendMessagePersistParams params, NotificationType type, NotificationParams notificationParams) {
            super.updateNotification(params, type, notificationParams);
            if (type == NotificationType.SENDING) {
                Bundle extras = shadowOf(this).getLastForegroundNotification().extras;
                if (extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
                    progress.add(extras);
                    // Reads the row again by id, so the stored state is recorded rather than the
                    // state held in params.
                    states.add(new SelectSendMessagePersistParamsById(this, params.getId()).execute().getItem().getState());
                }
            }
        }
    }

    @Test
    public void noConnectionGivesErrorAndRetrySendsLater() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // No active network info means no connection. The error notification is expected to say
        // "No connection".
        shadowOf(cm).setActiveNetworkInfo(null);
        queue(mail(ANN, BOB));
        run(new Intent(mApp, SendMailService.class));
        Notification error = notifications().get(0);
        assertEquals("Message not sent", title(error));
        assertEquals("No connection", text(error));

        shadowOf(cm).setActiveNetworkInfo(connected);
        // Action 1 of the error notification is the retry. Its saved intent is run once the
        // network is back, and exactly one mail must arrive.
        run(shadowOf(error.actions[1].actionIntent).getSavedIntent());

        assertEquals(1, mBob.getFolder(ServerState.FOLDER_INBOX).messages.size());
    }

    @Test
    public void noAuthErrorOpensTheCheckAccessScreen() throws Exception {
        // Removing ANN's access token makes the send fail on authorization. Tapping the
        // notification must open SplashScreenActivity with the check_access action, and the
        // notification has no buttons.
        mApp.getAccountManagerWrapper().setAuthToken(mAccount, ACCESS_TOKEN, null);
        queue(mail(ANN, BOB));
        run(new Intent(mApp, SendMailService.class));

        Notification error = notifications().get(0);
        Intent tap = shadowOf(error.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("check_access", tap.getAction());
        assertNull(error.actions);
    }

    @Test
    public void serverRefusalShowsItsTextWithoutRetry() throws Exception {
        // An empty recipient is refused by the server. Its own message becomes the notification
        // text, and only one action is offered.
        queue(mail(ANN, ""));
        run(new Intent(mApp, SendMailService.class));

        Notification error = notifications().get(0);
        assertEquals("Specify at least one recipient", text(error));
        assertEquals(1, error.actions.length);
    }

    @Test
    public void timeoutSchedulesASyncRetryThatSendsTheQueue() throws Exception {
        // Registers a package under this name in the package manager as part of the setup for the
        // sync-based retry checked below.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(mApp.getPackageManager()).installPackage(playServices);
        // With the server stopped, the request times out, and the notification still reads "No
        // connection".
        mServer.stop();
        queue(mail(ANN, BOB));
        run(new Intent(mApp, SendMailService.class));

        assertEquals("No connection", text(notifications().get(0)));
        // The retry is expected as a sync request for ANN's account on the send_messages
        // authority. Its extras are passed back to performSync.
        ShadowContentResolver.Status retry = ShadowContentResolver.getStatus(mAccount, "com.my.mail.send_messages");
        assertTrue(retry.syncRequests > 0);
        mServer.start();
        // The server URL preference is written again with the current URL of the restarted server
        // before the sync runs.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(NetworkCommand.PREF_SERVER_URL, mServer.getUrl()).commit();
        shadowOf(mApp).clearStartedServices();
        // Clearing started services first means getNextStartedService returns the service the sync
        // started.
        performSync(mApp, mAccount, "com.my.mail.send_messages", retry.syncExtras);
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(SendMailService.class.getName(), started.getComponent().getClassName());
        run(started);
        assertEquals(1, mBob.getFolder(ServerState.FOLDER_INBOX).messages.size());
    }

    @Test
    public void exceptionMarksTheMailErrorAndDropsIt() throws Exception {
        SendMessagePersistParams params = queue(mail(ANN, BOB).setAttachInfos(Collections.singletonList(
                new AttachInformation("gone.txt", "/no/such/file", 4, "text/plain"))));
        SendMailService service = Robolectric.buildService(SendMailService.class).create().get();
        try {
            // Calling onHandleIntent directly runs the work on the test thread, so its
            // IllegalStateException reaches the test. fail() catches the case where nothing is
            // thrown, and by the time of the throw the row must already be gone.
            service.onHandleIntent(new Intent());
            fail();
        } catch (IllegalStateException expected) {
            assertNull(row(params));
        }
    }

    @Test
    public void notificationButtonsEditAndCancel() throws Exception {
        // Both mails come from EVE, who is not signed in. The test expects one notification for
        // each, and the second is a redirect.
        SendMessagePersistParams edited = queue(mail(EVE, BOB));
        SendMessagePersistParams cancelled = queue(mail(EVE, BOB).setSendMessageType(SendMessageType.REDIRECT));
        run(new Intent(mApp, SendMailService.class));
        assertEquals(2, notifications().size());

        run(shadowOf(notifications().get(0).actions[0].actionIntent).getSavedIntent());
        // The first button of the first notification is pressed twice, each time on whatever
        // notification is first at that moment. The expected outcome is one mail moved to EDIT
        // with the editor opened, the redirect mail deleted, and no notifications left.
        run(shadowOf(notifications().get(0).actions[0].actionIntent).getSavedIntent());

        assertEquals(SendMessageState.EDIT, row(edited).getState());
        Intent editor = shadowOf(mApp).getNextStartedActivity();
        assertEquals(EditNewMailActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the row id as a long extra, with -1 when it is absent.
        assertEquals((long) edited.getId(), editor.getLongExtra("send_mail_persist_params_id", -1));
        ViewGroup form = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(EditNewMailActivity.class, editor).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        // Child 3 of the form must show the subject "Hi". waitFor is used because the text is set
        // some time after setup.
        waitFor(() -> "Hi".equals(((TextView) form.getChildAt(3)).getText().toString()));
        // The first broadcast closes system dialogs, which collapses the notification shade on the
        // platform.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(mApp).getBroadcastIntents().get(0).getAction());
        assertNull(row(cancelled));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void restoredNotificationsAndLogout() throws Exception {
        SendMessagePersistParams eves = queue(mail(EVE, BOB));
        run(new Intent(mApp, SendMailService.class));
        assertTrue(notifications().isEmpty());
        // A mail from a login that is not signed in. After this run, both mails are expected to
        // show as "Waiting to send" notifications.
        SendMessagePersistParams others = queue(mail("zed@example.com", BOB));
        run(new Intent(mApp, SendMailService.class));
        assertEquals(2, notifications().size());
        assertEquals("Waiting to send", title(notifications().get(0)));

        // Logging EVE out must delete her queued row and her notification, while the other login's
        // row and notification remain.
        SendMailService.startAccountLogout(mApp, EVE);
        run(shadowOf(mApp).getNextStartedService());

        assertNull(row(eves));
        assertEquals(others.getId(), row(others).getId());
        assertEquals(1, notifications().size());
    }

    @Test
    public void quickReplyAnswersTheMessage() throws Exception {
        ServerState.Message original = new ServerState.Message("m1");
        original.from = BOB;
        // BOB gets the reply through this reply-to header, with the subject and the quoted body
        // checked below.
        original.replyTo = "Bob <" + BOB + ">";
        original.subject = "Re: Hello";
        original.body = "How are you?";
        mServer.getState().getAccount(ANN).getFolder(ServerState.FOLDER_INBOX).messages.add(original);

        // completed blocks until the DataManager calls the listener back.
        completed(l -> mDataManager.replyMailMessage(new AccessCallBackHolder(null, null), ANN, "m1", "Fine", l));

        ServerState.Message reply = mBob.getFolder(ServerState.FOLDER_INBOX).messages.get(0);
        assertEquals("Re: Hello", reply.subject);
        assertTrue(reply.body.contains("Fine") && reply.body.contains("How are you?"));
        // The original message's content URI must be notified once it has been answered.
        waitFor(() -> shadowOf(mApp.getContentResolver()).getNotifiedUris().stream()
                .anyMatch(notified -> notified.uri.equals(MailMessage.getContentUri("m1"))));
    }

    private SendMessagePersistParams mail(String login, String to) {
        // A minimal mail with subject "Hi" and a plain body. The recipient may be empty, which is
        // the refusal case.
        return new SendMessagePersistParams().setLogin(login).setTo(to).setSubject("Hi").setMessageBodyPlain("text");
    }

    private SendMessagePersistParams queue(SendMessagePersistParams params) throws Exception {
        // The tests later read params.getId(), so queueing is expected to give this same object
        // its stored id.
        completed(l -> mDataManager.addMessageToQueueForSending(params, l));
        return params;
    }

    private SendMessagePersistParams row(SendMessagePersistParams params) {
        // Returns null once the row has been deleted.
        return new SelectSendMessagePersistParamsById(mApp, params.getId()).execute().getItem();
    }

    /** Starts the service with the intent and waits until its worker has handled it. */
    private SendMailService run(Intent intent) throws Exception {
        return runService(SendMailService.class, intent);
    }

    private List<Notification> notifications() {
        return TestMail.notifications(mApp);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
