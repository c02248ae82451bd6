/*
 * Reads the send queue. select loads queue rows for any selection together with their attach
 * infos, and the first-row, notification and by-id commands all build on it. SELECTION_TO_SEND and
 * toSendArgs belong together: their two placeholders are filled in order with the QUEUED and
 * SENDING names.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DbStatusHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.SendMessagePersistParams;

/**
 * The oldest message waiting to be sent (QUEUED, or SENDING when a send was broken off), or no
 * item when there is none.
 */
public class SelectFirstSendMessagePersistParamsCmd extends DbStatusHelper<Void, SendMessagePersistParams, Long> {

    static final String SELECTION_TO_SEND = SendMessagePersistParams.COL_STATE + " IN (?, ?)";

    public SelectFirstSendMessagePersistParamsCmd(Context context) {
        super(context, null);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<SendMessagePersistParams, Long> request(SQLiteDatabase db) {
        // Rows are ordered by id with limit "1". With rows id 3 ERROR, 5 QUEUED and 7 SENDING,
        // only row 5 comes back.
        List<SendMessagePersistParams> rows = select(db, SELECTION_TO_SEND, toSendArgs(), "1");
        return AsyncDbHandler.CommonResponse.item(rows.isEmpty() ? null : rows.get(0));
    }

    static String[] toSendArgs() {
        return new String[]{SendMessageState.QUEUED.name(), SendMessageState.SENDING.name()};
    }

    /**
     * Rows in queue order, each with its attach infos.
     */
    static List<SendMessagePersistParams> select(SQLiteDatabase db, String selection, String[] args, String limit) {
        List<SendMessagePersistParams> rows = new ArrayList<>();
        // Null columns load every column for fromCursor. A null limit adds no LIMIT clause, so all
        // matches are returned.
        Cursor cursor = db.query(SendMessagePersistParams.TABLE_NAME, null, selection, args, null, null,
                SendMessagePersistParams.COL_ID, limit);
        try {
            while (cursor.moveToNext()) {
                rows.add(SendMessagePersistParams.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        // The row cursor is closed before the attach queries start. Each row then costs one more
        // query on the attach table, matched by its unique message id and ordered by attach id.
        for (SendMessagePersistParams params : rows) {
            List<AttachInformation> infos = new ArrayList<>();
            Cursor attaches = db.query(AttachInformation.TABLE_NAME, null, AttachInformation.COL_MESSAGE_ID + " = ?",
                    new String[]{params.getUniqueMessageId()}, null, null, AttachInformation.COL_ID);
            try {
                while (attaches.moveToNext()) {
                    infos.add(AttachInformation.fromCursor(attaches));
                }
            } finally {
                attaches.close();
            }
            params.setAttachInfos(infos);
        }
        return rows;
    }
}
