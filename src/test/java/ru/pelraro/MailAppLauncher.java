package ru.pelraro;

import android.accounts.Account;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;

import ru.pelraro.auth.request.OAuthLoginBase;
import ru.pelraro.auth.request.OAuthPasswordLogin;
import ru.pelraro.filemanager.FileBrowserActivity;
import ru.pelraro.filemanager.GalleryActivity;
import ru.pelraro.filemanager.GalleryMediaFragment;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RequestConfig;
import ru.pelraro.mailbox.content.MailboxProfile;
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
        MailApplication app = (MailApplication) org.robolectric.RuntimeEnvironment.getApplication();
        MailServerStub server = new MailServerStub();
        server.start();
        try {
            ServerState state = server.getState();
            state.addClient("app-id", "app-secret");
            state.addAccount(LOGIN, "secret");
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(NetworkCommand.PREF_SERVER_URL, server.getUrl()).commit();
            System.out.println("Stand-in mail server: " + server.getUrl());

            Object tokens = new OAuthPasswordLogin(app, new RequestConfig(5000), new AccountData("app-id", "app-secret", null, null), LOGIN, "secret").execute();
            Account account = new Account(LOGIN, "com.my.mail");
            app.getAccountManagerWrapper().addAccountExplicitly(account, "secret", null);
            app.getAccountManagerWrapper().setAuthToken(account, "ru.pelraro.oauth2.access", ((CommandStatus.OK<OAuthLoginBase.Tokens>) tokens).getData().getAccessToken());
            MailboxProfile profile = new MailboxProfile(LOGIN, "secret");
            app.getContentResolver().insert(MailboxProfile.getContentUri(), profile.toContentValues());
            app.getDataManager().setAccount(profile);
            System.out.println("Signed in: " + app.getDataManager().getMailboxContext().getProfile().getLogin());

            final boolean[] queued = new boolean[1];
            SendMessagePersistParams mail = new SendMessagePersistParams().setLogin(LOGIN).setTo(LOGIN).setSubject("Hello").setMessageBodyPlain("First mail");
            app.getDataManager().addMessageToQueueForSending(mail, command -> queued[0] = true);
            for (int i = 0; i < 500 && !queued[0]; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            SendMailService.startSendNewMail(app, mail);
            Intent started = shadowOf(app).getNextStartedService();
            SendMailService service = Robolectric.buildService(SendMailService.class, started).create().startCommand(0, 1).get();
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(service)).idle();
            for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                System.out.println("Outbox notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            }
            System.out.println("Outbox service: inbox of " + LOGIN + " holds " + state.getAccount(LOGIN).getFolder(ServerState.FOLDER_INBOX).messages.size()
                    + " mail(s), Sent holds " + state.getAccount(LOGIN).getFolder(ServerState.FOLDER_SENT).messages.size());

            File media = new File(app.getFilesDir(), "DCIM");
            File camera = new File(media, "Camera");
            camera.mkdirs();
            for (String name : new String[]{"beach.jpg", "city.png"}) {
                ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), name.substring(name.indexOf('.') + 1), new File(camera, name));
            }
            Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY).scan(media);
            GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            GalleryMediaFragment grid = (GalleryMediaFragment) gallery.getSupportFragmentManager().findFragmentById(android.R.id.content);
            System.out.println("Gallery (all media): " + grid.getRecyclerView().getAdapter().getItemCount() + " item(s)");

            for (String dir : new String[]{"Documents", "Music", "Download"}) {
                new File(new File(app.getFilesDir(), "card"), dir).mkdirs();
            }
            ShadowEnvironment.setExternalStorageDirectory(new File(app.getFilesDir(), "card").toPath());
            FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = (RecyclerView) browser.findViewById(com.my.mail.R.id.recycler_view);
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < list.getChildCount(); i++) {
                shown.append(' ').append(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
            }
            System.out.println("File browser " + browser.getTitle() + ":" + shown);
        } finally {
            server.stop();
        }
    }
}
