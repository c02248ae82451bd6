/*
 * Tests DbShrinkService under Robolectric by first making the database file hold freeable space:
 * 200 large profile rows are inserted, all but one are deleted, and an extra table "leftover" is
 * created. The service is then started through WakefulBroadcastReceiver, and its onHandleIntent
 * runs directly on the test thread. The first test checks that the file shrank, the one remaining
 * profile survived, the extra table is gone, the profiles uri was notified once and the wake lock
 * was released. The second test checks that a null intent causes no notification.
 */
package ru.pelraro.mailbox.content.update.service;

import android.content.ComponentName;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DbShrinkServiceTest {

    private final android.app.Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Counts change notifications for the profile uri; it starts at 0 in each test because JUnit
     * builds a new instance per test method.
     */
    private int mChanges;

    private void observeProfiles() {
        // The true argument also counts notifications for uris below the profile content uri, such
        // as single profile rows.
        mApp.getContentResolver().registerContentObserver(MailboxProfile.getContentUri(), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                mChanges++;
            }
        });
    }

    private static long size(File database) {
        // With write-ahead logging, recent pages sit in the "-wal" file beside the database, so
        // both lengths are summed; a wal file that does not exist adds 0.
        return database.length() + new File(database.getPath() + "-wal").length();
    }

    @Test
    public void shrinksKeepsEntitiesTellsObserversAndCompletesTheIntent() {
        SQLiteDatabase db = SqliteHelper.from(mApp).getWritableDatabase();
        // A new char array is all NUL chars, so each first name is 4000 chars and 200 rows (about
        // 800,000 chars) span many pages for the delete to free.
        char[] filler = new char[4000];
        for (int i = 0; i < 200; i++) {
            MailboxProfile profile = new MailboxProfile("user" + i + "@example.org");
            profile.setFirstName(new String(filler));
            db.insert(MailboxProfile.TABLE_NAME, null, profile.toContentValues());
        }
        // Nothing else uses this table; the test later asserts that sqlite_master no longer lists
        // it.
        db.execSQL("CREATE TABLE leftover (value TEXT)");
        // Deletes 199 of the 200 rows; SQLite keeps freed pages inside the file, so the size taken
        // next still counts them.
        db.delete(MailboxProfile.TABLE_NAME, "login != ?", new String[]{"user7@example.org"});
        File database = new File(db.getPath());
        long before = size(database);
        observeProfiles();
        Intent intent = new Intent(mApp, DbShrinkService.class);
        // The wake lock taken here must stay held until the service completes the wakeful intent,
        // which the last assertion of this test checks.
        ComponentName started = WakefulBroadcastReceiver.startWakefulService(mApp, intent);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(started != null && wakeLock.isHeld());

        // Calling onHandleIntent directly makes the shrink finish before the assertions; idling
        // the main looper then runs anything the service posted there.
        Robolectric.buildService(DbShrinkService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(size(database) < before);
        db = SqliteHelper.from(mApp).getReadableDatabase();
        Cursor profiles = db.query(MailboxProfile.TABLE_NAME, null, null, null, null, null, null);
        assertEquals(1, profiles.getCount());
        profiles.moveToFirst();
        assertEquals("user7@example.org", MailboxProfile.fromCursor(profiles).getLogin());
        profiles.close();
        Cursor leftover = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[]{"leftover"});
        assertEquals(0, leftover.getCount());
        leftover.close();
        // The observer was registered after the inserts and deletes, so this single notification
        // can only come from the service.
        assertEquals(1, mChanges);
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void nullIntentDoesNothing() {
        observeProfiles();
        // A null intent must return without any change to profiles, so no notification reaches the
        // observer.
        Robolectric.buildService(DbShrinkService.class).create().get().onHandleIntent(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mChanges);
    }
}
