/*
 * Keeps a local SQLite store for an Android app in four tables: action log entries, contacts, chat
 * messages and document records, the last three keyed by a contact id. One shared helper instance
 * is created lazily. Data methods open a handle, run one or a few statements and close that
 * handle, relying on the extra reference taken in the getters so the shared connection stays open.
 * writeMessages and writeDocuments parse delimited text batches into rows. Rows carry small
 * integer states that the write, update and read methods move between, and the has-new checks
 * count rows at a given state.
 */
package com.quanovia.book;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class Database extends SQLiteOpenHelper {

    /**
     * Declared volatile so that a thread passing the first null check in getInstance sees a fully
     * constructed helper, not a partly published one.
     */
    private static volatile Database instance;

    public static Database getInstance(Context context) {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from each building a helper.
        if (instance == null) {
            synchronized (Database.class) {
                if (instance == null) {
                    // SQLiteOpenHelper treats a name containing a path as a full file path, so the
                    // database file lives in the app's external files directory rather than the
                    // default databases folder.
                    String dbPath = context.getExternalFilesDir(null) + "/database.db";
                    instance = new Database(context, dbPath);
                }
            }
        }
        return instance;
    }

    private Database(Context context, String dbPath) {
        // Schema version 2; opening a file stored at a lower version makes the helper call
        // onUpgrade before returning a handle.
        super(context, dbPath, null, 2);
    }

    /**
     * Each method closes the handle it took; the reference taken here is what that close releases,
     * so the shared database stays open for other threads using this helper at the same time.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        db.acquireReference();
        return db;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = super.getReadableDatabase();
        db.acquireReference();
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tm defaults to local time as text in SQLite's 'YYYY-MM-DD HH:MM:SS' form, 19 characters
        // long. That is the length the batch parsers demand of incoming timestamps, and it makes
        // ORDER BY tm on the text follow time order.
        String sql = "CREATE TABLE ydsg_log("
                + "  id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "  tm TIMESTAMP DEFAULT (datetime('now','localtime')),"
                + "  act VARCHAR(16),"
                + "  put TINYINT DEFAULT 0"
                + ")";
        db.execSQL(sql);
        sql = "CREATE TABLE ydsg_friend("
                + "  id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "  tm TIMESTAMP DEFAULT (datetime('now','localtime')),"
                + "  ydsg_id INT UNSIGNED NOT NULL,"
                + "  ydsg_name VARCHAR(16) DEFAULT NULL,"
                + "  state TINYINT DEFAULT 0"
                + ")";
        db.execSQL(sql);
        sql = "CREATE TABLE ydsg_message("
                + "  id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "  tm TIMESTAMP DEFAULT (datetime('now','localtime')),"
                + "  ydsg_id INT UNSIGNED NOT NULL,"
                + "  text VARCHAR(255) NOT NULL,"
                + "  state TINYINT DEFAULT 0"
                + ")";
        db.execSQL(sql);
        sql = "CREATE TABLE ydsg_document("
                + "  id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "  tm TIMESTAMP DEFAULT (datetime('now','localtime')),"
                + "  ydsg_id INT UNSIGNED NOT NULL,"
                + "  doc_id BIGINT UNSIGNED DEFAULT 0,"
                + "  doc_name VARCHAR(64) NOT NULL,"
                + "  doc_suffix VARCHAR(8) NOT NULL,"
                + "  state TINYINT DEFAULT 0"
                + ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all four tables and rebuilds them through onCreate, so every
        // stored row is discarded rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS ydsg_log");
        db.execSQL("DROP TABLE IF EXISTS ydsg_friend");
        db.execSQL("DROP TABLE IF EXISTS ydsg_message");
        db.execSQL("DROP TABLE IF EXISTS ydsg_document");
        onCreate(db);
    }

    /**
     * Only act is supplied; tm takes the current local time and put starts at 0, which is the
     * value readLogs selects on.
     */
    public void writeLog(String act) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "INSERT INTO ydsg_log (act) VALUES (?)";
        db.execSQL(sql, new Object[]{act});
        db.close();
    }

    public static class Log {
        public int id;
        public String tm;
        public String act;
    }

    /**
     * Returns at most len rows whose put is still 0. With no ORDER BY, SQLite decides which rows
     * come first. Pairs with updateLogs, which sets put to 1 so the same rows are not returned
     * again.
     */
    public List<Log> readLogs(int len) {
        List<Log> logs = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT id, tm, act, put"
                + " FROM ydsg_log"
                + " WHERE put=0"
                + " LIMIT " + len;
        Cursor cur = db.rawQuery(sql, null);
        while (cur.moveToNext()) {
            Log log = new Log();
            log.id = cur.getInt(0);
            log.tm = cur.getString(1);
            log.act = cur.getString(2);
            logs.add(log);
        }
        cur.close();
        db.close();
        return logs;
    }

    public void updateLogs(List<Log> logs) {
        SQLiteDatabase db = getWritableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ydsg_log SET put=1 WHERE id IN(");
        // Builds a comma-separated id list, with no comma before the first id; for logs with ids
        // 4, 7 and 9 the statement ends in IN(4,7,9).
        for (int m = 0; m < logs.size(); m++) {
            if (m == 0) {
                sql.append(logs.get(m).id);
            } else {
                sql.append(",").append(logs.get(m).id);
            }
        }
        sql.append(")");
        db.execSQL(sql.toString());
        db.close();
    }

    public static class Friend {
        public int ydsgId;
        public String ydsgName;
        public int state;
    }

    /**
     * Rows are returned newest tm first. With unreadOnly set, only contacts at state 2 are
     * returned.
     */
    public List<Friend> readFriends(boolean unreadOnly) {
        List<Friend> friends = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String sql;
        if (unreadOnly) {
            sql = "SELECT ydsg_id, ydsg_name, state"
                    + " FROM ydsg_friend"
                    + " WHERE state=2"
                    + " ORDER BY tm DESC";
        } else {
            sql = "SELECT ydsg_id, ydsg_name, state"
                    + " FROM ydsg_friend"
                    + " ORDER BY tm DESC";
        }
        Cursor cur = db.rawQuery(sql, null);
        while (cur.moveToNext()) {
            Friend friend = new Friend();
            friend.ydsgId = cur.getInt(0);
            friend.ydsgName = cur.getString(1);
            // A contact inserted through writeFriend(int, int) has no name yet, so a NULL column
            // is turned into an empty string for callers.
            if (friend.ydsgName == null) {
                friend.ydsgName = "";
            }
            friend.state = cur.getInt(2);
            friends.add(friend);
        }
        cur.close();
        db.close();
        return friends;
    }

    /**
     * Only renames a contact row that already exists; if no row has this ydsg_id, the UPDATE
     * matches nothing and no contact is created. A null name returns early, before any handle is
     * opened.
     */
    public void writeFriend(int ydsgId, String ydsgName) {
        if (ydsgName == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        String sql = "UPDATE ydsg_friend SET ydsg_name=? WHERE ydsg_id=" + ydsgId;
        db.execSQL(sql, new Object[]{ydsgName});
        db.close();
    }

    public void writeFriend(int ydsgId, int state) {
        SQLiteDatabase db = getWritableDatabase();
        // States 0 to 2 upsert the contact: a lookup by ydsg_id decides between UPDATE and INSERT.
        // State 3 deletes the contact, and any other value changes nothing, but the handle is
        // still closed.
        if (state >= 0 && state <= 2) {
            Cursor cur = db.rawQuery("SELECT id FROM ydsg_friend WHERE ydsg_id=" + ydsgId, null);
            String sql;
            // If several rows share the ydsg_id, the UPDATE changes all of them.
            if (cur.moveToNext()) {
                sql = "UPDATE ydsg_friend"
                        + " SET state=" + state
                        + " WHERE ydsg_id=" + ydsgId;
            } else {
                sql = "INSERT INTO ydsg_friend (ydsg_id,state)"
                        + " VALUES ("
                        + ydsgId + "," + state
                        + ")";
            }
            cur.close();
            db.execSQL(sql);
        } else if (state == 3) {
            db.execSQL("DELETE FROM ydsg_friend WHERE ydsg_id=" + ydsgId);
        }
        db.close();
    }

    /**
     * Counts contacts at state 1, unlike readFriends(true), which filters on state 2.
     */
    public boolean hasNewFriends() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT count(1) AS num FROM ydsg_friend WHERE state=1";
        Cursor cur = db.rawQuery(sql, null);
        boolean has = false;
        if (cur.moveToNext() && cur.getInt(0) > 0) {
            has = true;
        }
        cur.close();
        db.close();
        return has;
    }

    public void clearMessage() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM ydsg_message");
        db.close();
    }

    /**
     * Deletes only the messages for one contact; the no-argument overload above empties the whole
     * table.
     */
    public void clearMessage(int ydsgId) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM ydsg_message WHERE ydsg_id=" + ydsgId);
        db.close();
    }

    public static class Message {
        public int id;
        public String tm;
        public int ydsgId;
        public String text;
        public int state;
    }

    public void writeMessage(int ydsgId, String text, int state, String tm) {
        SQLiteDatabase db = getWritableDatabase();
        // State 0 rows take the default tm, so they are stamped with the current local time. State
        // 2 rows keep the timestamp passed in. Other states insert nothing.
        if (state == 0) {
            String sql = "INSERT INTO ydsg_message (ydsg_id,text,state)"
                    + " VALUES ("
                    + ydsgId + ",?," + state
                    + ")";
            // String.valueOf turns a null text into the four-character string "null", so the NOT
            // NULL column never receives SQL NULL.
            db.execSQL(sql, new Object[]{String.valueOf(text)});
        } else if (state == 2) {
            String sql = "INSERT INTO ydsg_message (tm,ydsg_id,text,state)"
                    + " VALUES (?,"
                    + ydsgId + ",?," + state
                    + ")";
            db.execSQL(sql, new Object[]{String.valueOf(tm), String.valueOf(text)});
        }
        db.close();
    }

    /**
     * Input is records separated by [end], each holding id, text and timestamp separated by [sep].
     * For example, 123456789[sep]hi[sep] followed by a 19-character time stores "hi" for contact
     * 123456789 at state 2.
     */
    public boolean writeMessages(String messages) {
        boolean success = false;
        String[] messageArray = messages.split("\\[end\\]");
        for (String message : messageArray) {
            String[] mess = message.split("\\[sep\\]");
            // A record is kept only if it has exactly 3 fields, a 9-character id, non-empty text
            // and a 19-character timestamp. Shorter or longer fields skip the record silently.
            if (mess.length == 3 && mess[0].length() == 9 && mess[1].length() > 0 && mess[2].length() == 19) {
                try {
                    int ydsgId = Integer.parseInt(mess[0]);
                    writeMessage(ydsgId, mess[1], 2, mess[2]);
                    // Becomes true once any record is stored; a failed parse or write only skips
                    // that record, so false means no record from the batch was stored.
                    success = true;
                } catch (Exception ignored) {
                }
            }
        }
        return success;
    }

    /**
     * Moves a message from state 0 to 1 and leaves any other state untouched. A missing id leaves
     * the table unchanged.
     */
    public void updateMessage(int id) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "SELECT state FROM ydsg_message WHERE id=" + id;
        Cursor cur = db.rawQuery(sql, null);
        if (cur.moveToNext() && cur.getInt(0) == 0) {
            db.execSQL("UPDATE ydsg_message SET state=1 WHERE id=" + id);
        }
        cur.close();
        db.close();
    }

    public ArrayList<Message> readMessages(int ydsgId) {
        ArrayList<Message> messages = new ArrayList<>();
        // Opens a writable handle because reading also moves the contact's state 2 messages to
        // state 3. After this call, hasNewMessages for the same contact returns false until new
        // state 2 rows arrive.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE ydsg_message SET state=3 WHERE ydsg_id=" + ydsgId + " AND state=2");
        // The newest 100 messages for the contact, in ascending tm as the screen shows them.
        String sql = "SELECT * FROM (SELECT id,ydsg_id,text,state,tm FROM ydsg_message WHERE ydsg_id=" + ydsgId + " ORDER BY tm DESC LIMIT 100) ORDER BY tm ASC";
        Cursor cur = db.rawQuery(sql, null);
        while (cur.moveToNext()) {
            Message message = new Message();
            message.id = cur.getInt(0);
            message.ydsgId = cur.getInt(1);
            message.text = cur.getString(2);
            message.state = cur.getInt(3);
            message.tm = cur.getString(4);
            messages.add(message);
        }
        cur.close();
        db.close();
        return messages;
    }

    /**
     * A ydsgId of 0 counts state 2 messages across all contacts; any other value restricts the
     * count to that contact.
     */
    public boolean hasNewMessages(int ydsgId) {
        SQLiteDatabase db = getReadableDatabase();
        String sql;
        if (ydsgId == 0) {
            sql = "SELECT count(1) AS num FROM ydsg_message WHERE state=2";
        } else {
            sql = "SELECT count(1) AS num FROM ydsg_message WHERE ydsg_id=" + ydsgId + " AND state=2";
        }
        Cursor cur = db.rawQuery(sql, null);
        boolean has = false;
        if (cur.moveToNext() && cur.getInt(0) > 0) {
            has = true;
        }
        cur.close();
        db.close();
        return has;
    }

    /**
     * One ydsg_document row; docId is a long to hold the BIGINT column.
     */
    public static class Document {
        public int id;
        public String tm;
        public int ydsgId;
        public long docId;
        public String docName;
        public String docSuffix;
        public int state;
    }

    /**
     * Upserts by the triple of ydsg_id, doc_name and doc_suffix, so the same name and suffix from
     * one contact reuse the existing row. Other states write nothing.
     */
    public void writeDocument(int ydsgId, long docId, String docName, String docSuffix, int state, String tm) {
        SQLiteDatabase db = getWritableDatabase();
        if (state == 0) {
            Cursor cur = db.rawQuery("SELECT id FROM ydsg_document" +
                    " WHERE ydsg_id=" + ydsgId +
                    " AND doc_name=?" +
                    " AND doc_suffix=?", new String[]{String.valueOf(docName), String.valueOf(docSuffix)});
            String sql;
            // The state 0 update sets doc_id and state but leaves tm unchanged, while the state 2
            // branch below also overwrites tm with the supplied time.
            if (cur.moveToNext()) {
                sql = "UPDATE ydsg_document"
                        + " SET doc_id=" + docId + ", state=" + state
                        + " WHERE ydsg_id=" + ydsgId
                        + " AND doc_name=?"
                        + " AND doc_suffix=?";
            } else {
                sql = "INSERT INTO ydsg_document (ydsg_id,doc_id,doc_name,doc_suffix,state)"
                        + " VALUES ("
                        + ydsgId + "," + docId + ",?,?," + state
                        + ")";
            }
            cur.close();
            db.execSQL(sql, new Object[]{String.valueOf(docName), String.valueOf(docSuffix)});
        } else if (state == 2) {
            Cursor cur = db.rawQuery("SELECT id FROM ydsg_document" +
                    " WHERE ydsg_id=" + ydsgId +
                    " AND doc_name=?" +
                    " AND doc_suffix=?", new String[]{String.valueOf(docName), String.valueOf(docSuffix)});
            String sql;
            Object[] args;
            if (cur.moveToNext()) {
                // Bind order follows the placeholders: tm first for the SET, then name and suffix
                // for the WHERE. The INSERT below binds name, suffix, then tm.
                sql = "UPDATE ydsg_document"
                        + " SET doc_id=" + docId + ", state=" + state + ", tm=?"
                        + " WHERE ydsg_id=" + ydsgId
                        + " AND doc_name=?"
                        + " AND doc_suffix=?";
                args = new Object[]{String.valueOf(tm), String.valueOf(docName), String.valueOf(docSuffix)};
            } else {
                sql = "INSERT INTO ydsg_document (ydsg_id,doc_id,doc_name,doc_suffix,state,tm)"
                        + " VALUES ("
                        + ydsgId + "," + docId + ",?,?," + state + ",?"
                        + ")";
                args = new Object[]{String.valueOf(docName), String.valueOf(docSuffix), String.valueOf(tm)};
            }
            cur.close();
            db.execSQL(sql, args);
        }
        db.close();
    }

    /**
     * Same batch framing as writeMessages, with five fields: id, doc id, name, suffix and
     * timestamp. Records are stored at state 2.
     */
    public boolean writeDocuments(String documents) {
        boolean success = false;
        String[] documentArr = documents.split("\\[end\\]");
        for (String document : documentArr) {
            String[] doc = document.split("\\[sep\\]");
            // Only the id length (9) and timestamp length (19) are checked here. A doc id that
            // does not parse as a long throws and skips the record, and empty name or suffix
            // fields pass through.
            if (doc.length == 5 && doc[0].length() == 9 && doc[4].length() == 19) {
                try {
                    int ydsgId = Integer.parseInt(doc[0]);
                    long docId = Long.parseLong(doc[1]);
                    writeDocument(ydsgId, docId, doc[2], doc[3], 2, doc[4]);
                    success = true;
                } catch (Exception ignored) {
                }
            }
        }
        return success;
    }

    /**
     * Returns every document for the contact, oldest tm first, with no row limit, unlike
     * readMessages.
     */
    public ArrayList<Document> readDocuments(int ydsgId) {
        ArrayList<Document> documents = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT id,ydsg_id,doc_id,doc_name,doc_suffix,state,tm"
                + " FROM ydsg_document"
                + " WHERE ydsg_id=" + ydsgId
                + " ORDER BY tm ASC";
        Cursor cur = db.rawQuery(sql, null);
        while (cur.moveToNext()) {
            Document doc = new Document();
            doc.id = cur.getInt(0);
            doc.ydsgId = cur.getInt(1);
            doc.docId = cur.getLong(2);
            doc.docName = cur.getString(3);
            doc.docSuffix = cur.getString(4);
            doc.state = cur.getInt(5);
            doc.tm = cur.getString(6);
            documents.add(doc);
        }
        cur.close();
        db.close();
        return documents;
    }

    /**
     * Sets whatever state is given, with no range check and no check of the current state.
     */
    public void updateDocument(int id, int state) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE ydsg_document SET state=" + state + " WHERE id=" + id);
        db.close();
    }

    public void clearDocument(int ydsgId) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM ydsg_document WHERE ydsg_id=" + ydsgId);
        db.close();
    }

    /**
     * A ydsgId of 0 counts state 2 documents for all contacts; any other value restricts the count
     * to that contact.
     */
    public boolean hasNewDocuments(int ydsgId) {
        SQLiteDatabase db = getReadableDatabase();
        String sql;
        if (ydsgId == 0) {
            sql = "SELECT count(1) AS num FROM ydsg_document WHERE state=2";
        } else {
            sql = "SELECT count(1) AS num FROM ydsg_document WHERE ydsg_id=" + ydsgId + " AND state=2";
        }
        Cursor cur = db.rawQuery(sql, null);
        boolean has = false;
        if (cur.moveToNext() && cur.getInt(0) > 0) {
            has = true;
        }
        cur.close();
        db.close();
        return has;
    }
}
