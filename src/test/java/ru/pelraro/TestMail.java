package ru.pelraro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import ru.pelraro.auth.request.OAuthLoginBase;
import ru.pelraro.auth.request.OAuthPasswordLogin;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RequestConfig;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import stub.server.MailServerStub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Set-up shared by the tests and the start: the stand-in server, signed-in accounts, waiting on the main looper. */
public final class TestMail {
    public static final String ACCESS_TOKEN = "ru.pelraro.oauth2.access";

    private TestMail() {
    }

    /** A data-manager call given the listener to complete. */
    public interface Call {
        void run(CommandCompleteListener listener) throws Exception;
    }

    /** Starts the stand-in server and points the app at it. */
    public static MailServerStub startServer(Context context) throws IOException {
        MailServerStub server = new MailServerStub();
        server.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(NetworkCommand.PREF_SERVER_URL, server.getUrl()).commit();
        return server;
    }

    public static Account account(String login) {
        return new Account(login, "com.my.mail");
    }

    /** Stores the app's account with its password and access token. */
    public static Account addAccount(Context context, String login, String password, String accessToken) {
        Account account = account(login);
        AccountManager.get(context).addAccountExplicitly(account, password, null);
        AccountManager.get(context).setAuthToken(account, ACCESS_TOKEN, accessToken);
        return account;
    }

    /**
     * The sign-in screen's part: tokens from the server, then the account and profile stored and made current;
     * returns once the work that the sign-in started has finished.
     */
    public static MailboxProfile signIn(MailApplication app, MailServerStub server, String login, String password) throws Exception {
        server.getState().addClient("app-id", "app-secret");
        Object tokens = new OAuthPasswordLogin(app, new RequestConfig(5000), new AccountData("app-id", "app-secret", null, null), login, password).execute();
        addAccount(app, login, password, ((CommandStatus.OK<OAuthLoginBase.Tokens>) tokens).getData().getAccessToken());
        MailboxProfile profile = new MailboxProfile(login, password);
        app.getContentResolver().insert(MailboxProfile.getContentUri(), profile.toContentValues());
        app.getDataManager().setAccount(profile);
        waitFor(RequestArbitor.from(app)::hasNoActiveRequests);
        shadowOf(Looper.getMainLooper()).idle();
        return profile;
    }

    /** Idles the main looper until done holds; fails after 20 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Runs the call and gives the command its listener got. */
    public static Command<?, ?> completed(Call call) throws Exception {
        final Command<?, ?>[] done = new Command<?, ?>[1];
        call.run(command -> done[0] = command);
        waitFor(() -> done[0] != null);
        return done[0];
    }

    /** Runs the call and gives the result of the command its listener got. */
    public static Object complete(Call call) throws Exception {
        return completed(call).getResult();
    }

    /** Starts the service with the intent and waits until its worker has handled it. */
    public static <T extends IntentService> T runService(Class<T> type, Intent intent) throws Exception {
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
        return service;
    }

    /**
     * The host's part in a sync the app asked for: binds the service the manifest declares for the
     * authority, starts a sync on its adapter as Android's sync manager does and waits for its end.
     */
    @SuppressWarnings("unchecked")
    public static void performSync(Context context, Account account, String authority, Bundle extras) throws Exception {
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            XmlPullParser xml = context.getResources().getXml(info.serviceInfo.metaData.getInt("android.content.SyncAdapter"));
            while (xml.next() != XmlPullParser.START_TAG) {
            }
            if (authority.equals(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority"))) {
                Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(info.serviceInfo.name)).create().get();
                final SyncResult[] result = new SyncResult[1];
                ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                ISyncAdapter.Stub.asInterface(service.onBind(intent)).startSync(new ISyncContext.Stub() {
                    public void sendHeartbeat() {
                    }

                    public void onFinished(SyncResult syncResult) {
                        result[0] = syncResult;
                    }
                }, authority, account, extras);
                waitFor(() -> result[0] != null);
                assertFalse(result[0].toString(), result[0].hasError());
                return;
            }
        }
        fail("no sync adapter for " + authority);
    }

    /**
     * Robolectric's record of the sync requests of the account and authority. Its lookup also creates
     * it, unguarded, so a test takes it before the app asks from a worker thread and then only reads it.
     */
    public static ShadowContentResolver.Status syncRecord(Account account, String authority) {
        return ShadowContentResolver.getStatus(account, authority, true);
    }

    public static List<Notification> notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    public static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
