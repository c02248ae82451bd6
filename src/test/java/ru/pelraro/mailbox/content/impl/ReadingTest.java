/*
 * Drives DefaultDataManagerImpl through reading: message, thread and search loaders,
 * single-message content, marks with undo, people suggestions, attachments, and a push during a
 * sync. setUp signs one account in against the stub server and puts three inbox messages there,
 * with m2 replying to m1. The load and mark helpers wrap loaders and editors in TestMail.complete
 * and return what the listener received; mark also keeps the returned undoable command in
 * mLastUndoable. Results are checked against the server state and against getFromCache.
 */
package ru.pelraro.mailbox.content.impl;

import android.Manifest;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.SearchPeopleCmd;
import ru.pelraro.mailbox.cmd.SingleCompleteListener;
import ru.pelraro.mailbox.cmd.UndoListener;
import ru.pelraro.mailbox.cmd.UndoableCommand;
import ru.pelraro.mailbox.cmd.database.InsertPushCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadAttachesCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import stub.server.MailServerStub;
import stub.server.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.TestMail.complete;
import static ru.pelraro.TestMail.completed;
import static ru.pelraro.TestMail.signIn;
import static ru.pelraro.TestMail.startServer;
import static ru.pelraro.TestMail.waitFor;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reading mail, lists, marks and search through the app's data manager, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    private static final String LOGIN = "ann@example.com";
    /**
     * Shared by every test; built with null arguments.
     */
    private static final AccessCallBackHolder HOLDER = new AccessCallBackHolder(null, null);

    private MailApplication mApp;
    private MailServerStub mServer;
    private ServerState.Account mAccount;
    private DefaultDataManagerImpl mDm;
    /**
     * Set by each mark call; the undo test keeps the first value to cancel it again later.
     */
    private UndoableCommand mLastUndoable;

    interface Mark {
        /**
         * Lets a test pass an Editor method reference such as Editor::read, which returns the
         * undoable command for that change.
         */
        UndoableCommand run(Editor<?> editor) throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        mApp = (MailApplication) RuntimeEnvironment.getApplication();
        mServer = startServer(mApp);
        mAccount = mServer.getState().addAccount(LOGIN, "secret");
        mDm = (DefaultDataManagerImpl) mApp.getDataManager();
        signIn(mApp, mServer, LOGIN, "secret");
        // inbox: thread m1 <- m2, and m3
        mail(ServerState.FOLDER_INBOX, "m1", "Иван Петров <ivan@example.com>", "Plans", 1000);
        // inReplyTo makes m1 and m2 one thread of two messages. The dates 1000 < 2000 < 3000 put
        // m3 first in newest-first lists.
        mail(ServerState.FOLDER_INBOX, "m2", "bob@example.com", "Re: Plans", 2000).inReplyTo = "m1";
        mail(ServerState.FOLDER_INBOX, "m3", "bob@example.com", "Report", 3000);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Adds the message to a server folder and returns it, so the caller can set further fields
     * such as inReplyTo.
     */
    private ServerState.Message mail(long folder, String id, String from, String subject, long date) {
        ServerState.Message message = new ServerState.Message(id);
        message.from = from;
        message.to = LOGIN;
        message.subject = subject;
        message.date = date;
        mAccount.getFolder(folder).messages.add(message);
        return message;
    }

    /** Runs a loader with the listener, as a screen does. */
    private Object load(EntityManager.EntityLoader<Void, ?> loader, int limit) throws Exception {
        return complete(l -> {
            // The limit is set before load(); the return value is whatever the listener received.
            loader.limit(limit);
            loader.withListener(l);
            loader.load();
        });
    }

    private Object mark(Editor<?> editor, UndoListener undo, Mark operation) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        final Object[] undoable = new Object[1];
        Object result = complete(l -> {
            editor.withListener(l);
            editor.withUndoListener(undo);
            undoable[0] = operation.run(editor);
        });
        // The cast is done after complete returns, so a wrong type fails here rather than inside
        // the listener.
        mLastUndoable = (UndoableCommand) undoable[0];
        return result;
    }

    private static List<String> ids(List<? extends MailItem<String>> items) {
        List<String> ids = new ArrayList<>();
        for (MailItem<String> item : items) {
            ids.add(item.getId());
        }
        return ids;
    }

    @Test
    public void listsAreHandedFromTheDatabaseThenSyncedAndPaged() throws Exception {
        final List<Object> local = new ArrayList<>();
        EntityManager.EntityLoader<Void, ?> refresh = mDm.getMessagesLoader().refresh(0L);
        refresh.withSingleCallback(new SingleCompleteListener() {
            @Override
            public <T> void onSingleComplete(Command<?, T> command, T result) {
                local.add(result);
            }
        });
        // The single callback gets the database result before the sync, empty on a fresh database.
        // With limit 2 the cache then holds m3 and m2, newest first.
        load(refresh, 2);
        assertTrue(((AsyncDbHandler.CommonResponse<?, ?>) local.get(0)).getList().isEmpty());
        assertEquals(list("m3", "m2"), ids(mDm.getMessagesLoader().getFromCache(0L).load()));

        // Paging from offset 2 brings in the remaining m1, so the cache counts 3.
        Object page = load(mDm.getMessagesLoader().getMore(0L, 2), 2);
        assertEquals(list("m1"), ids(((AsyncDbHandler.CommonResponse<MailMessage, ?>) page).getList()));
        assertEquals(3, mDm.getMessagesLoader().getFromCache(0L).countOf());

        load(mDm.getThreadsLoader().refresh(0L), 0);
        List<MailThreadRepresentation> threads = mDm.getThreadsLoader().getFromCache(0L).load();
        // A thread is listed under its first message's id: m3 alone, then m1 carrying m1 and m2.
        // Messages inside a thread run oldest first.
        assertEquals(list("m3", "m1"), ids(threads));
        assertEquals(2, threads.get(1).getMessagesCount());
        load(mDm.getThreadMessagesLoader().refresh("m1"), 0);
        assertEquals(list("m1", "m2"), ids(mDm.getThreadMessagesLoader().getFromCache("m1").load()));
    }

    private static List<String> list(String... ids) {
        return java.util.Arrays.asList(ids);
    }

    @Test
    public void mailContentAndThreadAreLoaded() throws Exception {
        // The same content can be fetched by message id or by a HeaderInfo that also names the
        // folder.
        Object content = complete(l -> mDm.getMailMessage(HOLDER, "m3", l, null));
        assertEquals("Report", ((MailMessageContent) ((CommandStatus<?>) content).getData()).getSubject());
        Object byHeader = complete(l -> mDm.getMailMessage(HOLDER,
                new MailViewFragment.HeaderInfo("m1", ServerState.FOLDER_INBOX), l, null));
        assertEquals("Plans", ((MailMessageContent) ((CommandStatus<?>) byHeader).getData()).getSubject());

        load(mDm.getThreadsLoader().refresh(0L), 0);
        final boolean[] announced = new boolean[1];
        mApp.getContentResolver().registerContentObserver(Uri.withAppendedPath(MailThreadRepresentation.getContentUri(), "m1"), false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        announced[0] = true;
                    }
                });
        // getThread returns null for a thread that is not yet available. The test waits for a
        // change notification on that thread's URI, then reads it with both messages.
        assertNull(mDm.getThread(HOLDER, "m1"));
        waitFor(() -> announced[0]);
        assertEquals(2, mDm.getThread(HOLDER, "m1").getMessagesCount());
    }

    @Test
    public void marksReachServerAndDatabaseAndOfferUndo() throws Exception {
        load(mDm.getMessagesLoader().refresh(0L), 0);
        final List<String> heard = new ArrayList<>();
        UndoListener listener = new UndoListener() {
            @Override
            public void onUndoPrepared() {
                heard.add("prepared");
            }

            @Override
            public void onUndoCancelled() {
                heard.add("cancelled");
            }
        };
        // Marking m3 read changes both the server copy and the first cached item, and the listener
        // hears one prepared.
        mark(mDm.getMailManager().edit("m3"), listener, Editor::read);
        UndoableCommand first = mLastUndoable;
        assertTrue(!mAccount.findMessage("m3").unread && !mDm.getMessagesLoader().getFromCache(0L).load().get(0).isUnread());
        assertEquals(list("prepared"), heard);

        // the next undoable change ends the offer of the one before
        mark(mDm.getThreadManager().edit("m1"), listener, Editor::flag);
        assertTrue(mAccount.findMessage("m1").flagged && mAccount.findMessage("m2").flagged && !mAccount.findMessage("m3").flagged);
        // The second mark adds cancelled for the first offer, then prepared for its own. Flagging
        // through the thread manager reaches both m1 and m2 but not m3.
        assertEquals(list("prepared", "cancelled", "prepared"), heard);
        // Cancelling the first command again still reports a cancellation.
        first.cancelUndo();
        assertEquals("cancelled", heard.get(3));

        mark(mDm.getMailManager().edit("m3"), null, Editor::unread);
        assertTrue(mAccount.findMessage("m3").unread);
        // Marking an unknown id ends in a SIMPLE_ERROR status.
        Object missing = mark(mDm.getMailManager().edit("nope"), null, Editor::flag);
        assertTrue(missing instanceof CommandStatus.SIMPLE_ERROR);
    }

    @Test
    public void searchPagesByHundredUpToTheLimit() throws Exception {
        for (int i = 0; i < 130; i++) {
            // Dates run from 10000 to 10129, so s129 is the newest of the 130 sent messages.
            mail(ServerState.FOLDER_SENT, "s" + i, LOGIN, "weekly report " + i, 10000 + i);
        }
        MailboxSearch search = new MailboxSearch("weekly");
        // With a limit of 150, all 130 matches are stored, newest first.
        Object status = load(mDm.getSearchLoader().refresh(search), 150);
        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        List<MailMessage> found = mDm.getSearchLoader().getFromCache(search).load();
        assertEquals(130, found.size());
        assertEquals("s129", found.get(0).getId());

        load(mDm.getSearchLoader().refresh(search), 50);
        // With a limit of 50, the count is one page of 100. It dropped from 130, so this refresh
        // replaced the earlier results instead of adding to them.
        assertEquals(100, mDm.getSearchLoader().getFromCache(search).countOf());
    }

    @Test
    public void suggestionsCarryTransliteratedKeys() throws Exception {
        SearchPeopleCmd cmd = (SearchPeopleCmd) completed(l -> mDm.getSearchSuggestion(HOLDER, l));
        // The search key joins the lowercased name without spaces with its Latin transliteration:
        // "Иван Петров" gives "иванпетровivanpetrov". bob, with no display name, gets the
        // address's local part as first name.
        assertEquals("иванпетровivanpetrov", cmd.getFoundPeople().get(0).getSearchKey());
        assertEquals("bob", cmd.getFoundPeople().get(1).getFirstName());
    }

    @Test
    public void attachmentsAreLinkedDownloadedAndSavedToCloud() throws Exception {
        ServerState.Message mail = mAccount.findMessage("m3");
        // The attachment body is the 5 bytes of "hello".
        mail.attachments.add(new ServerState.Attachment("a1", "a.txt", "text/plain", "hello".getBytes("UTF-8")));
        MailMessageContent content = (MailMessageContent) ((CommandStatus<?>) complete(l -> mDm.getMailMessage(HOLDER, "m3", l, null))).getData();
        complete(l -> mDm.refreshAttachLinks(HOLDER, content, l));
        // refreshAttachLinks rewrites the content's attachment URIs in place, pointing them at the
        // server.
        assertTrue(content.getAttaches().get(0).getUri().startsWith(mServer.getUrl()));

        final List<AttachInformation> attaches = Collections.singletonList(new AttachInformation("a.txt", null, 5, "text/plain"));
        final File folder = new File(mApp.getCacheDir(), "downloads");
        try {
            // Without WRITE_EXTERNAL_STORAGE granted, loadAttaches throws AccessibilityException
            // at the call itself.
            mDm.loadAttaches(HOLDER, attaches, folder.getPath(), "m3", "Report", null, null);
            fail("loaded without the storage permission");
        } catch (AccessibilityException expected) {
        }
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final List<LoadAttachesCommand.ProgressData> progress = new ArrayList<>();
        complete(l -> mDm.loadAttaches(HOLDER, attaches, folder.getPath(), "m3", "Report", progress::add, l));
        // The saved file has the 5 bytes of the body, and progress reports are collected through
        // progress::add.
        assertEquals(5, new File(folder, "a.txt").length());
        assertEquals(1, progress.get(0).getLoaded());

        Object saved = complete(l -> mDm.saveAttachmentToCloud(HOLDER, l, content.getAttaches()));
        // The cloud save reports the path of the file inside a "Mail attachments" folder.
        assertEquals(Collections.singletonList("Mail attachments/a.txt"), ((CommandStatus<?>) saved).getData());
    }

    @Test
    public void pushCancelsPendingSyncsAndReplaysTheirCopies() throws Exception {
        // The server counts requests to this list path, which shows when each sync has been sent.
        final String lists = "/api/v1/list/folder";
        final EntityManager.EntityLoader<Void, ?> loader = mDm.getMessagesLoader().refresh(0L);
        Command<?, ?> refresh = completed(l -> {
            synchronized (mAccount) { // holds the stand-in's answers to the list requests back
                loader.withListener(l);
                loader.load();
                // While the lock is held, the first list request stays unanswered. Submitting the
                // push then leads to a second list request, the copy of the cancelled sync.
                waitFor(() -> mServer.requests(lists) == 1);
                RequestArbitor.from(mApp).submitDefault(new InsertPushCommand(mApp,
                        java.util.Arrays.asList(new MailMessage("p1", LOGIN), new MailMessage("p2", LOGIN)))).get(5, TimeUnit.SECONDS);
                // the copy runs while the cancelled sync still waits for its answer
                waitFor(() -> mServer.requests(lists) == 2);
                // Neither sync has been answered yet, so nothing has reached the cached list.
                assertTrue(mDm.getMessagesLoader().getFromCache(0L).load().isEmpty());
            }
        });
        // Once the lock is released, the original refresh completes with a status other than OK.
        assertFalse(refresh.getResult() instanceof CommandStatus.OK);
        // The replayed copy ends with the three server messages listed. The pushed p1 and p2 rows
        // are checked separately in the message table.
        waitFor(() -> mDm.getMessagesLoader().getFromCache(0L).load().size() == 3);
        Cursor cursor = SqliteHelper.from(mApp).getReadableDatabase().query(MailMessage.TABLE_NAME, null,
                "id IN (?, ?)", new String[]{"p1", "p2"}, null, null, null);
        assertEquals(2, cursor.getCount());
        cursor.close();
    }
}
