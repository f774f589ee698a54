/*
 * Implements DatabaseWrapper on top of an SQLite database borrowed from a DatabaseLender, storing
 * conversations, group conversation avatars, messages, call logs, contacts, drafts, favorite GIFs,
 * matched jids, favorites, analytics events, personas, frequent-contact exclusions and game
 * sessions. DatabaseHelper turns domain objects into ContentValues and cursor rows back into
 * objects; this class supplies the table names, selections, sort orders, limits and upsert logic.
 * The common shape of a method is: take a database from the lender, return a fallback value if it
 * is null, run the query or write inside try, log any exception, and close the cursor and the
 * lender in finally. Saves usually try an update keyed on an id and insert only when no row
 * changed. Message writes also feed the ConversationUtils search index, and deleting a
 * conversation's messages removes their index entries first.
 */
package com.gartabex.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gartabex.android.util.ConversationUtils;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.contacts.ContactsService;
import com.gartabex.data.AnalyticsEventDB;
import com.gartabex.data.CallLog;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Favorite;
import com.gartabex.data.GameSession;
import com.gartabex.data.Message;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.network.responses.TrendingGifsResponse;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The only state is the lender (and the stored context), so instances share whatever the lender
 * shares. Methods marked synchronized exclude each other on this instance, while the
 * unsynchronized ones take no lock and can run alongside them.
 */
public class DatabaseImpl implements DatabaseWrapper {

    /**
     * Used as the prefix of every log entry, usually followed by the name of the method that
     * logged it.
     */
    public static String TAG = "com.gartabex.android.database.DatabaseImpl";

    /**
     * Source of the SQLiteDatabase each method borrows; every openDatabase call here is followed
     * by a closeDatabase call on the lender once the work is done or the null case is handled.
     */
    private final DatabaseLender databaseLender;

    private Context context;

    /**
     * The lender is obtained once from DatabaseLender.getInstance, so all later calls borrow their
     * database through that same object.
     */
    public DatabaseImpl(Context context) {
        databaseLender = DatabaseLender.getInstance(context);
        this.context = context;
    }

    /**
     * Lists the persona's conversations, most recent activity first, each row built by
     * DatabaseHelper.getConversation. Callers must handle three outcomes: an empty list when no
     * database is available, null when the query matched no rows, and a list of the rows read
     * before an exception, since the catch does not clear what was already added.
     */
    @Override
    public synchronized ArrayList<Conversation> getConversations(final Persona persona, ContactsService contactsService) {
        final ArrayList<Conversation> localConversations = new ArrayList<Conversation>();
        final SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getConversations()", "whoa, SQLiteDatabase == null!");
            return localConversations;
        }

        Cursor cursor = null;

        try {

            // Selecting all columns (null projection) lets DatabaseHelper read any Conversation
            // column it needs; "IS ?" compares like "=" but also treats two NULLs as equal.
            cursor = db.query(
                    "Conversation",
                    null,
                    "owner_jid IS ?",
                    new String[]{
                            String.valueOf(JidUtil.getJid(persona.getJidContactMethod())),
                    },
                    null,
                    null,
                    "last_activity_timestamp DESC");

            // On a cursor with zero rows isAfterLast already reports true before any move, so this
            // test separates an empty result from a populated one. For example, a persona with no
            // stored conversations reaches the else branch and gets null rather than an empty
            // list.
            if ((cursor != null) && !cursor.isAfterLast()) {

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {

                        localConversations.add(DatabaseHelper.getConversation(cursor, persona, contactsService));

                        cursor.moveToNext();
                    }
                }
            } else {
                // Returning from inside try still runs the finally block, so the cursor and the
                // lender are closed on this path too.
                return null;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getConversations()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        return localConversations;
    }

    /**
     * Reads every call log, newest callTimeStamp first, using the CALL_LOG_FIELDS projection. Rows
     * that DatabaseHelper.getCallLog maps to null are skipped, so the list can be shorter than the
     * cursor. Returns an empty list with no database and null when the table has no rows.
     */
    @Override
    public ArrayList<CallLog> getCallHistory(ContactsService contactsService){
        final ArrayList<CallLog> callLogLst = new ArrayList<CallLog>();
        final SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getCallHistory()", "whoa, SQLiteDatabase == null!");
            return callLogLst;
        }

        Cursor cursor = null;

        try {
            cursor = db.query(
                    "calllogs",
                    DatabaseHelper.CALL_LOG_FIELDS,
                    null,
                    null,
                    null,
                    null,
                    "callTimeStamp DESC");

            if ((cursor != null) && !cursor.isAfterLast()) {

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {

                        final CallLog callLog = DatabaseHelper.getCallLog(cursor, contactsService);
                        if(callLog != null)
                            callLogLst.add(callLog);

                        cursor.moveToNext();
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getCallHistory()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        return callLogLst;
    }

    /**
     * Same as getCallHistory but restricted to rows whose conversationId equals the given id. With
     * no matching rows it returns null, and with no database an empty list.
     */
    @Override
    public ArrayList<CallLog> getCallHistoryByConversationId(ContactsService contactsService, String conversationId){
        final ArrayList<CallLog> callLogLst = new ArrayList<CallLog>();
        final SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getCallHistory()", "whoa, SQLiteDatabase == null!");
            return callLogLst;
        }

        Cursor cursor = null;

        try {
            // A bound argument keeps the id out of the SQL text, so quotes or other characters in
            // it need no escaping.
            final String selections = "conversationId = ?";
            final String[] selectionsArgs = new String[] {conversationId};
            cursor = db.query(
                    "calllogs",
                    DatabaseHelper.CALL_LOG_FIELDS,
                    selections,
                    selectionsArgs,
                    null,
                    null,
                    "callTimeStamp DESC");

            if ((cursor != null) && !cursor.isAfterLast()) {

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {

                        final CallLog callLog = DatabaseHelper.getCallLog(cursor, contactsService);
                        if(callLog != null)
                            callLogLst.add(callLog);

                        cursor.moveToNext();
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getCallHistory()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        return callLogLst;
    }

    /*
     * (non-Javadoc)
     * @see com.gartabex.database.DatabaseWrapper#saveConversation(com.gartabex.data.Conversation, com.gartabex.data.Persona)
     */
    @Override
    public synchronized boolean saveConversation(final Conversation conversation, final Persona persona) {

        // Upserts one conversation for the given persona: the ContentValues come from
        // DatabaseHelper.getConversationContent before the database is borrowed. It returns false
        // when there is no database, when the values carry no conversation_id, or when an
        // exception occurs; otherwise true if a row was updated or inserted.
        final ContentValues values = DatabaseHelper.getConversationContent(conversation, persona);
        final SQLiteDatabase db = databaseLender.openDatabase();
        boolean success = false;

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveConversation()", "whoa, SQLiteDatabase == null!");
            return false;
        }

        try {
            int result = 0;
            // The id is read back from the built values instead of from the object, so the key
            // matches exactly what will be written; without it neither update nor insert runs.
            final String conversationId = values.getAsString("conversation_id");

            if (conversationId != null) {

                // The update is scoped by both owner jid and conversation id, so the same
                // conversation id stored under another persona is not touched.
                result += db.update(
                        "Conversation",
                        values,
                        "owner_jid IS ? AND conversation_id IS ?",

                        new String[]{String.valueOf(JidUtil.getJid(persona.getJidContactMethod())), conversationId});

                // Short-circuit evaluation makes this an upsert: insert runs only when the update
                // changed zero rows. For example, an update count of 1 sets success without
                // inserting, while 0 triggers an insert whose row id above -1 means success.
                if (result > 0 || db.insert("Conversation", null, values) > -1) {
                    success = true;
                }

            } else {

                return false;
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> saveConversation()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return success;
    }

    /**
     * Upserts a group conversation row keyed by group_conversation_id, built from the conversation
     * and the avatar URL. It returns false without writing when the values carry no id, and true
     * after a successful update or insert.
     */
    @Override
    public synchronized boolean saveGroupConversation(Conversation groupConversation, String avatarUrl) {
        final ContentValues values = DatabaseHelper.getGroupConversationContent(groupConversation, avatarUrl);
        final SQLiteDatabase db = databaseLender.openDatabase();
        boolean success = false;

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveGroupConversation()", "whoa, SQLiteDatabase == null!");
            return false;
        }

        try {
            int result = 0;
            final String groupConversationId = values.getAsString("group_conversation_id");

            if (groupConversationId != null){

                result += db.update(
                        "GroupConversation",
                        values,
                        "group_conversation_id IS ?", new String[]{groupConversationId}
                );

                Logger.debug(TAG, "saveGroupConversation(), result: " + result);

                // A positive count means the row already existed and was rewritten; zero falls
                // through to the insert below.
                if (result > 0) {
                    success = true;
                } else {
                    // if none of the rows have been updated it's necessary to insert a new group conversation
                    Logger.debug(TAG, "saveGroupConversation(), db.insert(DatabaseHelper.TABLE_NAME_GROUP_CONVERSATION, null, values) ");
                    if (db.insert("GroupConversation", null, values) > -1) {
                        success = true;
                    }
                }
            } else {
                return false;
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> saveGroupConversation()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return success;
    }

    @Override
    public void updateGroupConversationAvatar(Conversation groupConversation, String avatarUrl) {

        // Rewrites only the avatar column of an existing group conversation row. No row is
        // inserted, so if no row with that id exists the update changes nothing and the avatar is
        // not stored.
        final SQLiteDatabase db = databaseLender.openDatabase();


        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> updateGroupConversationAvatar", "whoa, SQLiteDatabase == null!");
            return;
        }

        try {
            final ContentValues values = DatabaseHelper.getGroupConversationAvatarUpdateContent(avatarUrl);
            db.update(
                    "GroupConversation",
                    values,
                    "group_conversation_id = ?",
                    new String[]{ String.valueOf(groupConversation.getId()) }
            );

        } catch (Exception e) {
            Logger.error(TAG + " -> updateGroupConversationAvatar", e);
        } finally {
            databaseLender.closeDatabase();
        }
    }

    // get the avatar url for a group conversation
    @Override
    public String getGroupConversationAvatar(Conversation groupConversation) {
        // Starts as an empty string so the method returns "" both when no database is available
        // and when no row matches.
        String avatarUrl = "";

        final SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getGroupConversationAvatar", "whoa, SQLiteDatabase == null!");
            return avatarUrl;
        }

        Cursor cursor = null;

        try {
            cursor = db.query(
                    "GroupConversation",
                    DatabaseHelper.GROUP_CONVERSATION_FIELDS,
                    "group_conversation_id IS ?",
                    new String[] {groupConversation.getId() },
                    null,
                    null,
                    null + " ASC",
                    null
            );

            if ((cursor != null) && !cursor.isAfterLast()) {

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {

                        // The loop keeps overwriting avatarUrl, so if several rows share the id
                        // the value from the last row read is returned.
                        avatarUrl = DatabaseHelper.getGroupConversationAvatarUrl(cursor);

                        cursor.moveToNext();
                    }
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getGroupConversationAvatar", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        Logger.debug(TAG, "getGroupConversationAvatar final avatarUrl: " + avatarUrl);

        return avatarUrl;
    }

    /**
     * Loads messages of one conversation through DatabaseHelper.getMessage, skipping rows it maps
     * to null. The ascending flag picks between two different queries, shown at the query below.
     * Returns an empty list without a database and null when no row matches.
     */
    @Override
    public synchronized ArrayList<Message> getMessages(final String conversationId, final User user, final ContactsService contactsService, final boolean ascending) {
        final ArrayList<Message> localMessages = new ArrayList<Message>();
        final SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getMessages()", "whoa, SQLiteDatabase == null!");
            return localMessages;
        }

        Cursor cursor = null;

        try {

            // When ascending is true the rows are sorted newest first and limited to one, so only
            // the latest message comes back; when false there is no limit and all messages come
            // back oldest first. For example, a conversation with messages at timestamps 10, 20
            // and 30 yields [30] for true and [10, 20, 30] for false.
            cursor = db.query(
                    "Message",
                    DatabaseHelper.MESSAGE_FIELDS,
                    "conversation_id IS ?",
                    new String[] {conversationId},
                    null,
                    null,
                    "timestamp" + (ascending ? " DESC" : " ASC"),
                    (ascending ? " 1" : null)
            );

            if ((cursor != null) && !cursor.isAfterLast()) {
                // getCount runs the query to completion so the size can be logged before iteration
                // starts.
                String logText = "getMessages size " + cursor.getCount();
                Logger.debug(TAG, logText);

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        final Message message = DatabaseHelper.getMessage(cursor, user, contactsService);

                        if (message != null) {
                            localMessages.add(message);
                        }

                        cursor.moveToNext();
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getMessages()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        return localMessages;
    }

    @Override
    public Message getMessage(final String id , final ContactsService contactsService) {
        final SQLiteDatabase db = databaseLender.openDatabase();
        Message messageLocal = null;
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getMessages()", "whoa, SQLiteDatabase == null!");
            return messageLocal;
        }
        Cursor cursor = null;

        try {
            cursor = db.query(
                    "Message",
                    DatabaseHelper.MESSAGE_FIELDS,
                    "message_id IS ?",
                    new String[] {id},
                    null,
                    null,
                    "timestamp ASC",
                    null
            );

            // Each matching row overwrites messageLocal, and the rows are sorted by timestamp
            // ascending, so if an id occurs more than once the row with the latest timestamp wins.
            if ((cursor != null) && !cursor.isAfterLast() && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    final Message message = DatabaseHelper.getMessage(cursor, null, contactsService);
                    messageLocal = message;
                    cursor.moveToNext();
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getMessages()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        return messageLocal;
    }

    /**
     * Collects messages from every conversation whose message_status equals the given value,
     * oldest first. The status is bound as its decimal text, for example 3 becomes "3". Returns an
     * empty list without a database and null when nothing matches.
     */
    @Override
    public ArrayList<Message> getMessagesWithStatus(final User user, final ContactsService contactsService, int status) {
        final ArrayList<Message> localMessages = new ArrayList<Message>();
        final SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getMessages()", "whoa, SQLiteDatabase == null!");
            return localMessages;
        }

        Cursor cursor = null;

        try {

            cursor = db.query(
                    "Message",
                    DatabaseHelper.MESSAGE_FIELDS,
                    "message_status IS ?",
                    new String[] {Integer.toString(status)},
                    null,
                    null,
                    "timestamp ASC",
                    null
            );

            if ((cursor != null) && !cursor.isAfterLast()) {

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {

                        final Message message = DatabaseHelper.getMessage(cursor, user, contactsService);

                        if (message != null) {
                            localMessages.add(message);
                        }

                        cursor.moveToNext();
                    }
                }
            } else {
                return null;
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> getMessages()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        return localMessages;
    }

    /*
     * (non-Javadoc)
     * @see com.gartabex.database.DatabaseWrapper#saveMessage(com.gartabex.data.Message, com.gartabex.data.Conversation, com.gartabex.data.User)
     */
    @Override
    public synchronized boolean saveMessage(final Message message, final Conversation conversation, final User user) {
        // Saves one message by updating the row with its message_id and inserting only when no row
        // matched. Note that indexing runs right after the update attempt, before success is
        // known, and the insert branch indexes again, so a message can be indexed even when the
        // insert returns -1.
        final ContentValues values = DatabaseHelper.getMessageContent(message, conversation);
        final SQLiteDatabase db = databaseLender.openDatabase();
        boolean success = false;

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveMessage()", "whoa, SQLiteDatabase == null!");
            return false;
        }

        try {
            int result = 0;

            // yes, sometimes we need to replace the local message entry
            result += db.update(
                    "Message",
                    values,
                    "message_id IS ?",
                    new String[] {String.valueOf(message.getId())}
            );

            // index the message that was saved into the database
            ConversationUtils.indexMessage(message, conversation, user);

            if (result > 0) {
                success = true;
            } else {
                // insert returns the new row id or -1 when the row could not be added, which is
                // why success needs a row above -1.
                long row = db.insert("Message", null, values);
                // index the message that was saved into the database
                ConversationUtils.indexMessage(message, conversation, user);

                if (row > -1) {
                    success = true;
                }
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> saveMessage()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return success;
    }

    /*
     * (non-Javadoc)
     * @see com.gartabex.database.DatabaseWrapper#insertMessage(com.gartabex.data.Message, com.gartabex.data.Conversation, com.gartabex.data.User)
     */
    @Override
    public boolean insertMessage(final Message message, final Conversation conversation, final User user) {
        // Inserts the message without first looking for an existing row with the same id, unlike
        // saveMessage. Indexing happens right after the insert whatever its result, and the return
        // value is true only when insert gave a row id above -1.
        final ContentValues values = DatabaseHelper.getMessageContent(message, conversation);
        final SQLiteDatabase db = databaseLender.openDatabase();
        boolean success = false;

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveMessage()", "whoa, SQLiteDatabase == null!");
            return false;
        }

        try {

            long row = db.insert("Message", null, values);
            // index the message that was saved into the database
            ConversationUtils.indexMessage(message, conversation, user);

            if (row > -1) {
                success = true;
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> saveMessage()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return success;
    }

    @Override
    public boolean saveCallLog(final CallLog callLog){
		// Upserts a call log keyed on callid: update first, insert when no row matched. Returns
		// false when there is no database or when an exception is caught.
		final ContentValues values = DatabaseHelper.getCallLogContent(callLog);
		final SQLiteDatabase db = databaseLender.openDatabase();
		boolean success = false;

		if(db == null){
			databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveCallLog()", "whoa, SQLiteDatabase == null!");
            return false;
		}

		try {

            int result = 0;
            // yes, call logs are always replacing
            result += db.update(
                    "calllogs",
                    values,
                    "callid IS ?",
                    new String[] {String.valueOf(callLog.getCallId())}
            );

            if (result > 0) {
                success = true;
            } else {
                // Reached only when the update found no row with this callid, so a new call log
                // row is created.
                long row = db.insert("calllogs", null, values);
                if (row > -1) {
                    success = true;
                }
            }
		}catch(Exception e){
			Logger.error(TAG + " -> saveCallLog()", e);
		}finally{
			databaseLender.closeDatabase();
		}

		return success;
	}


    /*
     * (non-Javadoc)
     * @see com.gartabex.database.DatabaseWrapper#markConversationsRead(java.util.List)
     */
    @Override
    public void markConversationsRead(List<Conversation> conversations) {
        // Sets nr_of_unread_messages to 0 for every conversation in the list in one transaction,
        // binding each conversation id into a single compiled UPDATE.
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> markConversationsRead()", "whoa, SQLiteDatabase == null!");
        }
        try {
            // Compiling once and rebinding per conversation avoids parsing the SQL for each item;
            // clearBindings drops the previous id before the next one is bound.
            SQLiteStatement stm = db.compileStatement(
                    "UPDATE Conversation SET nr_of_unread_messages = 0 WHERE conversation_id = ?;");
            if (stm != null) {
                // Running all updates inside one transaction means they are committed together
                // when setTransactionSuccessful is followed by endTransaction.
                db.beginTransaction();
                for (int i = 0; i < conversations.size(); i++) {
                    Conversation conversation = conversations.get(i);
                    stm.clearBindings();
                    stm.bindString(1, conversation.getId());
                    stm.execute();
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                stm.close();
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> markConversationsRead()", e);
        } finally {
            databaseLender.closeDatabase();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.gartabex.database.DatabaseWrapper#markCallLogAsRead(java.util.List)
     */
    @Override
    public void markCallLogAsRead(List<CallLog> callLogs){
        // Sets callIsRead to 1 for each call log in the list by callid, using one compiled
        // statement reused inside a single transaction, in the same way as markConversationsRead.
        SQLiteDatabase db = databaseLender.openDatabase();
        if(db == null){
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> markCallLogAsRead()", "whoa, SQLiteDatabase == null!");
        }
        try{
            SQLiteStatement stm = db.compileStatement(
                    "UPDATE calllogs SET callIsRead = 1 WHERE callid = ?;");
            if(stm != null){
                db.beginTransaction();
                for(int i = 0; i < callLogs.size(); i++){
                    CallLog callLog = callLogs.get(i);
                    stm.clearBindings();
                    stm.bindString(1, callLog.getCallId());
                    stm.execute();
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                stm.close();
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> markCallLogAsRead()", e);
        } finally {
            databaseLender.closeDatabase();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.gartabex.database.DatabaseWrapper#saveMessages(java.util.ArrayList, java.util.ArrayList, com.gartabex.data.User)
     */
    @Override
    public synchronized boolean saveMessages(ArrayList<Message> messages, ArrayList<Conversation> conversations, User user) {
        // Bulk-writes messages with one compiled INSERT OR REPLACE inside a transaction, then
        // indexes each message after the commit. Returns true once the batch committed and
        // indexing finished, false when there is no database or an exception was caught.
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveMessage()", "whoa, SQLiteDatabase == null!");
            return false;
        }
        try {
            String fieldNames = "";
            String fieldVals = "";

            // Builds the column list and an equal number of placeholders from MESSAGE_FIELDS, so
            // the statement stays in step with that array. For example, fields a, b and c give
            // "(a, b, c)" and "(?, ?, ?);".
            for (int i = 0; i < DatabaseHelper.MESSAGE_FIELDS.length; i++) {
                if (i == 0) {
                    fieldNames = fieldNames + DatabaseHelper.MESSAGE_FIELDS[i];
                    fieldVals = fieldVals + "?";
                } else {
                    fieldNames = fieldNames + ", " + DatabaseHelper.MESSAGE_FIELDS[i];
                    fieldVals = fieldVals + ", ?";
                }
            }

            fieldNames = "(" + fieldNames + ")";
            fieldVals = "(" + fieldVals + ");";

            // With INSERT OR REPLACE, a row that violates a unique constraint is deleted and
            // replaced by the new one instead of making the insert fail.
            SQLiteStatement stm = db.compileStatement(
                    "INSERT or REPLACE" +
                            " INTO Message" +
                            fieldNames +
                            " VALUES " +
                            fieldVals);
            if (stm != null) {
                db.beginTransaction();
                for (int i = 0; i < messages.size(); i++) {
                    stm.clearBindings();
                    Message msg = messages.get(i);
                    // bindInsertStatement receives the statement and returns the one to execute,
                    // so the result is assigned back. The conversation passed is the first one in
                    // the list whose id matches, or null if none does.
                    stm = DatabaseHelper.bindInsertStatement(stm, msg, findConversation(msg, conversations));
                    stm.execute();
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                stm.close();

                // Indexing runs in a second pass after the transaction is committed, so the search
                // index is only fed once every row of the batch was written.
                for (int i = 0; i < messages.size(); i++) {
                    Message message = messages.get(i);
                    final Conversation conversation = findConversation(message, conversations);
                    ConversationUtils.indexMessage(message, conversation, user);
                }
                return true;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> saveMessages()", e);
        } finally {
            databaseLender.closeDatabase();
        }
        return false;
    }

    /**
     * Finds the Conversation object that is corresponding to the provided message
     */
    private Conversation findConversation(final Message msg, final ArrayList<Conversation> conversations) {
        // Linear search returning the first conversation whose id equals the message's
        // conversation id, or null when none matches. For example, with conversations [A, B, A']
        // where A and A' share an id, a message for that id gets A. It calls getId on each list
        // item, so every conversation in the list needs a non-null id.
        boolean found = false;
        int i = 0;
        Conversation conv = null;

        while (!found && i < conversations.size()) {
            Conversation c = conversations.get(i);

            if (c.getId().equals(msg.getConversationId())) {
                conv = c;
                found = true;
            }
            i++;
        }

        return conv;
    }

    /*
     * (non-Javadoc)
     * @see com.gartabex.database.DatabaseWrapper#updateConversationsUnreadMessageCount(java.util.List)
     */
    @Override
    public synchronized void updateConversationsUnreadMessageCount(List<Conversation> conversations) {
        // Writes each conversation's unread count in one transaction through a single compiled
        // statement whose two placeholders
        // DatabaseHelper.bindUnreadMessageCountUpdateForConversation fills for each conversation.
        final SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> updateConversationsUnreadMessageCount()", "whoa, SQLiteDatabase == null!");
            return;
        }

        try {

            final SQLiteStatement statement = db.compileStatement(
                    "UPDATE Conversation SET nr_of_unread_messages = ? WHERE conversation_id = ?");

            if (statement != null) {

                db.beginTransaction();

                for (Conversation conversation : conversations) {

                    statement.clearBindings();
                    DatabaseHelper.bindUnreadMessageCountUpdateForConversation(statement, conversation);
                    statement.execute();
                }

                db.setTransactionSuccessful();
                db.endTransaction();
                statement.close();
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> updateConversationsUnreadMessageCount()", e);
        } finally {
            databaseLender.closeDatabase();
        }
    }

    @Override
    public synchronized int incrementConversationUnreadMessageCount(Conversation conversation) {
        // Reads the stored unread count, adds one, writes it back and returns the new value.
        // Without a database it returns the count held in the conversation object instead, leaving
        // the stored value alone.
        final SQLiteDatabase db = databaseLender.openDatabase();
        Cursor cursor = null;
        int oldUnreadMessagesCount = 0;

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> updateConversationsUnreadMessageCount()", "whoa, SQLiteDatabase == null!");
            return conversation.getNrOfUnreadConversationMessages();
        }

        try {
            final String selectOldMessageCountQuery = "SELECT nr_of_unread_messages FROM Conversation WHERE conversation_id = ?";

            Logger.debug(TAG + "[unread_messages_count]", "selectOldMessageCountQuery -> " + selectOldMessageCountQuery);

            cursor = db.rawQuery(selectOldMessageCountQuery, new String[] {String.valueOf(conversation.getId())});

            // If no conversation row exists the cursor has no first row and the count stays 0, so
            // the result is 1 while the update below changes nothing.
            if (cursor != null && cursor.moveToFirst()) {
                oldUnreadMessagesCount = cursor.getInt(cursor.getColumnIndex("nr_of_unread_messages"));
            }
            // increment old message count with 1
            oldUnreadMessagesCount++;

            Logger.debug(TAG + "[unread_messages_count]", "oldUnreadMessagesCount -> " + oldUnreadMessagesCount);

            db.update(
                    "Conversation",
                    DatabaseHelper.getUnreadMessagesUpdateContent(oldUnreadMessagesCount),
                    "conversation_id = ?",
                    new String[] {String.valueOf(conversation.getId()) }
            );

        } catch (Exception e) {
            Logger.error(TAG + " -> updateConversationsUnreadMessageCount()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        return oldUnreadMessagesCount;
    }

    @Override
    public void deleteMessage(String id) {
        // Deletes a message by id in two steps, first among rows whose is_local flag holds the
        // value DatabaseHelper gives for true, and only when nothing was deleted among the rows
        // holding the value for false. A message is therefore removed whichever flag it carries,
        // and the first step wins if both exist.
        final SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removeAllLocalMessages()", "whoa, SQLiteDatabase == null!");
            return;
        }

        try {
            int result = db.delete(
                    "Message",
                    "is_local = ? AND message_id == ?",
                    new String[]{Integer.toString(DatabaseHelper.convertBooleanToInt(true)), id}
            );
            if (result == 0) {
                result = db.delete(
                        "Message",
                        "is_local = ? AND message_id == ?",
                        new String[]{Integer.toString(DatabaseHelper.convertBooleanToInt(false)), id}
                );
            }

         } catch (Exception e) {
            Logger.error(TAG + " -> deleteMessage()", e);
        } finally {
            databaseLender.closeDatabase();
        }

     }

    @Override
    public void updateConversationTopic(Conversation conversation) {
        // Replaces the topic column of the conversation with the given id using the values from
        // DatabaseHelper.getTopicUpdateContent; no row is inserted if the id is unknown.
        final SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> updateConversationTopic", "whoa, SQLiteDatabase == null!");
            return;
        }

        try {

            db.update(
                    "Conversation",
                    DatabaseHelper.getTopicUpdateContent(conversation.getTopic()),
                    "conversation_id = ?",
                    new String[]{ String.valueOf(conversation.getId()) }
            );

        } catch (Exception e) {
            Logger.error(TAG + " -> updateConversationsUnreadMessageCount()", e);
        } finally {
            databaseLender.closeDatabase();
        }
    }

    @Override
    public void saveContactsMatching(LinkedHashMap<String, String> contacts) {
        // Inserts one Contacts row per map entry, key and value passed to
        // DatabaseHelper.getContactContent. The inserts run one by one without a transaction, and
        // any row the database rejects does not stop the loop because insert reports failure by
        // returning -1.
        final SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> updateConversationsUnreadMessageCount()", "whoa, SQLiteDatabase == null!");
            return;
        }

        for (Map.Entry<String, String> entry : contacts.entrySet()) {
            db.insert(
                    "Contacts", null,
                    DatabaseHelper.getContactContent(entry.getKey(),entry.getValue())
            );
        }
        databaseLender.closeDatabase();
    }

    @Override
    public String getContactLookUpKey(String contactMethod) {
        // Looks up the contact_lookupkey stored for a contact method. It returns "" when there is
        // no database or no matching row; when several rows match only the first is read.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getMatchedPersonasJids()", "whoa, SQLiteDatabase == null!");
            return "";
        }

        Cursor cursor = null;
        // Stays null if an exception occurs before the first row is read, so callers can get null
        // as well as "".
        String lookUpKey = null;
        try {
            cursor = db.query(
                    "Contacts",
                    new String[]{"contact_lookupkey"},
                    "contact_method = ?",
                    new String[]{ contactMethod },
                    null,
                    null,
                    null);

            if ((cursor != null) && !cursor.isAfterLast()) {
                if (cursor.moveToFirst()) {
                    lookUpKey = DatabaseHelper.getLookUpKey(cursor);
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getMatchedPersonasJids()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        return lookUpKey;
    }

    @Override
    public Set<String> getContactMethods() {
        // Returns every stored contact_method as a set, so duplicate rows collapse into one entry.
        // An empty table or a missing database gives an empty set.
        final SQLiteDatabase db = databaseLender.openDatabase();
        Set<String> contactMethods = new HashSet<String>();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getMatchedPersonasJids()", "whoa, SQLiteDatabase == null!");
            return contactMethods;
        }

        Cursor cursor = null;
        try {
            cursor = db.query(
                    "Contacts",
                    new String[]{"contact_method"},
                    null,
                    null,
                    null,
                    null,
                    null);

            if ((cursor != null) && !cursor.isAfterLast()) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        contactMethods.add(DatabaseHelper.getContactMethod(cursor));
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getMatchedPersonasJids()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        return contactMethods;
    }

    @Override
    public void saveDraftMessage(final Conversation conversation, final String message) {
        // Stores a draft for the conversation with a plain insert, so more than one draft row can
        // exist for the same conversation id. A null conversation is logged and nothing is
        // written.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveDraftMessage()", "whoa, SQLiteDatabase == null!");
            return;
        }

        if (conversation != null) {
            db.insert(
                    "Draft", null,
                    DatabaseHelper.getDraftContent(conversation.getId(), message)
            );
        } else {
            Logger.error(TAG + " -> saveDraftMessage()", "referenced conversation == null!");
        }
    }

    @Override
    public String getDraftMessage(final Conversation conversation) {
        // Returns the stored draft for the conversation and then deletes it, so a draft can be
        // read only once. A null conversation, a missing database or no stored draft all give "".
        if (conversation == null) {
            return "";
        }

        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getDraftMessage()", "whoa, SQLiteDatabase == null!");
            return "";
        }

        Cursor cursor = null;

        try {

            cursor = db.query(
                    "Draft",
                    new String[]{"draft_message_content"},
                    "draft_conversation_id = ?",
                    new String[]{conversation.getId()},
                    null,
                    null,
                    null);

            if ((cursor != null) && !cursor.isAfterLast()) {
                if (cursor.moveToFirst()) {
                    // Only the first draft row is read, but the delete below removes every draft
                    // row of the conversation, so earlier saved drafts are discarded with it.
                    final String draftMessage = DatabaseHelper.getDraftMessage(cursor);
                    db.delete("Draft",
                            "draft_conversation_id = ?",
                            new String[]{conversation.getId()});
                    GeneralUtil.closeClosable(cursor);
                    return draftMessage;
                }
            }
            else {
                GeneralUtil.closeClosable(cursor);
                return "";
            }

        } catch (Exception e) {
            GeneralUtil.closeClosable(cursor);
            // When reading or deleting fails, the whole draft table is reset through
            // DatabaseHelper before "" is returned.
            DatabaseHelper.resetDraftTable(db);
            Logger.error(TAG, e);
        }

        return "";
    }

    @Override
    public void saveFavoriteGif(final String gifContent) {
        // Adds a GIF to the favorites only when an identical content string is not already stored;
        // containsGif borrows its own database for that check.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveFavoriteGif()", "whoa, SQLiteDatabase == null!");
            return;
        }

        if (!containsGif(gifContent)) {
            db.insert(
                    "FavoriteGif", null,
                    DatabaseHelper.getFavoriteGifContent(gifContent)
            );
        }
    }

    @Override
    public List<TrendingGifsResponse.GifImage> getFavoriteGifs() {
        // Reads every favorite GIF row and parses each stored string as JSON into a
        // TrendingGifsResponse.GifImage with Gson. An empty table or a missing database gives an
        // empty list.
        final List<TrendingGifsResponse.GifImage> gifsList = new ArrayList<TrendingGifsResponse.GifImage>();
        final SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getFavoriteGifs()", "whoa, SQLiteDatabase == null!");
            return gifsList;
        }

        final Cursor cursor = db.query(
                "FavoriteGif",
                null,
                null,
                null,
                null,
                null,
                null);

        if ((cursor != null) && !cursor.isAfterLast()) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    final String favoriteGif = DatabaseHelper.getFavoriteGif(cursor);
                    // The stored value is the JSON text saved by saveFavoriteGif, so the
                    // comparison in containsGif and the parsing here both rely on that exact text.
                    gifsList.add(new Gson().fromJson(favoriteGif, TrendingGifsResponse.GifImage.class));
                    cursor.moveToNext();
                }
            }
            GeneralUtil.closeClosable(cursor);
        }
        else {
            GeneralUtil.closeClosable(cursor);
            return gifsList;
        }

        return gifsList;
    }

    @Override
    public boolean containsGif(final String gifContent) {
        // Tells whether a favorite_gif row holds exactly the given string; the match is on the
        // whole text, so two JSON strings with the same meaning but different formatting count as
        // different.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getFavoriteGifs()", "whoa, SQLiteDatabase == null!");
            return false;
        }

        final Cursor cursor = db.query(
                "FavoriteGif",
                null,
                "favorite_gif = ?",
                new String[]{gifContent},
                null,
                null,
                null,
                null);

        if ((cursor != null) && !cursor.isAfterLast()) {
            if (cursor.moveToFirst()) {
                GeneralUtil.closeClosable(cursor);
                return true;
            }
            GeneralUtil.closeClosable(cursor);
            return false;
        }
        else {
            GeneralUtil.closeClosable(cursor);
            return false;
        }

    }

    @Override
    public void removeFavoriteGif(final String gifContent) {
        // Deletes every favorite GIF row whose stored text equals the given string exactly.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getFavoriteGifs()", "whoa, SQLiteDatabase == null!");
            return;
        }

        db.delete("FavoriteGif",
                "favorite_gif = ?",
                new String[]{gifContent});
    }

    @Override
    public long getNewestMessageTimeStamp() {
        // Returns the timestamp of the newest message whose is_local column is 0, or 0 when there
        // is no database or no such message.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getMessages()", "whoa, SQLiteDatabase == null!");
            return 0;
        }

        Cursor cursor = null;

        try {

            // The full MESSAGE_FIELDS projection is fetched even though only the timestamp column
            // is read from the first row.
            cursor = db.query(
                    "Message",
                    DatabaseHelper.MESSAGE_FIELDS,
                    "is_local = ?",
                    new String[] {
                            Integer.toString(0),
                    },
                    null,
                    null,
                    "timestamp DESC",
                    null
            );

            if ((cursor != null) && !cursor.isAfterLast()) {
                if (cursor.moveToFirst()) {
                    // Returning from inside try still runs finally, which closes the cursor and
                    // the lender.
                    return cursor.getLong(cursor.getColumnIndex("timestamp"));
                }
            } else {
                GeneralUtil.closeClosable(cursor);
                return 0;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getMessages()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        return 0;
    }

    @Override
    public long getNewestCallLogTimeStamp() {
        // Returns the newest callTimeStamp from the call logs, or 0 when there is no database or
        // the table is empty.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getNewestCallLogTimeStamp()", "whoa, SQLiteDatabase == null!");
            return 0;
        }

        Cursor cursor = null;

        try {

            cursor = db.query(
                    "calllogs",
                    DatabaseHelper.CALL_LOG_FIELDS,
                    null,
                    null,
                    null,
                    null,
                    "callTimeStamp DESC",
                    null
            );

            if ((cursor != null) && !cursor.isAfterLast()) {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(cursor.getColumnIndex("callTimeStamp"));
                }
            } else {
                GeneralUtil.closeClosable(cursor);
                return 0;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getNewestCallLogTimeStamp()", e);
        } finally {
            databaseLender.closeDatabase();
            GeneralUtil.closeClosable(cursor);
        }

        return 0;
    }

    /**
     * Updating timestamp of a conversation to last activity time.
     *
     * @param conversation
     *          The {@link com.gartabex.data.Conversation} object that will have its timestamp updated (if it is currently stored in the local storage)
     * @return True if the conversation was stored (and updated) in the database and False if not
     */
    @Override
    public synchronized boolean updateConversationTimestamp(Conversation conversation) {
        // The update counts as success only when a Conversation row with this id existed; an
        // exception leaves updateResult at 0, so it also yields false.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveMessage()", "whoa, SQLiteDatabase == null!");
            return false;
        }

        int updateResult = 0;
        boolean isSuccess    = false;

        // DatabaseHelper.getTimestampUpdateContent decides which columns change; this method only
        // supplies the conversation id selection.
        final ContentValues values = DatabaseHelper.getTimestampUpdateContent(conversation);

        try {
            updateResult = db.update(
                    "Conversation",
                    values,
                    "conversation_id = ?",
                    new String[]{ String.valueOf(conversation.getId()) }
            );

        } catch (Exception e) {
            Logger.error(TAG + " -> saveMessage()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        isSuccess = (updateResult > 0) ? true : false;

        return isSuccess;
    }

    @Override
    public List<String> getMatchedPersonasJids(String lookUpKey) {
        // Lists every jid stored for one lookup key in Matched_Jids, in the order the cursor
        // returns them. No database, no match or an exception all give an empty or partially
        // filled list.
        List<String> matchedJids = new ArrayList<String>();

        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getMatchedPersonasJids()", "whoa, SQLiteDatabase == null!");
            return matchedJids;
        }

        try {
            Cursor cursor = db.query(
                    "Matched_Jids",
                    new String[] {"jid"},
                    "look_up_key = ?",
                    new String[]{ lookUpKey },
                    null,
                    null,
                    null);
            if ((cursor != null) && !cursor.isAfterLast()) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        matchedJids.add(cursor.getString(cursor.getColumnIndex("jid")));
                        cursor.moveToNext();
                    }
                }

                GeneralUtil.closeClosable(cursor);
                return matchedJids;

            } else {
                GeneralUtil.closeClosable(cursor);
                return matchedJids;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getMatchedPersonasJids()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return matchedJids;
    }

    @Override
    public HashMap<String, String> getAllMatchedPersonaJids() {
        // Builds a map from lookup key to jid over the whole Matched_Jids table.
        HashMap<String, String> matchedJids = new HashMap<String, String>();

        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getAllMatchedPersonasJids()", "whoa, SQLiteDatabase == null!");
            return matchedJids;
        }

        try {
            Cursor cursor = db.query(
                    "Matched_Jids",
                    new String[] {
                            "jid",
                            "look_up_key"
                    },
                    null,
                    null,
                    null,
                    null,
                    null);

            if ((cursor != null) && !cursor.isAfterLast()) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String matchedJid = cursor.getString(cursor.getColumnIndex("jid"));
                        String lookupKey = cursor.getString(cursor.getColumnIndex("look_up_key"));

                        // A lookup key can have several jid rows, but the map keeps one value per
                        // key, so the jid from the last row read wins. For example, rows (k, a)
                        // then (k, b) leave k mapped to b.
                        matchedJids.put(lookupKey, matchedJid);

                        cursor.moveToNext();
                    }
                }

                GeneralUtil.closeClosable(cursor);
                return matchedJids;

            } else {
                GeneralUtil.closeClosable(cursor);
                return matchedJids;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getMAllatchedPersonasJids()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return matchedJids;
    }

    @Override
    public boolean saveMatchedPersonaJid(String lookUpKey, String jid) {
        // Adds a lookup key and jid pair unless that exact pair is already stored. It returns
        // false when the pair exists, when there is no database or when an exception occurs, and
        // true after the insert was issued, without checking the row id that insert returned.
        boolean isSuccess = false;
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveMatchedPersonaJid()", "whoa, SQLiteDatabase == null!");
            return isSuccess;
        }

        try {
            final Cursor cursor = db.query(
                    "Matched_Jids",
                    new String[]{"jid"},
                    "look_up_key = ? AND jid = ?",
                    new String[] {lookUpKey, jid },
                    null,
                    null,
                    null
            );

            // A non-empty cursor means the pair is already present, so nothing is written and
            // false is returned.
            if ((cursor != null) && !cursor.isAfterLast()) {
                GeneralUtil.closeClosable(cursor); // MATCH ALREADY EXISTS, SO DO NOT ADD IT.
                return isSuccess;
            } else {
                GeneralUtil.closeClosable(cursor);
                final ContentValues values = new ContentValues();
                values.put("jid", jid);
                values.put("look_up_key", lookUpKey);
                db.insert("Matched_Jids", null, values);
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> saveMatchedPersonaJid()", e);
            return isSuccess;
        } finally {
            databaseLender.closeDatabase();
        }

        isSuccess = true;
        return isSuccess;
    }

    @Override
    public boolean removeMatchedPersonaJid(String lookUpKey, String jid) {
        // Deletes rows matching both the jid and the lookup key; true only when at least one row
        // was removed.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removeMatchedPersonaJid()", "whoa, SQLiteDatabase == null!");
            return false;
        }

        boolean isSuccess = false;
        int result = -1;

        try {
            result = db.delete(
                    "Matched_Jids",
                    "jid = ? AND look_up_key = ?", new String[] {jid, lookUpKey }
            );
            isSuccess = (result > 0) ? true : false;
        } catch (Exception e) {
            Logger.error(TAG + " -> removeMatchedPersonaJid()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return isSuccess;
    }

    /**
     * Remove a conversation and all its messages from local storage
     *
     * @param conversation The local conversation to delete
     * @return rCount, amount of rows deleted
     */
    @Override
    public int removeConversation(final Conversation conversation) {
        // Deletes the conversation row, and only if that removed at least one row does it delete
        // the conversation's messages and their index entries through removeMessages. A
        // conversation with no stored row therefore keeps any messages filed under its id. The
        // returned count covers conversation rows only, not messages.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removeConversation()", "whoa, SQLiteDatabase == null!");
            return 0;
        }

        int rCount = 0;

        try {
            rCount = db.delete(
                    "Conversation",
                    "conversation_id = ?",
                    new String[] { conversation.getId() }
            );

            if (rCount > 0) {
                removeMessages(conversation);
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> saveMessage()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return rCount;
    }

    @Override
    public int removeGroupConversationAvatar(Conversation conversation) {

        // Deletes the whole GroupConversation row for this conversation id, not just its avatar
        // column, and returns how many rows were removed.
        int rCount = 0;
        final SQLiteDatabase db = databaseLender.openDatabase();

        try {
            rCount = db.delete(
                    "GroupConversation",
                    "group_conversation_id = ?",
                    new String[] { conversation.getId() }
            );
        } catch (Exception e) {
            Logger.error(TAG + " -> removeGroupConversationAvatar()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return rCount;
    }

    /**
     * Remove all messages for the {@link com.gartabex.data.Conversation} object that is provided
     *
     * @param conversation conversation
     * @return rCount, amount of messages deleted.
     */
    private int removeMessages(Conversation conversation) {
        // Deletes every message of the conversation and returns the number removed. The message
        // ids are read first and removed from the search index one by one, because once the rows
        // are deleted the ids are no longer available to find their index entries.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removeMessages()", "whoa, SQLiteDatabase == null!");
            return 0;
        }
        int rCount = 0;
        try {

            final String[] selectionArgs = new String[] { conversation.getId() };
            // fetch all the messages that will be deleted and remove them from the search index
            Cursor cursor = db.query("Message", new String[] { "message_id" },
                    "conversation_id = ?", selectionArgs, null, null, null, null);
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    ConversationUtils.removeIndexedMessage(cursor.getString(cursor.getColumnIndex("message_id")));
                    cursor.moveToNext();
                }
            }
            GeneralUtil.closeClosable(cursor);

            // The same selection arguments are used for the read and the delete, so exactly the
            // messages that were unindexed are the ones deleted.
            rCount = db.delete(
                    "Message",
                    "conversation_id = ?",
                    selectionArgs
            );

        } catch (Exception e) {
            Logger.error(TAG + " -> saveMessage()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return rCount;
    }

    /**
     * @param callLog
     * @return rCount -- amount of call logs deleted.
     */
    @Override
    public int removeCallLog(CallLog callLog){
        // Deletes call log rows with this callid and returns how many were removed, 0 when there
        // is no database or an exception occurs.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if(db == null){
            databaseLender.closeDatabase();
            Logger.error(TAG+ " -> removeCallLog", "whoa, SQLiteDatabase == null!");
            return 0;
        }

        int rCount = 0;

        try{
            rCount = db.delete(
                    "calllogs",
                    "callid = ?",
                    new String[] { callLog.getCallId() });

        }catch (Exception e){
            Logger.error(TAG + " -> saveMessage()", e);
        }finally{
            databaseLender.closeDatabase();
        }

        return rCount;
    }

    @Override
    public void saveFavoriteContact(Favorite favorite) {

        // Inserts one favorites row built by DatabaseHelper.getFavoriteContent, with no check for
        // an existing identical favorite.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveFavoriteContact()", "whoa, SQLiteDatabase == null!");
            return;
        }

        db.insert("favorites",
                null, DatabaseHelper.getFavoriteContent(favorite)
        );
        databaseLender.closeDatabase();
    }

    @Override
    public List<Favorite> getFavorites() {
        // Reads all favorites through DatabaseHelper.getFavorite in cursor order; no database, an
        // empty table or an exception give an empty or partial list.
        List<Favorite> favorites = new ArrayList<Favorite>();
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getFavorites()", "whoa, SQLiteDatabase == null!");
            return favorites;
        }

        Cursor cursor = null;
        try {
            cursor = db.query(
                    "favorites",
                    DatabaseHelper.FAVORITES_FIELDS,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if ((cursor != null) && !cursor.isAfterLast()) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        favorites.add(DatabaseHelper.getFavorite(cursor));
                        cursor.moveToNext();
                    }
                }
                GeneralUtil.closeClosable(cursor);
                return favorites;
            } else {
                GeneralUtil.closeClosable(cursor);
                return favorites;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getFavorites()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        return favorites;
    }

    @Override
    public long getCountFavorites() {
        // Counts favorites with DatabaseUtils.queryNumEntries, which runs a COUNT over the table;
        // -1 signals that no database was available.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveEvent()", "whoa, SQLiteDatabase == null!");
            return -1;
        }
        return DatabaseUtils.queryNumEntries(db, "favorites");
    }

    /**
     * @param favorite
     * @return rCount -- amount of favorites deleted.
     */
    @Override
    public int removeFavoriteContact(Favorite favorite){
        // A favorite is deleted only when all four bound columns match the given favorite's
        // values; the method returns the number of rows removed.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if(db == null){
            databaseLender.closeDatabase();
            Logger.error(TAG+ " -> removeFavoriteContact()", "whoa, SQLiteDatabase == null!");
            return 0;
        }

        int rCount = 0;

        try{
            rCount = db.delete(
                    "favorites",
                    "look_up_key = ? AND " +
                            "address = ? AND " +
                            "owner = ? AND " +
                            "display_name = ?",
                    new String[] { favorite.getLookUpKey() ,
                            favorite.getContactAddress(),
                            favorite.getOwner(),
                            String.valueOf(favorite.getContactMethodType().ordinal())});
        }catch (Exception e){
            Logger.error(TAG + " -> removeFavoriteContact()", e);
        }finally{
            databaseLender.closeDatabase();
        }

        return rCount;
    }

    @Override
    public void saveEvent(String event) {
        // Inserts one analytics event row built from the given string; failures are logged and not
        // reported to the caller.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveEvent()", "whoa, SQLiteDatabase == null!");
            return;
        }

        try {
            db.insert("events", null, DatabaseHelper.getEventContent(event));
        } catch(IllegalStateException e) {
            Logger.error(TAG, e);
        } catch(Exception e) {
            Logger.error(TAG, e);
        } finally {
            // closeDatabase is called here only while the database is still open.
            if (db != null) {
                if (db.isOpen()) {
                    databaseLender.closeDatabase();
                }
            }
        }
    }

    @Override
    public long getCountEventsSaved() {
        // Returns the number of stored events, or -1 when no database is available or the count
        // throws.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveEvent()", "whoa, SQLiteDatabase == null!");
            return -1;
        }

        long count;
        try {
            count = DatabaseUtils.queryNumEntries(db, "events");
        } catch(Exception e) {
            Logger.error(TAG, e);
            count = -1;
        }

        return count;
    }

    @Override
    public List<AnalyticsEventDB> getEventsFromDatabase() {
        // Reads every stored event through DatabaseHelper.getEvent in cursor order; no database,
        // an empty table or an exception give an empty or partial list.
        final SQLiteDatabase db = databaseLender.openDatabase();
        final List<AnalyticsEventDB> eventsFromDatabase = new ArrayList<AnalyticsEventDB>();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getEventsFromDatabase()", "whoa, SQLiteDatabase == null!");
            return eventsFromDatabase;
        }

        Cursor cursor = null;

        try {
            cursor = db.query(
                    "events",
                    DatabaseHelper.EVENTS_FIELDS,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if ((cursor != null) && !cursor.isAfterLast()) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            eventsFromDatabase.add(DatabaseHelper.getEvent(cursor));
                            cursor.moveToNext();
                        }
                    }

                    GeneralUtil.closeClosable(cursor);
                    return eventsFromDatabase;

            } else {
                GeneralUtil.closeClosable(cursor);
                return eventsFromDatabase;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getEventsFromDatabase()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        return eventsFromDatabase;
    }

    @Override
    public boolean removeEvent(int eventId) {
        // Deletes the event with this id and reports true when at least one row was removed.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removeEvent()", "whoa, SQLiteDatabase == null!");
            return false;
        }

        int rCount = 0;

        try {
            rCount = db.delete(
                    "events",
                    "event_id = ?",
                    new String[] { String.valueOf(eventId) }
            );

            Logger.debug(TAG, "removeEvent() result " + rCount);

        } catch (Exception e) {
            Logger.error(TAG + " -> removeEvent()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return ((rCount == 0) ? false : true);
    }

    @Override
    public boolean removeEvents() {
        if(databaseLender != null) {
            final SQLiteDatabase db = databaseLender.openDatabase();
            if (db != null) {
                try {
                    db.delete(
                            "events",
                            null,
                            null
                    );

                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                return true;
            } else {
                Logger.debug(TAG, "removeEvents() -- SQLiteDatabase is null");
                databaseLender.closeDatabase();
            }
        } else {
            Logger.debug(TAG, "removeEvents() -- databaseLender is null");
        }
        return false;
    }


    @Override
    public boolean removeEvents(List<Integer> ids) {
        // Removes events one id at a time through removeEvent, which borrows its own database for
        // each call. The result reflects only the last id: for ids [1, 2] where 1 is removed and 2
        // does not exist it is false, and an empty list also gives false.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removeEvents()", "whoa, SQLiteDatabase == null!");
            return false;
        }

        boolean success = false;

        for(int eventId: ids) {
            success = removeEvent(eventId);
        }

        return success;
    }

    @Override
    public synchronized List<Persona> getPersonas(final ContactsService contactsService) {
        // Loads all personas through DatabaseHelper.getPersona. It returns an empty list when
        // there is no database and null when the Personas table has no rows.
        final List<Persona> localPersona = new ArrayList<Persona>();
        final SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getPersonas()", "whoa, SQLiteDatabase == null!");
            return localPersona;
        }

        Cursor cursor = null;

        try {

            cursor = db.query("Personas",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            if ((cursor != null) && !cursor.isAfterLast()) {

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        localPersona.add(DatabaseHelper.getPersona(cursor, contactsService));
                        cursor.moveToNext();
                    }
                }
            } else {
                return null;
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> getPersonas()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        return localPersona;
    }

    @Override
    public synchronized boolean savePersona(final String personaKey, final Persona persona) {
        // Upserts a persona keyed by the persona_id that DatabaseHelper.getPersonaContent placed
        // in the values; values without that id cause false without any write.
        final ContentValues values = DatabaseHelper.getPersonaContent(personaKey, persona);
        final SQLiteDatabase db = databaseLender.openDatabase();
        boolean success = false;

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> savePersona()", "whoa, SQLiteDatabase == null!");
            return false;
        }

        try {
            int result = 0;
            final String personaId = values.getAsString("persona_id");

            if (personaId != null) {

                result += db.update(
                        "Personas",
                        values,
                        "persona_id IS ?",
                        new String[]{personaId});

                // Insert runs only when the update changed no row, the same upsert used for
                // conversations and game sessions.
                if (result > 0 || db.insert("Personas", null, values) > -1) {
                    success = true;
                }

            } else {

                return false;
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> savePersona()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return success;
    }

    @Override
    public boolean removePersona(String personaJid) {
        // Deletes personas whose persona_jid equals the argument and returns true when at least
        // one row was removed.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removePersona()", "whoa, SQLiteDatabase == null!");
            return false;
        }

        int rCount = 0;

        try {
            rCount = db.delete(
                    "Personas",
                    "persona_jid = ?",
                    new String[]{ personaJid }
            );

        } catch (Exception e) {
            Logger.error(TAG + " -> saveMessage()", e);
        } finally {
            databaseLender.closeDatabase();
        }
        return (rCount > 0) ? true : false;
    }

    @Override
    public List<String> getFrequentContactedJids(ContactMethod objectContactMethod) {
        // Ranks one-to-one contacts by how many messages their conversations hold, skipping the
        // caller's own address, and returns at most ten jids. Counts recorded by
        // saveDeletedFrequentContact are subtracted first, so a contact hidden by the user only
        // comes back after enough new messages.
        final List<String> jids = new ArrayList<String>();
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getFrequentContactedJids()", "whoa, SQLiteDatabase == null!");
            return jids;
        }
        Cursor cursor = null;
        try {
            // The exclusion map is loaded before the main query; getDeletedFrequentContacts
            // borrows and returns its own database to the lender inside this method's borrow.
            final HashMap<String, Integer> deletedFrequentContacts = getDeletedFrequentContacts();
            // Messages are joined to their conversation and grouped by the conversation's
            // contact_methods JSON text, giving one row per participant set with its message
            // count, largest first.
            cursor = db.rawQuery(
                    "SELECT Conversation.contact_methods, count(*) FROM Message INNER JOIN Conversation ON Message.conversation_id = Conversation.conversation_id " +
                            "GROUP BY Conversation.contact_methods ORDER BY count(*) DESC ", null);
            if (cursor.moveToFirst()) {
                int index = 0;
                while (!cursor.isAfterLast()) {
                    final String json = cursor.getString(0);
                    int deletedContactCount = 0;
                    int messageCount = cursor.getInt(1);
                    if (!TextUtils.isEmpty(json)) {
                        Type type = new TypeToken<ArrayList<String>>(){}.getType();
                        final ArrayList<String> contactsJidsList = new Gson().fromJson(json, type);
                        // The participant list is parsed from JSON and the given address is
                        // removed, so a one-to-one conversation is left with just the other
                        // participant. Group conversations keep two or more entries and are
                        // skipped by the size check below.
                        contactsJidsList.remove(objectContactMethod.getAddress());
                        Logger.debug(TAG, "jids list size " + contactsJidsList.size());
                        if(contactsJidsList.size() == 1) {
                            if(deletedFrequentContacts.containsKey(contactsJidsList.get(0))) {
                                deletedContactCount = deletedFrequentContacts.get(contactsJidsList.get(0));
                                Logger.debug(TAG, "We have an already deleted contactMethod " + contactsJidsList.get(0) + " " + deletedContactCount);
                            }
                            // A contact is kept only when its messages exceed the stored exclusion
                            // count by more than one. For example, 5 messages with a stored count
                            // of 4 gives 1 and is skipped, while a stored count of 3 gives 2 and
                            // is kept.
                            if((messageCount - deletedContactCount) > 1){
                                Logger.debug(TAG, "values " + contactsJidsList.get(0) + " count " + cursor.getInt(1));
                                // index equals the number of jids added so far, so each insert
                                // appends and the descending order of the query is kept.
                                jids.add(index, contactsJidsList.get(0));
                                index++;
                            }
                        }
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> saveMessage()", e);
        } finally {
            databaseLender.closeDatabase();
            GeneralUtil.closeClosable(cursor);
        }
        Logger.debug(TAG, "");
        if (jids.size() > 0) {
            // subList returns a view of the first ten entries; for example, fourteen qualifying
            // contacts give the ten with the most messages.
            return (jids.size() > 10) ? jids.subList(0, 10) : jids;
        }
        return jids;
    }

    /**
     * Reads the DeleteFrequentContacts table into a map from stored contact method to stored
     * message count, both read through DatabaseHelper. An empty table or missing database gives an
     * empty map.
     */
    private HashMap<String, Integer> getDeletedFrequentContacts() {
        final HashMap<String, Integer> deletedContacts = new HashMap<String, Integer>();
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getDeletedFrequentContacts()", "whoa, SQLiteDatabase == null!");
            return deletedContacts;
        }

        Cursor cursor = null;

        try {
            cursor = db.query(
                    "DeleteFrequentContacts",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            if ((cursor != null) && !cursor.isAfterLast()) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        deletedContacts.put(DatabaseHelper.getDeletedContactMethod(cursor), DatabaseHelper.getDeletedCount(cursor));
                        cursor.moveToNext();
                    }
                }

            } else {
                return deletedContacts;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getDeletedFrequentContacts()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        Logger.debug(TAG, "getDeletedFrequentContacts " + deletedContacts);
        return deletedContacts;
    }

    /**
     * Hides a contact from the frequent list by storing its current message count, updating an
     * existing row matched on address or inserting a new one. For example, storing 7 means
     * getFrequentContactedJids skips the contact at 8 messages (difference 1) and shows it again
     * at 9 (difference 2).
     */
    @Override
    public boolean saveDeletedFrequentContact(ContactMethod objectContactMethod) {
        boolean isSuccess = false;
        // The count is taken before this method borrows its database, because getMessageCount
        // borrows and returns one on its own.
        int messageCount = getMessageCount(objectContactMethod);
        final ContentValues values = DatabaseHelper.getDeletedContactMethodContent(JidUtil.getJid(objectContactMethod), messageCount);

        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveDeletedFrequentContact()", "whoa, SQLiteDatabase == null!");
            return isSuccess;
        }

        try {
            int result = 0;
            result = db.update(
                   "DeleteFrequentContacts",
                   values,
                   "address IS ?",
                   new String[]{String.valueOf(objectContactMethod.getAddress())});

            if (result > 0) {
                Logger.debug(TAG, "saveDeletedFrequentContact DB update success ");
                return true;
            }
            if (db.insert("DeleteFrequentContacts", null, values) > -1) {
                Logger.debug(TAG, "saveDeletedFrequentContact DB insert success ");
                return true;
            }
            return false;

        } catch(Exception e){
            Logger.error(TAG + " -> saveDeletedFrequentContact()", e);
        } finally{
            databaseLender.closeDatabase();
        }
        return isSuccess;
    }

    @Override
    public boolean removeMostContactedContactMethodFromDeleted(ContactMethod objectContactMethod) {
        // Deletes the exclusion row for this contact method so the contact can appear in the
        // frequent list again.
        boolean isSuccess = false;
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removeMostContactedContactMethodFromDeleted()", "whoa, SQLiteDatabase == null!");
            return isSuccess;
         }
        try{
            long count = db.delete(
                    "DeleteFrequentContacts",
                    "address = ?",
                    new String[]{ JidUtil.getJid(objectContactMethod) });

            Logger.debug(TAG, "");
            // delete returns a row count of zero or more, so success is true whenever the delete
            // ran without throwing, including when no row matched.
            if(count > -1){
                isSuccess = true;
            }
         }catch(Exception e){
            Logger.error(TAG + " -> removeMostContactedContactMethodFromDeleted()", e);
         }finally{
             databaseLender.closeDatabase();
         }

         return isSuccess;
    }

    /**
     * Returns the message count of the first group, in descending count order, whose participant
     * list contains the contact's jid, using the same grouped query as getFrequentContactedJids. A
     * contact with no messages, or no database, gives 0.
     */
    private int getMessageCount(ContactMethod objectContactMethod) {
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getMessageCount()", "whoa, SQLiteDatabase == null!");
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT Conversation.contact_methods, count(*) FROM Message INNER JOIN Conversation ON Message.conversation_id = Conversation.conversation_id " +
                            "GROUP BY Conversation.contact_methods ORDER BY count(*) DESC ", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    final String json = cursor.getString(0);
                    Integer messageCount = cursor.getInt(1);
                    if (!TextUtils.isEmpty(json)) {
                        Type type = new TypeToken<ArrayList<String>>() {
                        }.getType();
                        final ArrayList<String> contactsJidsList = new Gson().fromJson(json, type);
                        // contains checks the whole participant list, so a group conversation
                        // including the jid can also match if its count ranks higher than the
                        // one-to-one conversation.
                        if (contactsJidsList.contains(JidUtil.getJid(objectContactMethod))) {
                            return messageCount;
                        }
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> saveMessage()", e);
        } finally {
            databaseLender.closeDatabase();
            GeneralUtil.closeClosable(cursor);
        }
        return 0;
    }

    @Override
    public synchronized boolean saveGameSession(final GameSession gameSession) {
        // Upserts a game session keyed by sessionId: update first, insert only when no row
        // matched, success when either changed the table.
        final ContentValues values = DatabaseHelper.getGameSessionContent(gameSession);
        final SQLiteDatabase db = databaseLender.openDatabase();
        boolean success = false;

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveGameSession()", "whoa, SQLiteDatabase == null!");
            return false;
        }

        try {
            int result = 0;

            result += db.update(
                    "GameSession",
                    values,
                    "sessionId IS ?",
                    new String[] {String.valueOf(gameSession.getSessionId())}
            );

            if (result > 0 || db.insert("GameSession", null, values) > -1) {
                success = true;
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> saveGameSession()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return success;
    }

    @Override
    public synchronized Map<String, GameSession> getAllGameSession() {
        // Loads every game session into a map keyed by session id; rows sharing an id leave only
        // the last one read. An empty table or missing database gives an empty map.
        final Map<String, GameSession> gameSessionMap = new HashMap<String, GameSession>();
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getAllGameSession()", "whoa, SQLiteDatabase == null!");
            return gameSessionMap;
        }

        Cursor cursor = null;

        try {

            cursor = db.query(
                    "GameSession",
                    DatabaseHelper.GAME_SESSION_FIELDS,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if ((cursor != null) && !cursor.isAfterLast() ) {
                String logText = "getAllGameSession size " + cursor.getCount();
                Logger.debug(TAG, logText);
                if(cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        final GameSession gameSessionFromCursor = DatabaseHelper.getGameSession(cursor);
                        gameSessionMap.put(gameSessionFromCursor.getSessionId(), gameSessionFromCursor);
                        cursor.moveToNext();
                    }
                }
            } else {
                return gameSessionMap;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getAllGameSession()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        return gameSessionMap;
    }

    @Override
    public String findGameMessageBySessionId(final String sessionId) {
        // Finds the newest message whose content_url contains the session id as a substring and
        // returns its message_id, or null when nothing matches or no database is available.
        final SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> findGameMessageBySessionId()", "whoa, SQLiteDatabase == null!");
            return null;
        }

        Cursor cursor = null;
        String messageId = null;

        try {

            // The pattern wraps the id in % wildcards; any % or _ characters inside the session id
            // also act as LIKE wildcards rather than literal characters.
            cursor = db.query(
                    "Message",
                    DatabaseHelper.MESSAGE_FIELDS,
                    "content_url LIKE ?",
                    new String[] {"%" + sessionId + "%" },
                    null,
                    null,
                    "timestamp DESC",
                    "1");
            if((cursor != null) && !cursor.isAfterLast()){
                Logger.debug(TAG, "findGameMessageBySessionId size " + cursor.getCount());
                if(cursor.moveToFirst()){
                    messageId = cursor.getString(cursor.getColumnIndex("message_id"));
                }
            } else {
                return null;
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> findGameMessageBySessionId()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        return messageId;
    }

    @Override
    public List<Message> getUnreadNpConvoMessages(final Conversation conversation, final User user,
                                                      final ContactsService contactsService) {
        // Collects messages of one conversation whose content type is the NPCONVO ordinal and
        // whose message_status is 4, skipping rows DatabaseHelper maps to null. Rows come in the
        // database's own order because no sort is given.
        final List<Message> localMessages = new ArrayList<Message>();
        final SQLiteDatabase db = databaseLender.openDatabase();

        if(db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getUnreadNpConvoMessages()", "whoa, SQLiteDatabase == null!");
            return localMessages;
        }

        Cursor cursor = null;

        try {
            cursor = db.query(
                    "Message",
                    DatabaseHelper.MESSAGE_FIELDS,
                    "content_type = ? AND conversation_id = ? AND message_status = ?",
                    new String[] { String.valueOf(DatabaseHelper.ContentType.NPCONVO.ordinal()),
                                   conversation.getId() ,
                                   String.valueOf(4) },
                    null,
                    null,
                    null);

            if(cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    final Message message = DatabaseHelper.getMessage(cursor, user, contactsService);
                    if(message != null) {
                        localMessages.add(message);
                    }
                    cursor.moveToNext();
                }
            }

        } catch(Exception e) {
            Logger.error(TAG + " -> getUnreadNpConvoMessages()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        return localMessages;
    }

    @Override
    public boolean isNpConversation(final String conversationId) {
        // Reports whether the conversation holds at least one message with the NPCONVO content
        // type; the limit of one row keeps the check to a single match.
        final SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getMessages()", "whoa, SQLiteDatabase == null!");
            return false;
        }

        Cursor cursor = null;

        try {

            cursor = db.query(
                    "Message",
                    DatabaseHelper.MESSAGE_FIELDS,
                    "conversation_id = ? AND content_type = ? ",
                    new String[] {conversationId,
                            String.valueOf(DatabaseHelper.ContentType.NPCONVO.ordinal())},
                    null,
                    null,
                    null,
                    " 1"
            );

            if (cursor != null) {
                if(cursor.getCount() != 0) {
                    return true;
                }
            } else {
                return false;
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> getMessages()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        return false;
    }

    @Override
    public boolean isGroupConversationPresent() {
        // Reports whether any Conversation row has a type column equal to 2, reading at most one
        // row.
        final SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> isGroupConversationPresent()", "whoa, SQLiteDatabase == null!");
            return false;
        }

        Cursor cursor = null;

        try {

            cursor = db.query(
                    "Conversation",
                    DatabaseHelper.CONVERSATION_FIELDS,
                    "type = ? ",
                    new String[] {String.valueOf(2)},
                    null,
                    null,
                    null,
                    " 1"
            );
            if (cursor != null) {
                if(cursor.getCount() != 0) {
                    return true;
                }
            } else {
                return false;
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> getMessages()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        return false;
    }

    @Override
    public int userSentMessageCount(ContactMethod contactMethodCurrentUser, int messageType) {
        // Counts messages with the given author address and message type whose content type is not
        // the NPCONVO ordinal. IS NOT also lets rows with a NULL content type through. Because an
        // empty cursor reports isAfterLast, zero matches return -1 rather than 0, the same value
        // used for a missing database or an exception.
        final SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> hasUserSentMessage()", "whoa, SQLiteDatabase == null!");
            return -1;
        }

        Cursor cursor = null;

        try {

            cursor = db.query(
                    "Message",
                    DatabaseHelper.MESSAGE_FIELDS,
                    "author_jid IS ? AND message_type = ? AND content_type IS NOT ?",
                    new String[] {contactMethodCurrentUser.getAddress() ,
                            String.valueOf(messageType),
                                String.valueOf(DatabaseHelper.ContentType.NPCONVO.ordinal())},
                    null,
                    null,
                    null,
                    null
            );
            if ((cursor != null) && !cursor.isAfterLast()) {
                Logger.debug(TAG, "hasUserSentMessage() size " + cursor.getCount());
                return cursor.getCount();
            } else {
                return -1;
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> hasUserSentMessage()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        return -1;
    }

    @Override
    public void clearMessages() {
        // Resets the conversation and message tables through DatabaseHelper, leaving every other
        // table untouched.
        final SQLiteDatabase db = databaseLender.openDatabase();
        DatabaseHelper.resetConversationsTable(db);
        DatabaseHelper.resetMessageTable(db);
        databaseLender.closeDatabase();
    }

    @Override
    public void clearCallLogs() {
        // Resets only the call log table through DatabaseHelper.
        final SQLiteDatabase db = databaseLender.openDatabase();
        DatabaseHelper.resetCallLogTable(db);
        databaseLender.closeDatabase();
    }

    @Override
    public void destroy() {
        // Resets the conversation, group conversation, message, contact, analytics, call log,
        // frequent-contact exclusion and game session tables. Personas, drafts, favorite GIFs,
        // favorites and matched jids are not reset by this method.
        final SQLiteDatabase db = databaseLender.openDatabase();
        DatabaseHelper.resetConversationsTable(db);
        DatabaseHelper.resetGroupConversationTable(db);
        DatabaseHelper.resetMessageTable(db);
        DatabaseHelper.resetContactTable(db);
        DatabaseHelper.resetAnalyticsTable(db);
        DatabaseHelper.resetCallLogTable(db);
        DatabaseHelper.resetDeletedFrequentContacts(db);
        DatabaseHelper.resetGameSessionTable(db);
        databaseLender.closeDatabase();
    }

}
