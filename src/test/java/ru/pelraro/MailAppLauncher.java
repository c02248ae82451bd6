package ru.pelraro;

import android.app.Notification;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import ru.pelraro.filemanager.FileBrowserActivity;
import ru.pelraro.filemanager.GalleryActivity;
import ru.pelraro.filemanager.GalleryMediaFragment;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.content.SendMessagePersistParams;
import stub.media.MediaProviderStub;
import stub.server.MailServerStub;
import stub.server.ServerState;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): Robolectric creates MailApplication from the manifest; the stand-in server starts, one
 * account signs in (the sign-in screen's part), the outbox service sends a mail, and the gallery and file-browser
 * screens open. Prints what they show. Not part of the test suite (no "Test" in its name).
 */
@RunWith(RobolectricTestRunner.class)
public class MailAppLauncher {
    private static final String LOGIN = "ann@example.com";

    @Test
    public void start() throws Exception {
        // Robolectric has already created the application from the manifest before this runs.
        MailApplication app = (MailApplication) org.robolectric.RuntimeEnvironment.getApplication();
        // Also stores the server's URL in the preferences, so every later request from the app
        // goes to this server.
        MailServerStub server = TestMail.startServer(app);
        try {
            ServerState state = server.getState();
            state.addAccount(LOGIN, "secret");
            System.out.println("Stand-in mail server: " + server.getUrl());

            // Returns only once the requests that the sign-in started have finished, so the
            // profile read on the next line is already set.
            TestMail.signIn(app, server, LOGIN, "secret");
            System.out.println("Signed in: " + app.getDataManager().getMailboxContext().getProfile().getLogin());

            SendMessagePersistParams mail = new SendMessagePersistParams().setLogin(LOGIN).setTo(LOGIN).setSubject("Hello").setMessageBodyPlain("First mail");
            // The message is queued and the queue call confirmed complete before the service
            // starts, so the service finds the mail to send.
            TestMail.completed(l -> app.getDataManager().addMessageToQueueForSending(mail, l));
            SendMailService.startSendNewMail(app, mail);
            // Under Robolectric, starting a service only records the intent. This takes the
            // recorded intent and runs it on the service's worker looper until it is handled.
            TestMail.runService(SendMailService.class, shadowOf(app).getNextStartedService());
            for (Notification notification : TestMail.notifications(app)) {
                System.out.println("Outbox notification: " + TestMail.title(notification));
            }
            // Both counts are read from the server's own state, not from the app. Because the mail
            // was sent to the sender, the inbox count shows that it was delivered.
            System.out.println("Outbox service: inbox of " + LOGIN + " holds " + state.getAccount(LOGIN).getFolder(ServerState.FOLDER_INBOX).messages.size()
                    + " mail(s), Sent holds " + state.getAccount(LOGIN).getFolder(ServerState.FOLDER_SENT).messages.size());

            File media = new File(app.getFilesDir(), "DCIM");
            File camera = new File(media, "Camera");
            camera.mkdirs();
            for (String name : new String[]{"beach.jpg", "city.png"}) {
                // Writes blank 320 by 240 images. The format name is the text after the first dot,
                // so "beach.jpg" is written as "jpg".
                ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), name.substring(name.indexOf('.') + 1), new File(camera, name));
            }
            Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY).scan(media);
            GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
            // Advances the main looper by one second of fake time, so the gallery's loading can
            // run and fill the adapter before the count is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            GalleryMediaFragment grid = (GalleryMediaFragment) gallery.getSupportFragmentManager().findFragmentById(android.R.id.content);
            System.out.println("Gallery (all media): " + grid.getRecyclerView().getAdapter().getItemCount() + " item(s)");

            for (String dir : new String[]{"Documents", "Music", "Download"}) {
                new File(new File(app.getFilesDir(), "card"), dir).mkdirs();
            }
            // Points external storage at the folder holding the three directories just created, so
            // those folders are what the browser lists.
            ShadowEnvironment.setExternalStorageDirectory(new File(app.getFilesDir(), "card").toPath());
            FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = (RecyclerView) browser.findViewById(com.my.mail.R.id.recycler_view);
            StringBuilder shown = new StringBuilder();
            // getChildCount counts only the rows laid out at this point, not every item in the
            // adapter.
            for (int i = 0; i < list.getChildCount(); i++) {
                shown.append(' ').append(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
            }
            System.out.println("File browser " + browser.getTitle() + ":" + shown);
        } finally {
            // Stopping the server here frees it even when a step above throws.
            server.stop();
        }
    }
}
