/*
 * Defines the schema of the app's local SQLite database and converts domain objects to and from
 * its rows. onCreate builds thirteen tables from the CREATE_TABLE_* strings, and each table has a
 * static create method and a reset method that drops and rebuilds it. Each table has a *_FIELDS
 * projection, a reader that turns the current Cursor row into an object, and a writer that fills
 * ContentValues or binds an SQLiteStatement. The readers look columns up by name, so a cursor must
 * contain every column its reader asks for. Messages, call logs and conversations pack extra data
 * into JSON text columns; a stored content-type ordinal or an empty voicemail column decides how a
 * row is decoded. Enum ordinals and names are persisted, so reordering or renaming those enums
 * changes how existing rows read back.
 */
package com.gartabex.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.util.ConversationUtils;
import com.gartabex.contacts.ContactsService;
import com.gartabex.data.AnalyticsEventDB;
import com.gartabex.data.CallLog;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Favorite;
import com.gartabex.data.GameMessage;
import com.gartabex.data.GameSession;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.VoiceMailCallLog;
import com.gartabex.data.impl.AnalyticsEventDBImpl;
import com.gartabex.data.impl.CallLogImpl;
import com.gartabex.data.impl.ConversationImpl;
import com.gartabex.data.impl.FavoriteImpl;
import com.gartabex.data.impl.GameMessageImpl;
import com.gartabex.data.impl.MessageContentImpl;
import com.gartabex.data.impl.MessageImpl;
import com.gartabex.data.impl.MultiMediaMessageImpl;
import com.gartabex.data.impl.NpConvoMessageImpl;
import com.gartabex.data.impl.PersonaImpl;
import com.gartabex.data.impl.VoiceMailCallLogImpl;
import com.gartabex.messaging.GameService;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper calls onCreate when the database file is first created and onUpgrade when the
 * stored version is below DATABASE_VERSION; every mapping method below is static and works without
 * an instance.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = DatabaseHelper.class.getName();

	/**
	 * Fetched once from the application object in the constructor; the static mapping methods
	 * cannot reach it because they have no instance.
	 */
	private final GartaBexAPI gartaBexAPI;

	private static final String DATABASE_NAME = "gartabex";
	/**
	 * SQLiteOpenHelper stores this number in the file, and a file with a lower stored number
	 * triggers onUpgrade, which here only logs, so raising it alters no table.
	 */
	private static final int DATABASE_VERSION = 22;

	/**
	 * The content_type column stores these ordinals, e.g. NPCONVO is written as 4, so inserting or
	 * reordering constants changes how saved messages are decoded in getMessage.
	 */
	protected enum ContentType {
		TEXT, MULTIMEDIA, GAME, ContentType, NPCONVO
	}

	// Tables
	public static final String TABLE_NAME_MESSAGE = "Message";
	/**
	 * Several column constants below share string values across tables, such as _id, address, jid
	 * and conversationId; each belongs to its own table, so the names do not clash.
	 */
	public static final String TABLE_NAME_CONVERSATION = "Conversation";
	public static final String TABLE_NAME_GROUP_CONVERSATION = "GroupConversation";
	public static final String TABLE_NAME_MATCHES = "Matched_Jids";
	public static final String TABLE_NAME_FAVORITES = "favorites";
	public static final String TABLE_NAME_EVENTS = "events";
	public static final String TABLE_NAME_PERSONAS = "Personas";
	public static final String TABLE_NAME_CALL_LOGS = "calllogs";
	public static final String TABLE_NAME_CONTACTS = "Contacts";
	public static final String TABLE_NAME_DRAFT = "Draft";
	public static final String TABLE_NAME_FAVORITE_GIF = "FavoriteGif";
	public static final String TABLE_NAME_DELETED_CONTACT_METHODS = "DeleteFrequentContacts";
	public static final String TABLE_NAME_GAME_SESSION = "GameSession";

	// Columns
	public static final String COLUMN_CONVERSATION_INDEX = "_id";
	public static final String COLUMN_CONVERSATION_OWNER_JID = "owner_jid";
	public static final String COLUMN_CONVERSATION_ID = "conversation_id";
	public static final String COLUMN_CONVERSATION_REMOTE_ID = "conversation_remote_id";
	public static final String COLUMN_CONVERSATION_TOPIC = "conversation_topic";
	public static final String COLUMN_CONVERSATION_CONTACT_METHODS = "contact_methods";
	public static final String COLUMN_CONVERSATION_TYPE = "type";
	public static final String COLUMN_CONVERSATION_LAST_ACTIVITY_TIMESTAMP = "last_activity_timestamp";
	public static final String COLUMN_CONVERSATION_NR_OF_UNREAD_MESSAGES = "nr_of_unread_messages";

	public static final String COLUMN_GROUP_CONVERSATION_INDEX = "_id";
	public static final String COLUMN_GROUP_CONVERSATION_REMOTE_ID = "group_conversation_remote_id";
	public static final String COLUMN_GROUP_CONVERSATION_ID = "group_conversation_id";
	public static final String COLUMN_GROUP_CONVERSATION_AVATAR_URL = "group_conversation_avatar_url";

	public static final String COLUMN_MESSAGE_ID = "message_id";
	public static final String COLUMN_MESSAGE_CONTENT_URL = "content_url";
	public static final String COLUMN_MESSAGE_CONTENT_TYPE = "content_type";
	public static final String COLUMN_MESSAGE_TIMESTAMP = "timestamp";
	public static final String COLUMN_MESSAGE_CONVERSATION_ID = "conversation_id";
	public static final String COLUMN_MESSAGE_STATUS = "message_status";
	public static final String COLUMN_MESSAGE_AUTHOR_JID = "author_jid";
	public static final String COLUMN_MESSAGE_CONTENT_TEXT = "content_text";
	public static final String COLUMN_MESSAGE_IS_LOCAL = "is_local";
	/**
	 * Holds the sum of the getJidType codes of the recipient JID and the author JID, computed in
	 * getMessageContent and bindInsertStatement.
	 */
	public static final String COLUMN_MESSAGE_MESSAGE_TYPE = "message_type";
	public static final String COLUMN_MESSAGE_RECIPIENT_JID = "recipient_jid";

	public static final String COLUMN_MATCHES_JID = "jid";
	public static final String COLUMN_MATCHES_LOOK_UP_KEY = "look_up_key";

	public static final String COLUMN_FAVORITE_LOOK_UP_KEY = "look_up_key";
	public static final String COLUMN_FAVORITE_ADDRESS = "address";
	public static final String COLUMN_FAVOURITE_OWNER = "owner";
	/**
	 * This display_name column holds the ordinal of the favorite's ContactMethodType as an
	 * INTEGER, written by getFavoriteContent and read by getFavorite.
	 */
	public static final String COLUMN_FAVORITE_ADDRESS_TYPE = "display_name";

	public static final String COLUMN_EVENT_ID = "event_id";
	/**
	 * The events table stores each event as one text value under this name, next to an
	 * autoincrement event_id that getEvent reads back.
	 */
	public static final String COLUMN_EVENT_STRINGIFY = "address";

	public static final String COLUMN_CALL_ID = "callid";
	public static final String COLUMN_CALL_TYPE = "callType";
	public static final String COLUMN_CALL_IS_READ = "callIsRead";
	public static final String COLUMN_CALL_CONVERSATION_ID = "conversationId";
	public static final String COLUMN_CALL_COST = "callCost";
	/**
	 * Empty for plain calls; a non-empty value is the JSON array built by getVoicemailSerialize
	 * and makes getCallLog build a VoiceMailCallLogImpl.
	 */
	public static final String COLUMN_CALL_VOICEMAIL_CONTENT = "voicemail_content";
	public static final String COLUMN_CALL_DURATION = "callDuration";
	public static final String COLUMN_CALL_TIMESTAMP = "callTimeStamp";
	public static final String COLUMN_CALL_OTHER_PARTY_ADDRESS = "otherPartyAddress";

	public static final String COLUMN_PERSONA_INDEX = "_id";
	public static final String COLUMN_PERSONA_JID = "persona_jid";
	public static final String COLUMN_PERSONA_ID = "persona_id";
	public static final String COLUMN_PERSONA_FIRST_NAME = "persona_first_name";
	public static final String COLUMN_PERSONA_LAST_NAME = "persona_last_name";
	public static final String COLUMN_PERSONA_DISPLAY_NAME = "persona_display_name";
	public static final String COLUMN_PERSONA_AVATAR_URL = "persona_avatar_url";
	public static final String COLUMN_PERSONA_SEX = "persona_sex";
	public static final String COLUMN_PERSONA_LAST_SEEN = "persona_last_seen";
	public static final String COLUMN_PERSONA_SELF_URL = "persona_self_url";
	public static final String COLUMN_PERSONA_USERNAME = "persona_username";

	public static final String COLUMN_CONTACT_METHOD = "contact_method";
	public static final String COLUMN_CONTACT_LOOKUPKEY = "contact_lookupkey";

	public static final String COLUMN_DRAFT_CONVERSATION_ID = "draft_conversation_id";
	public static final String COLUMN_DRAFT_MESSAGE_CONTENT = "draft_message_content";

	/**
	 * Single column of the FavoriteGif table, one string per row.
	 */
	public static final String COLUMN_FAVORITE_GIFT = "favorite_gif";

	public static final String COLUMN_CONTACT_METHOD_ADDRESS = "address";
	public static final String COLUMN_CONTACT_COUNT = "count";

	public static final String COLUMN_GAME_SESSION_ID = "sessionId";
	public static final String COLUMN_GAME_USER_ID = "userId";
	public static final String COLUMN_GAME_CONVERSATION_ID = "conversationId";
	public static final String COLUMN_GAME_JID = "jid";
	public static final String COLUMN_GAME_GAME_ID = "gameId";
	public static final String COLUMN_GAME_GAME_STATE = "gameState";
	public static final String COLUMN_GAME_UPDATED_TIMESTAMP = "updated";

	/**
	 * Column order here matches CONVERSATION_FIELDS and getConversationContent; the _id key is
	 * left for SQLite to assign.
	 */
	public static final String CREATE_TABLE_CONVERSATION = "CREATE TABLE " + TABLE_NAME_CONVERSATION + "("
			+ COLUMN_CONVERSATION_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + COLUMN_CONVERSATION_OWNER_JID
			+ " TEXT," + COLUMN_CONVERSATION_ID + " TEXT," + COLUMN_CONVERSATION_REMOTE_ID + " TEXT,"
			+ COLUMN_CONVERSATION_TOPIC + " TEXT," + COLUMN_CONVERSATION_CONTACT_METHODS + " TEXT,"
			+ COLUMN_CONVERSATION_TYPE + " INTEGER," + COLUMN_CONVERSATION_LAST_ACTIVITY_TIMESTAMP + " TEXT,"
			+ COLUMN_CONVERSATION_NR_OF_UNREAD_MESSAGES + " INTEGER" + ")";

	public static final String CREATE_TABLE_GROUP_CONVERSATION = "CREATE TABLE " + TABLE_NAME_GROUP_CONVERSATION + "("
			+ COLUMN_GROUP_CONVERSATION_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ COLUMN_GROUP_CONVERSATION_REMOTE_ID + " TEXT," + COLUMN_GROUP_CONVERSATION_ID + " TEXT,"
			+ COLUMN_GROUP_CONVERSATION_AVATAR_URL + " TEXT" + ")";

	/**
	 * The table has no primary key; the unique index added in createMessageTable keeps message_id
	 * distinct. The column order matches MESSAGE_FIELDS and the bind positions 1 to 11 in
	 * bindInsertStatement.
	 */
	public static final String CREATE_TABLE_MESSAGE = "CREATE TABLE " + TABLE_NAME_MESSAGE + "(" + COLUMN_MESSAGE_ID
			+ " TEXT," + COLUMN_MESSAGE_CONVERSATION_ID + " TEXT," + COLUMN_MESSAGE_AUTHOR_JID + " TEXT,"
			+ COLUMN_MESSAGE_TIMESTAMP + " INTEGER," + COLUMN_MESSAGE_CONTENT_TEXT + " TEXT,"
			+ COLUMN_MESSAGE_CONTENT_URL + " TEXT," + COLUMN_MESSAGE_CONTENT_TYPE + " INTEGER,"
			+ COLUMN_MESSAGE_STATUS + " INTEGER," + COLUMN_MESSAGE_IS_LOCAL + " INTEGER, "
			+ COLUMN_MESSAGE_RECIPIENT_JID + " TEXT, " + COLUMN_MESSAGE_MESSAGE_TYPE + " INT )";

	public static final String CREATE_TABLE_MATCHS = "CREATE TABLE " + TABLE_NAME_MATCHES + "("
			+ COLUMN_MATCHES_LOOK_UP_KEY + " TEXT," + COLUMN_MATCHES_JID + " TEXT)";

	public static final String CREATE_TABLE_FAVORITES = "CREATE TABLE " + TABLE_NAME_FAVORITES + "("
			+ COLUMN_FAVORITE_LOOK_UP_KEY + " TEXT," + COLUMN_FAVORITE_ADDRESS + " TEXT,"
			+ COLUMN_FAVOURITE_OWNER + " TEXT," + COLUMN_FAVORITE_ADDRESS_TYPE + " INTEGER )";

	/**
	 * event_id is autoincrement, so getEventContent only supplies the text column.
	 */
	public static final String CREATE_TABLE_EVENT = "CREATE TABLE " + TABLE_NAME_EVENTS + "(" + COLUMN_EVENT_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + COLUMN_EVENT_STRINGIFY + " TEXT)";

	/**
	 * The call type is stored as the enum's name text rather than an ordinal, so renaming a
	 * CallType constant makes valueOf in getCallLog throw for old rows.
	 */
	public static final String CREATE_TABLE_CALL_LOG = "CREATE TABLE " + TABLE_NAME_CALL_LOGS + "(" + COLUMN_CALL_ID
			+ " TEXT, " + COLUMN_CALL_TYPE + " TEXT, " + COLUMN_CALL_IS_READ + " INTEGER, "
			+ COLUMN_CALL_CONVERSATION_ID + " TEXT, " + COLUMN_CALL_VOICEMAIL_CONTENT + " TEXT, " + COLUMN_CALL_COST
			+ " INTEGER, " + COLUMN_CALL_DURATION + " INTEGER, " + COLUMN_CALL_TIMESTAMP + " INTEGER, "
			+ COLUMN_CALL_OTHER_PARTY_ADDRESS + " TEXT" + ")";

	/**
	 * Persona rows carry an autoincrement _id; getPersonaContent supplies the other ten columns,
	 * matching PERSONA_FIELDS.
	 */
	public static final String CREATE_TABLE_PERSONAS = "CREATE TABLE " + TABLE_NAME_PERSONAS + "("
			+ COLUMN_PERSONA_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ COLUMN_PERSONA_JID + " TEXT," + COLUMN_PERSONA_ID + " TEXT," + COLUMN_PERSONA_FIRST_NAME + " TEXT,"
			+ COLUMN_PERSONA_LAST_NAME + " TEXT," + COLUMN_PERSONA_DISPLAY_NAME + " TEXT,"
			+ COLUMN_PERSONA_AVATAR_URL + " TEXT," + COLUMN_PERSONA_SEX + " TEXT," + COLUMN_PERSONA_LAST_SEEN
			+ " TEXT," + COLUMN_PERSONA_SELF_URL + " TEXT," + COLUMN_PERSONA_USERNAME + " TEXT" + ")";

	/**
	 * Pairs a contact method string with a look-up key; there is no key or index, so the same pair
	 * can be stored more than once.
	 */
	public static final String CREATE_TABLE_CONTACTS = "CREATE TABLE " + TABLE_NAME_CONTACTS + "("
			+ COLUMN_CONTACT_METHOD + " TEXT," + COLUMN_CONTACT_LOOKUPKEY + " TEXT" + ")";

	/**
	 * The table has no unique constraint on the conversation id, so one conversation can have
	 * several draft rows unless callers prevent it.
	 */
	public static final String CREATE_TABLE_DRAFT = "CREATE TABLE " + TABLE_NAME_DRAFT + "("
			+ COLUMN_DRAFT_CONVERSATION_ID + " TEXT," + COLUMN_DRAFT_MESSAGE_CONTENT + " TEXT" + ")";

	public static final String CREATE_TABLE_FAVORITE_GIF = "CREATE TABLE " + TABLE_NAME_FAVORITE_GIF + "("
			+ COLUMN_FAVORITE_GIFT + " TEXT" + ")";

	/**
	 * An address with an integer count; getDeletedContactMethodContent writes both, and each
	 * reader fetches one of them.
	 */
	public static final String CREATE_TABLE_DELETED_CONTACTS = "CREATE TABLE " + TABLE_NAME_DELETED_CONTACT_METHODS
			+ "(" + COLUMN_CONTACT_METHOD_ADDRESS + " TEXT, " + COLUMN_CONTACT_COUNT + " INTEGER " + ")";

	/**
	 * Game and state are stored as their toString text and parsed back with fromString in
	 * getGameSession; updated holds a long timestamp.
	 */
	public static final String CREATE_TABLE_GAME_SESSION = "CREATE TABLE " + TABLE_NAME_GAME_SESSION + "("
			+ COLUMN_GAME_SESSION_ID + " TEXT, " + COLUMN_GAME_USER_ID + " TEXT, " + COLUMN_GAME_CONVERSATION_ID
			+ " TEXT, " + COLUMN_GAME_JID + " TEXT, " + COLUMN_GAME_GAME_ID + " TEXT, " + COLUMN_GAME_GAME_STATE
			+ " TEXT, " + COLUMN_GAME_UPDATED_TIMESTAMP + " INTEGER" + ")";

	/**
	 * Converts a conversation's contact methods to a JSON array of JID strings and back. For two
	 * methods the column holds something like ["jidA","jidB"]. Only the JIDs are kept, so
	 * getConversation resolves each one again through ContactsService.
	 */
	private static class ContactMethodSerializer {

		/**
		 * One shared Gson instance serves both directions; Gson instances can be used from several
		 * threads.
		 */
		private static final Gson gson = new Gson();

		private ContactMethodSerializer() {
		}

		/**
		 * Each ContactMethod is reduced to its JID by JidUtil.getJid; an empty list serializes to
		 * [].
		 */
		private static String serialize(List<ContactMethod> contactMethods) {
			List<String> jids = new ArrayList<String>();

			for (ContactMethod contactMethod : contactMethods) {
				jids.add(JidUtil.getJid(contactMethod));
			}

			return gson.toJson(jids);
		}

		private static List<String> deserialize(String data) {
			// The anonymous TypeToken subclass keeps the generic ArrayList<String> type, which a
			// plain class literal would lose to erasure.
			Type collectionType = new TypeToken<ArrayList<String>>() {
			}.getType();

			// A null input string yields null rather than an empty list.
			return gson.fromJson(data, collectionType);
		}

	}

	/**
	 * Passes null as the CursorFactory, so SQLite's default cursor type is used.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// The application context must be a GartaBexApplication, or this cast throws
		// ClassCastException.
		this.gartaBexAPI = ((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI();
	}

	/**
	 * Runs only when the database file is first created. Each helper issues CREATE TABLE without
	 * IF NOT EXISTS, so running one against an existing table throws SQLException.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		createConversationTable(database);
		createGroupConversationTable(database);
		createMessageTable(database);
		createMatchesTable(database);
		createFavoriteTable(database);
		createAnalyticsTable(database);
		createCallLogTable(database);
		createPersonasTable(database);
		createContactsTable(database);
		createDraftTable(database);
		createFavoriteGifTable(database);
		createDeletedFrequentContacts(database);
		createGameSessionTable(database);

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Logger.debug(TAG, "Database onUpgrade oldVersion: " + oldVersion + ", newVersion: " + newVersion);
	}

	static void createConversationTable(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_CONVERSATION);
	}


	/**
	 * Dropping the table loses every row. Any exception, including one thrown while recreating, is
	 * only logged, which can leave the table absent afterwards; the other reset methods follow the
	 * same pattern.
	 */
	static void resetConversationsTable(SQLiteDatabase database) {
		try {
			database.execSQL("drop table if exists " + TABLE_NAME_CONVERSATION);
			createConversationTable(database);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
	}

	static void createGroupConversationTable(SQLiteDatabase database) {
		Logger.debug(TAG, "createGroupConversationTable");
		database.execSQL(CREATE_TABLE_GROUP_CONVERSATION);
	}

	static void resetGroupConversationTable(SQLiteDatabase database) {
		try {
			database.execSQL("drop table if exists " + TABLE_NAME_GROUP_CONVERSATION);
			createGroupConversationTable(database);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
	}

	static void createMessageTable(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_MESSAGE);

		// The unique index makes a second row with the same message_id fail: insert() returns -1
		// and executeInsert throws SQLiteConstraintException. It must follow the CREATE TABLE
		// because it names that table.
		String sql = "CREATE UNIQUE INDEX message_index ON " + TABLE_NAME_MESSAGE + " (" + COLUMN_MESSAGE_ID + ");";

		database.execSQL(sql);
	}

	/**
	 * Dropping the table also drops message_index, so createMessageTable can recreate both without
	 * an index-name clash.
	 */
	static void resetMessageTable(SQLiteDatabase database) {
		try {
			database.execSQL("drop table if exists " + TABLE_NAME_MESSAGE);
			createMessageTable(database);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
	}

	private void createMatchesTable(SQLiteDatabase database) {
		// This local string shadows the CREATE_TABLE_MATCHS field of the same name and builds the
		// same SQL.
		String CREATE_TABLE_MATCHS = "CREATE TABLE " + TABLE_NAME_MATCHES + "("
				+ COLUMN_MATCHES_LOOK_UP_KEY + " TEXT,"
				+ COLUMN_MATCHES_JID + " TEXT)";

		database.execSQL(CREATE_TABLE_MATCHS);
	}

	private void resetMatchesTable(SQLiteDatabase database) {
		try {
			database.execSQL("drop table if exists " + TABLE_NAME_MATCHES);
			createMatchesTable(database);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
	}

	static void createFavoriteTable(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_FAVORITES);
	}

	/**
	 * Unlike the other resets, only SQLException is caught and nothing is logged; any other
	 * exception propagates to the caller.
	 */
	static void resetFavoriteTable(SQLiteDatabase database) {
		try {
			database.execSQL("drop table if exists " + TABLE_NAME_FAVORITES);
			createFavoriteTable(database);
		} catch (SQLException ex) {
			// ignore
		}
	}

	static void createAnalyticsTable(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_EVENT);
	}

	static void resetAnalyticsTable(SQLiteDatabase database) {
		try {
			database.execSQL("drop table if exists " + TABLE_NAME_EVENTS);
			createAnalyticsTable(database);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
	}

	static void createCallLogTable(SQLiteDatabase database) {
		Logger.debug(TAG, "createCallLogTable");
		database.execSQL(CREATE_TABLE_CALL_LOG);
	}

	static void resetCallLogTable(SQLiteDatabase database) {
		try {
			Logger.debug(TAG, "resetCallLogTable called.");
			database.execSQL("drop table if exists " + TABLE_NAME_CALL_LOGS);
			createCallLogTable(database);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
	}

	static void createPersonasTable(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_PERSONAS);
	}

	static void resetPersonasTable(SQLiteDatabase database) {
		try {
			database.execSQL("drop table if exists " + TABLE_NAME_PERSONAS);
			createPersonasTable(database);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
	}

	static void createContactsTable(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_CONTACTS);
	}

	static void resetContactTable(SQLiteDatabase database) {
		try {
			database.execSQL("drop table if exists " + TABLE_NAME_CONTACTS);
			createContactsTable(database);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
	}

	static void createDraftTable(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_DRAFT);
	}

	static void resetDraftTable(SQLiteDatabase database) {
		try {
			database.execSQL("drop table if exists " + TABLE_NAME_DRAFT);
			createDraftTable(database);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
	}

	static void createFavoriteGifTable(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_FAVORITE_GIF);
	}

	static void resetFavoriteGifTable(SQLiteDatabase database) {
		try {
			database.execSQL("drop table if exists " + TABLE_NAME_FAVORITE_GIF);
			createFavoriteGifTable(database);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
	}

	static void createDeletedFrequentContacts(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_DELETED_CONTACTS);
	}

	static void resetDeletedFrequentContacts(SQLiteDatabase database) {
		try {
			database.execSQL("drop table if exists " + TABLE_NAME_DELETED_CONTACT_METHODS);
			createDeletedFrequentContacts(database);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
	}

	static void createGameSessionTable(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_GAME_SESSION);
	}

	static void resetGameSessionTable(SQLiteDatabase database) {
		try {
			database.execSQL("drop table if exists " + TABLE_NAME_GAME_SESSION);
			createGameSessionTable(database);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
	}

	/**
	 * getConversation reads remote id, topic, contact methods, type and unread count by name, so a
	 * query with this projection supplies every column it needs.
	 */
	public static final String[] CONVERSATION_FIELDS = new String[]{
			COLUMN_CONVERSATION_OWNER_JID,
			COLUMN_CONVERSATION_ID,
			COLUMN_CONVERSATION_REMOTE_ID,
			COLUMN_CONVERSATION_TOPIC,
			COLUMN_CONVERSATION_CONTACT_METHODS,
			COLUMN_CONVERSATION_TYPE,
			COLUMN_CONVERSATION_LAST_ACTIVITY_TIMESTAMP,
			COLUMN_CONVERSATION_NR_OF_UNREAD_MESSAGES
	};

	/**
	 * Builds a ConversationImpl from the current row. It reads remote id, topic, contact methods,
	 * type and unread count, and attaches the persona as given. Each stored JID is resolved
	 * through contactsService, and whatever ContactMethod comes back is added to the conversation.
	 */
	public static Conversation getConversation(Cursor cursor, Persona persona, ContactsService contactsService) {
		ConversationImpl conversation = new ConversationImpl();
		conversation.setRemoteId(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_CONVERSATION_REMOTE_ID)));
		conversation.setCurrentlyLoggedInPersona(persona);
		conversation.setTopic(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_CONVERSATION_TOPIC)));
		// The column must hold a JSON array from ContactMethodSerializer; a null value makes
		// deserialize return null, and the loop below then throws NullPointerException.
		List<String> contactMethods = ContactMethodSerializer.deserialize(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_CONVERSATION_CONTACT_METHODS)));
		for (String address : contactMethods) {
			conversation.addContactMethodToConversation(contactsService.getContactMethodByJid(address));
		}
		conversation.setType(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_CONVERSATION_TYPE)));
		conversation.setNrOfUnreadMessages(cursor.getInt(cursor.getColumnIndex(COLUMN_CONVERSATION_NR_OF_UNREAD_MESSAGES)));

		return conversation;
	}

	/**
	 * Full row for an insert. The owner column records the JID of the given persona. The cast for
	 * the remote id throws ClassCastException if the conversation is not a ConversationImpl.
	 */
	public static ContentValues getConversationContent(Conversation conversation, Persona persona) {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COLUMN_CONVERSATION_OWNER_JID, JidUtil.getJid(persona.getJidContactMethod()));
		cv.put(DatabaseHelper.COLUMN_CONVERSATION_ID, conversation.getId());
		cv.put(DatabaseHelper.COLUMN_CONVERSATION_REMOTE_ID, ((ConversationImpl) conversation).getRemoteId());
		cv.put(DatabaseHelper.COLUMN_CONVERSATION_TOPIC, conversation.getTopic());
		cv.put(DatabaseHelper.COLUMN_CONVERSATION_CONTACT_METHODS, ContactMethodSerializer.serialize(conversation.getContactMethods()));
		cv.put(DatabaseHelper.COLUMN_CONVERSATION_TYPE, conversation.getType());
		cv.put(DatabaseHelper.COLUMN_CONVERSATION_LAST_ACTIVITY_TIMESTAMP, conversation.getLastActivityTimestamp());
		cv.put(DatabaseHelper.COLUMN_CONVERSATION_NR_OF_UNREAD_MESSAGES, conversation.getNrOfUnreadConversationMessages());
		return cv;
	}
	
	/**
	 * Single-column values for an update() that changes only last_activity_timestamp and leaves
	 * the other columns as stored.
	 */
	public static ContentValues getTimestampUpdateContent(Conversation conversation) {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COLUMN_CONVERSATION_LAST_ACTIVITY_TIMESTAMP, conversation.getLastActivityTimestamp());
		return cv;
	}
   
	/**
	 * Same single-column pattern for the unread counter, e.g. passing 0 clears it.
	 */
	public static ContentValues getUnreadMessagesUpdateContent(int nrOfMessages) {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COLUMN_CONVERSATION_NR_OF_UNREAD_MESSAGES, nrOfMessages);
		return cv;
	}

		public static ContentValues getTopicUpdateContent(String topic) {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COLUMN_CONVERSATION_TOPIC, topic);
		return cv;
	}

		/**
		 * Fills a prepared update with the count in slot 1 and the conversation id in slot 2, so
		 * its SQL must place the SET placeholder before the WHERE placeholder. bindString throws
		 * IllegalArgumentException when the id is null.
		 */
		public static void bindUnreadMessageCountUpdateForConversation(SQLiteStatement statement,
			Conversation conversation) {
		statement.bindLong(1, conversation.getNrOfUnreadConversationMessages());
		statement.bindString(2, conversation.getId());
	}

		/**
		 * The trailing comma is allowed in a Java array initializer; the array still has three
		 * entries.
		 */
		public static final String[] GROUP_CONVERSATION_FIELDS = new String[]{
			COLUMN_GROUP_CONVERSATION_REMOTE_ID,
			COLUMN_GROUP_CONVERSATION_ID,
			COLUMN_GROUP_CONVERSATION_AVATAR_URL,
	};
	
		public static String getGroupConversationAvatarUrl(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_GROUP_CONVERSATION_AVATAR_URL));
	}

		/**
		 * Stores the remote id and the local id next to the avatar URL; the cast throws
		 * ClassCastException for any Conversation that is not a ConversationImpl.
		 */
		public static ContentValues getGroupConversationContent(Conversation conversation, String avatarUrl) {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COLUMN_GROUP_CONVERSATION_REMOTE_ID, ((ConversationImpl) conversation).getRemoteId());
		cv.put(DatabaseHelper.COLUMN_GROUP_CONVERSATION_ID, conversation.getId());
		cv.put(DatabaseHelper.COLUMN_GROUP_CONVERSATION_AVATAR_URL, avatarUrl);

		return cv;
	}
	
		/**
		 * Values for an update() that replaces only the avatar URL.
		 */
		public static ContentValues getGroupConversationAvatarUpdateContent(String avatarUrl) {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COLUMN_GROUP_CONVERSATION_AVATAR_URL, avatarUrl);

		return cv;
	}

		/**
		 * This order equals bind positions 1 to 11 in bindInsertStatement and the column order of
		 * CREATE_TABLE_MESSAGE.
		 */
		public static final String[] MESSAGE_FIELDS = new String[]{
			COLUMN_MESSAGE_ID,
			COLUMN_MESSAGE_CONVERSATION_ID,
			COLUMN_MESSAGE_AUTHOR_JID,
			COLUMN_MESSAGE_TIMESTAMP,
			COLUMN_MESSAGE_CONTENT_TEXT,
			COLUMN_MESSAGE_CONTENT_URL,
			COLUMN_MESSAGE_CONTENT_TYPE,
			COLUMN_MESSAGE_STATUS,
			COLUMN_MESSAGE_IS_LOCAL,
			COLUMN_MESSAGE_RECIPIENT_JID,
			COLUMN_MESSAGE_MESSAGE_TYPE

	};

		/**
		 * Rebuilds a message from one row. A plain MessageImpl is filled first. content_type then
		 * decides whether it is returned as it is or copied into a multimedia, game or NpConvo
		 * subtype, whose extra fields come from the JSON in content_url. Callers must handle a
		 * null result.
		 */
		public static Message getMessage(Cursor cursor, User user, ContactsService contactsService) {
		MessageImpl temp = null;

		// contentType is a ContentType ordinal; a value outside 0 to 4 makes values()[contentType]
		// throw ArrayIndexOutOfBoundsException.
		int contentType = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_MESSAGE_CONTENT_TYPE));

		MessageImpl message = new MessageImpl();
		message.setMessageId(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_MESSAGE_ID)));
		message.setConversationId(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_MESSAGE_CONVERSATION_ID)));
		message.setTimestamp(cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_MESSAGE_TIMESTAMP)));
		message.setMessageStatus(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_MESSAGE_STATUS)));
		// Stored as 0 or 1; any non-zero value reads back as local.
		message.markAsLocal(convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_MESSAGE_IS_LOCAL))));
		// The author is resolved from the stored JID through contactsService rather than rebuilt
		// from the row.
		message.setAuthor(contactsService.getContactMethodByJid(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_MESSAGE_AUTHOR_JID))));
		MessageContentImpl content = new MessageContentImpl();
		content.setMessage(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_MESSAGE_CONTENT_TEXT)));
		message.setContent(content);

		// A constant with no case below leaves temp null, so the method returns null for it.
		switch (ContentType.values()[contentType]) {
			case TEXT:
				temp = message;
				break;
			case MULTIMEDIA:
				String jsonString = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_MESSAGE_CONTENT_URL));
				Gson gson = new Gson();
				// Parses the one-element array written by getMultiMediaSerialize; an empty array
				// makes list[0] throw ArrayIndexOutOfBoundsException.
				MultiMediaMessageImpl[] list = gson.fromJson(jsonString, MultiMediaMessageImpl[].class);
				MultiMediaMessage temp2 = list[0];
				// A null asset type becomes "" and the stored local flag is kept. Status and
				// timestamp are copied explicitly after construction.
				temp = new MultiMediaMessageImpl(message.getId(), message.getConversationId(), message.getAuthor(), message.getContent().getText(), message.isLocalMessage(), temp2.getMediaUrl(), temp2.getSmsAsset(), temp2.getMimeType(), temp2.getAssetType() != null ? temp2.getAssetType() : "", temp2.getKey());
				temp.setMessageStatus(message.getMessageStatus());
				temp.setTimestamp(message.getTimestamp());
				break;
			case GAME:
				jsonString = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_MESSAGE_CONTENT_URL));
				gson = new Gson();
				// Reads the same one-element array shape, written by getGameMessageSerialize.
				GameMessageImpl[] gList = gson.fromJson(jsonString, GameMessageImpl[].class);
				GameMessageImpl gameMessage = gList[0];
				// Like the multimedia branch, this keeps the stored local flag and copies
				// status and timestamp afterwards.
				temp = new GameMessageImpl(message.getId(), message.getConversationId(), message.getAuthor(), message.getContent().getText(), message.isLocalMessage(), gameMessage);
				temp.setMessageStatus(message.getMessageStatus());
				temp.setTimestamp(message.getTimestamp());
				break;
			case NPCONVO:
				// Parse and construction failures are both logged and leave temp null instead of
				// propagating, so this branch can return null.
				try {
					jsonString = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_MESSAGE_CONTENT_URL));
					gson = new Gson();
					NpConvoMessageImpl[] npconvoMessageList = null;
					try {
						npconvoMessageList = gson.fromJson(jsonString, NpConvoMessageImpl[].class);
					} catch (Exception e) {
						Logger.error(TAG, e);
					}

					// A null or empty array skips construction; the row's timestamp is passed to
					// the constructor instead of being set afterwards.
					if (npconvoMessageList != null && npconvoMessageList.length > 0) {
						NpConvoMessage npconvoMessage = npconvoMessageList[0];
						temp = new NpConvoMessageImpl(message.getId(), message.getConversationId(), message.getAuthor(), message.getContent().getText(), message.isLocalMessage(), npconvoMessage.getSenderId(), npconvoMessage.getRecipientId(), npconvoMessage.getCampaignId(), npconvoMessage.getActionUri(), npconvoMessage.getImageUrl(), message.getTimestamp(), npconvoMessage.getPushMessage(), npconvoMessage.getInboxMessage(), npconvoMessage.getFooterImageUrl(), npconvoMessage.getIconImageUrl());
					}
				} catch (Exception ex) {
					Logger.error(TAG, ex);
				}
				break;
		}

		return temp;
	}


	/**
	 * Builds the full insert row. content_type is the ordinal of the branch taken, and content_url
	 * holds that branch's JSON, or an empty string for plain text; getMessage reverses this. The
	 * instanceof tests run in order, so a message that matches several interfaces takes the first
	 * matching branch.
	 */
	public static ContentValues getMessageContent(Message message, Conversation conversation) {
		ContentValues cv = new ContentValues();

		cv.put(DatabaseHelper.COLUMN_MESSAGE_ID, message.getId());
		cv.put(DatabaseHelper.COLUMN_MESSAGE_CONVERSATION_ID, message.getConversationId());
		cv.put(DatabaseHelper.COLUMN_MESSAGE_AUTHOR_JID, JidUtil.getJid(message.getAuthor()));
		cv.put(DatabaseHelper.COLUMN_MESSAGE_TIMESTAMP, message.getTimestamp());
		// A null content stores NULL text; the game branch below replaces this value.
		cv.put(DatabaseHelper.COLUMN_MESSAGE_CONTENT_TEXT, message.getContent() == null ? null : message.getContent().getText());

		if (message instanceof MultiMediaMessage) {
			cv.put(DatabaseHelper.COLUMN_MESSAGE_CONTENT_URL, getMultiMediaSerialize((MultiMediaMessage) message));
			cv.put(DatabaseHelper.COLUMN_MESSAGE_CONTENT_TYPE, ContentType.MULTIMEDIA.ordinal());
		} else if (message instanceof GameMessage) {
			cv.put(DatabaseHelper.COLUMN_MESSAGE_CONTENT_URL, getGameMessageSerialize((GameMessage) message));
			cv.put(DatabaseHelper.COLUMN_MESSAGE_CONTENT_TYPE, ContentType.GAME.ordinal());
			// ContentValues keeps only the last put for each key, so this empty string replaces
			// the text stored above for game messages.
			cv.put(DatabaseHelper.COLUMN_MESSAGE_CONTENT_TEXT, "");
		} else if (message instanceof NpConvoMessage) {
			cv.put(DatabaseHelper.COLUMN_MESSAGE_CONTENT_URL, getNpConvoMessageSerialize((NpConvoMessage) message));
			cv.put(DatabaseHelper.COLUMN_MESSAGE_CONTENT_TYPE, ContentType.NPCONVO.ordinal());
		} else {
			cv.put(DatabaseHelper.COLUMN_MESSAGE_CONTENT_URL, "");
			cv.put(DatabaseHelper.COLUMN_MESSAGE_CONTENT_TYPE, ContentType.TEXT.ordinal());
		}

		cv.put(DatabaseHelper.COLUMN_MESSAGE_STATUS, message.getMessageStatus());
		// The cast throws ClassCastException for a message that is not a MessageImpl; true is
		// stored as 1.
		cv.put(DatabaseHelper.COLUMN_MESSAGE_IS_LOCAL, convertBooleanToInt(((MessageImpl) message).isLocalMessage()));

		Logger.debug(TAG, "conversation " + conversation);
		//the other party
		ContactMethod otherParty = ConversationUtils.findOtherParty(conversation, message.getAuthor().getPersona());
		if (otherParty != null) {
			String otherPartyJid = JidUtil.getJid(otherParty);
			cv.put(DatabaseHelper.COLUMN_MESSAGE_RECIPIENT_JID, otherPartyJid);
			// The sum of the getJidType codes of the recipient JID and the author JID.
			cv.put(DatabaseHelper.COLUMN_MESSAGE_MESSAGE_TYPE, JidUtil.getJidType(otherPartyJid) + JidUtil.getJidType(JidUtil.getJid(message.getAuthor())));
		} else {
			Logger.debug(TAG, "otherparty null");
		}

		return cv;
	}


	/**
	 * Binds the same data as getMessageContent into a prepared insert whose placeholders follow
	 * MESSAGE_FIELDS from 1 to 11, and returns the same statement object. Missing text becomes an
	 * empty string rather than NULL, and game text is bound as it is rather than blanked.
	 */
	public static SQLiteStatement bindInsertStatement(SQLiteStatement insertStatement,
			Message message,
			Conversation conversation) {
		SQLiteStatement statement = insertStatement;

		statement.bindString(1, message.getId());
		statement.bindString(2, message.getConversationId());
		statement.bindString(3, JidUtil.getJid(message.getAuthor()));
		statement.bindLong(4, message.getTimestamp());
		// The nested conditionals turn a null content or null text into an empty string, because
		// bindString throws IllegalArgumentException on null.
		statement.bindString(5, message.getContent() != null ? (message.getContent().getText() == null ? "" : message.getContent().getText()) : "");

		if (message instanceof MultiMediaMessage) {
			statement.bindString(6, getMultiMediaSerialize((MultiMediaMessage) message));
			statement.bindLong(7, ContentType.MULTIMEDIA.ordinal());
		} else if (message instanceof GameMessage) {
			statement.bindString(6, getGameMessageSerialize((GameMessage) message));
			statement.bindLong(7, ContentType.GAME.ordinal());
		} else if (message instanceof NpConvoMessage) {
			statement.bindString(6, getNpConvoMessageSerialize((NpConvoMessage) message));
			statement.bindLong(7, ContentType.NPCONVO.ordinal());
		} else {
			statement.bindString(6, "");
			statement.bindLong(7, ContentType.TEXT.ordinal());
		}

		statement.bindLong(8, message.getMessageStatus());
		statement.bindLong(9, convertBooleanToInt(((MessageImpl) message).isLocalMessage()));

		ContactMethod otherParty = ConversationUtils.findOtherParty(conversation, message.getAuthor().getPersona());
		Logger.debug(TAG, "conversation " + conversation);
		// When no other party is found, slots 10 and 11 are not bound in this call. SQLite keeps
		// earlier bindings on a reused statement until clearBindings, and a slot that was never
		// bound inserts NULL.
		if (otherParty != null) {
			String otherPartyJid = JidUtil.getJid(otherParty);
			statement.bindString(10, otherPartyJid);
			statement.bindLong(11, JidUtil.getJidType(otherPartyJid) + JidUtil.getJidType(JidUtil.getJid(message.getAuthor())));
		} else {
			Logger.debug(TAG, "otherparty null");
		}

		return statement;
	}


	/**
	 * Writes a one-element JSON array, e.g. [{"mediaUrl":...,"mimeType":...}], which getMessage
	 * parses back with Gson. A null getter result removes its key, because org.json drops a key
	 * put with null. If a put throws, the array stays empty and "[]" is returned.
	 */
	protected static String getMultiMediaSerialize(final MultiMediaMessage message) {
		JSONArray list = new JSONArray();

		try {
			JSONObject object = new JSONObject();
			object.put("mediaUrl", message.getMediaUrl());
			object.put("mimeType", message.getMimeType());
			object.put("assetType", message.getAssetType());
			object.put("smsAsset", message.getSmsAsset());
			object.put("key", message.getKey());
			list.put(object);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list.toString();
	}


	/**
	 * Same one-element array shape as getMultiMediaSerialize; the action is stored through
	 * toString, so a null action throws inside the try and the result is "[]".
	 */
	protected static String getGameMessageSerialize(final GameMessage message) {
		JSONArray list = new JSONArray();

		try {
			JSONObject object = new JSONObject();
			object.put("action", message.getAction().toString());
			object.put("gameId", message.getGameId());
			object.put("sessionId", message.getSessionId());
			object.put("imageUrl", message.getImageUrl());
			object.put("mediaKey", message.getMediaKey());
			object.put("receiverUrl", message.getReceiverUrl());
			object.put("receiverKey", message.getReceiverKey());
			object.put("assetType", message.getAssetType());
			object.put("mimeType", message.getMimeType());
			object.put("receiverMimeType", message.getReceiverMimeType());
			object.put("receiverAssetType", message.getReceiverAssetType());
			list.put(object);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}

		return list.toString();
	}

	/**
	 * NpConvo fields as one JSON object inside an array; getMessage reads element 0 and returns
	 * null for an empty or malformed array.
	 */
	private static String getNpConvoMessageSerialize(final NpConvoMessage message) {
		JSONArray list = new JSONArray();
		try {
			JSONObject object = new JSONObject();
			object.put("senderId", message.getSenderId());
			object.put("recipientId", message.getRecipientId());
			object.put("campaignId", message.getCampaignId());
			object.put("actionUri", message.getActionUri());
			object.put("imageUrl", message.getImageUrl());
			object.put("pushMessage", message.getPushMessage());
			object.put("inboxMessage", message.getInboxMessage());
			object.put("footerImageUrl", message.getFooterImageUrl());
			object.put("iconImageUrl", message.getIconImageUrl());
			list.put(object);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return list.toString();
	}

	public static final String[] MATCHES_FIELDS = new String[]{
			COLUMN_MATCHES_JID,
			COLUMN_MATCHES_LOOK_UP_KEY
	};

	public static final String[] FAVORITES_FIELDS = new String[]{
			COLUMN_FAVORITE_LOOK_UP_KEY,
			COLUMN_FAVORITE_ADDRESS,
			COLUMN_FAVORITE_ADDRESS_TYPE,
			COLUMN_FAVOURITE_OWNER,
	};

	public static final String[] EVENTS_FIELDS = new String[]{
			COLUMN_EVENT_ID,
			COLUMN_EVENT_STRINGIFY
	};

	/**
	 * Covers every column getCallLog reads, including voicemail_content, which decides the
	 * subclass it builds.
	 */
	public static final String[] CALL_LOG_FIELDS = new String[]{
			COLUMN_CALL_ID,
			COLUMN_CALL_TYPE,
			COLUMN_CALL_IS_READ,
			COLUMN_CALL_CONVERSATION_ID,
			COLUMN_CALL_COST,
			COLUMN_CALL_VOICEMAIL_CONTENT,
			COLUMN_CALL_DURATION,
			COLUMN_CALL_TIMESTAMP,
			COLUMN_CALL_OTHER_PARTY_ADDRESS
	};

	/**
	 * The contact method type is stored by ordinal and getFavorite maps it back with
	 * values()[type], so reordering ContactMethodType remaps stored favorites. A null type throws
	 * NullPointerException.
	 */
	public static ContentValues getFavoriteContent(final Favorite favorite) {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COLUMN_FAVORITE_LOOK_UP_KEY, favorite.getLookUpKey());
		cv.put(DatabaseHelper.COLUMN_FAVORITE_ADDRESS, favorite.getContactAddress());
		cv.put(DatabaseHelper.COLUMN_FAVORITE_ADDRESS_TYPE, favorite.getContactMethodType().ordinal());
		cv.put(DatabaseHelper.COLUMN_FAVOURITE_OWNER, favorite.getOwner());
		return cv;
	}

	/**
	 * A stored type outside the enum's range throws ArrayIndexOutOfBoundsException.
	 */
	public static Favorite getFavorite(Cursor cursor) {
		int type = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_FAVORITE_ADDRESS_TYPE));
		return new FavoriteImpl(cursor.getString(cursor.getColumnIndex(COLUMN_FAVORITE_LOOK_UP_KEY)),
				cursor.getString(cursor.getColumnIndex(COLUMN_FAVORITE_ADDRESS)),
				ContactMethod.ContactMethodType.values()[type],
				cursor.getString(cursor.getColumnIndex(COLUMN_FAVOURITE_OWNER)));
	}

	/**
	 * Only the text column is set; event_id is assigned by autoincrement on insert.
	 */
	public static ContentValues getEventContent(final String address) {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COLUMN_EVENT_STRINGIFY, address);
		return cv;
	}

	public static AnalyticsEventDB getEvent(final Cursor cursor) {
		return new AnalyticsEventDBImpl(cursor.getInt(cursor.getColumnIndex(COLUMN_EVENT_ID)), cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_STRINGIFY)));
	}

	/**
	 * Non-voicemail logs store an empty string in voicemail_content, which is the marker
	 * getCallLog tests. The call type is stored through name(), so a null type throws
	 * NullPointerException.
	 */
	public static ContentValues getCallLogContent(CallLog callLog) {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COLUMN_CALL_ID, callLog.getCallId());
		cv.put(DatabaseHelper.COLUMN_CALL_TYPE, callLog.getCallType().name());
		cv.put(DatabaseHelper.COLUMN_CALL_IS_READ, convertBooleanToInt(callLog.isRead()));
		cv.put(DatabaseHelper.COLUMN_CALL_CONVERSATION_ID, callLog.getConversationId());
		cv.put(DatabaseHelper.COLUMN_CALL_VOICEMAIL_CONTENT, callLog instanceof VoiceMailCallLog ? getVoicemailSerialize((VoiceMailCallLog) callLog) : "");
		cv.put(DatabaseHelper.COLUMN_CALL_COST, callLog.getCost());
		cv.put(DatabaseHelper.COLUMN_CALL_DURATION, callLog.getDuration());
		cv.put(DatabaseHelper.COLUMN_CALL_TIMESTAMP, callLog.getCallTimeStamp());
		cv.put(DatabaseHelper.COLUMN_CALL_OTHER_PARTY_ADDRESS, callLog.getOtherPartyAddress());

		return cv;
	}

	/**
	 * Builds the single-object JSON array that getCallLog reads, taking voicemailUrl, mimeType,
	 * assetType and key from it. The debug log uses toString(3), a copy indented by three spaces;
	 * the stored value is the compact toString().
	 */
	public static String getVoicemailSerialize(VoiceMailCallLog voiceMailCallLog) {
		JSONArray list = new JSONArray();
		try {
			JSONObject object = new JSONObject();
			object.put("voicemailUrl", voiceMailCallLog.getVoicemailUrl());
			object.put("mimeType", voiceMailCallLog.getMimeType());
			object.put("assetType", voiceMailCallLog.getAssetType());
			object.put("smsAsset", voiceMailCallLog.getSmsAsset());
			object.put("key", voiceMailCallLog.getKey());
			list.put(object);
		} catch (Exception ex) {
			Logger.error(TAG, ex);
		}
		try {
			Logger.debug(TAG, "getVoicemailSerialize json " + list.toString(3));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list.toString();
	}

	/**
	 * Picks the class from voicemail_content: null or empty gives a CallLogImpl, anything else a
	 * VoiceMailCallLogImpl. Both branches set the same common fields. The voicemail branch then
	 * parses element 0 of the stored JSON and returns null on any JSONException.
	 */
	public static CallLog getCallLog(Cursor cursor, ContactsService contactsService) {
		String voiceMailContent = cursor.getString(cursor.getColumnIndex(COLUMN_CALL_VOICEMAIL_CONTENT));
		CallLog callLog = null;
		if (TextUtils.isEmpty(voiceMailContent)) {
			callLog = new CallLogImpl();
			callLog.setCallId(cursor.getString(cursor.getColumnIndex(COLUMN_CALL_ID)));
			// valueOf needs the exact name written by getCallLogContent; an unknown name throws
			// IllegalArgumentException and a null one NullPointerException.
			callLog.setCallType(CallLog.CallType.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN_CALL_TYPE))));
			callLog.setAsRead(convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(COLUMN_CALL_IS_READ))));
			callLog.setConversationId(cursor.getString(cursor.getColumnIndex(COLUMN_CALL_CONVERSATION_ID)));
			callLog.setCost(cursor.getInt(cursor.getColumnIndex(COLUMN_CALL_COST)));
			callLog.setDuration(cursor.getInt(cursor.getColumnIndex(COLUMN_CALL_DURATION)));
			callLog.setCallTimeStamp(cursor.getLong(cursor.getColumnIndex(COLUMN_CALL_TIMESTAMP)));
			((CallLogImpl) callLog).setOtherPartyAddress(cursor.getString(cursor.getColumnIndex(COLUMN_CALL_OTHER_PARTY_ADDRESS)));
			// The raw address is kept, and it is also resolved to a ContactMethod through
			// contactsService.
			callLog.setOtherPartyContactMethod(
					contactsService.getContactMethodByJid(cursor.getString(cursor.getColumnIndex(COLUMN_CALL_OTHER_PARTY_ADDRESS))));
		} else {
			callLog = new VoiceMailCallLogImpl();
			callLog.setCallId(cursor.getString(cursor.getColumnIndex(COLUMN_CALL_ID)));
			callLog.setCallType(CallLog.CallType.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN_CALL_TYPE))));
			callLog.setAsRead(convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(COLUMN_CALL_IS_READ))));
			callLog.setConversationId(cursor.getString(cursor.getColumnIndex(COLUMN_CALL_CONVERSATION_ID)));
			callLog.setCost(cursor.getInt(cursor.getColumnIndex(COLUMN_CALL_COST)));
			callLog.setDuration(cursor.getInt(cursor.getColumnIndex(COLUMN_CALL_DURATION)));
			callLog.setCallTimeStamp(cursor.getLong(cursor.getColumnIndex(COLUMN_CALL_TIMESTAMP)));
			((VoiceMailCallLogImpl) callLog).setOtherPartyAddress(cursor.getString(cursor.getColumnIndex(COLUMN_CALL_OTHER_PARTY_ADDRESS)));
			callLog
					.setOtherPartyContactMethod(
							contactsService.getContactMethodByJid(cursor.getString(cursor.getColumnIndex(COLUMN_CALL_OTHER_PARTY_ADDRESS))));

			try {
				JSONArray list = new JSONArray(voiceMailContent);
				// getJSONObject throws JSONException instead of returning null for an empty array
				// or a non-object entry, so the catch below handles those cases.
				JSONObject json = list.getJSONObject(0);
				// getString throws JSONException for an absent key, which is the case when the
				// value was null at write time, because put removed that key.
				if (json != null) {
					((VoiceMailCallLogImpl) callLog).setVoicemailUrl(json.getString("voicemailUrl"));
					((VoiceMailCallLogImpl) callLog).setMimeType(json.getString("mimeType"));
					((VoiceMailCallLogImpl) callLog).setAssetType(json.getString("assetType"));
					((VoiceMailCallLogImpl) callLog).setKey(json.getString("key"));
				} else {
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		return callLog;
	}

	public static final String[] PERSONA_FIELDS = new String[]{
			COLUMN_PERSONA_JID,
			COLUMN_PERSONA_ID,
			COLUMN_PERSONA_FIRST_NAME,
			COLUMN_PERSONA_LAST_NAME,
			COLUMN_PERSONA_DISPLAY_NAME,
			COLUMN_PERSONA_AVATAR_URL,
			COLUMN_PERSONA_SEX,
			COLUMN_PERSONA_LAST_SEEN,
			COLUMN_PERSONA_SELF_URL,
			COLUMN_PERSONA_USERNAME
	};

	/**
	 * Builds no new persona: it takes the one contactsService returns for the stored JID and
	 * overwrites that object's fields with the row's values. The returned object must be a
	 * PersonaImpl; null or another type makes this throw.
	 */
	public static Persona getPersona(Cursor cursor, ContactsService contactsService) {
		Persona persona;
		PersonaImpl personaImpl = ((PersonaImpl) contactsService.getPersonaByJid(cursor.getString(
				cursor.getColumnIndex(DatabaseHelper.COLUMN_PERSONA_JID))));
		personaImpl.setId(cursor.getString(cursor.getColumnIndex(COLUMN_PERSONA_ID)));
		personaImpl.setFirstName(cursor.getString(cursor.getColumnIndex(COLUMN_PERSONA_FIRST_NAME)));
		personaImpl.setLastName(cursor.getString(cursor.getColumnIndex(COLUMN_PERSONA_LAST_NAME)));
		personaImpl.setDisplayName(cursor.getString(cursor.getColumnIndex(COLUMN_PERSONA_DISPLAY_NAME)));
		personaImpl.setAvatarUrl(cursor.getString(cursor.getColumnIndex(COLUMN_PERSONA_AVATAR_URL)));
		personaImpl.setSex(cursor.getString(cursor.getColumnIndex(COLUMN_PERSONA_SEX)));
		personaImpl.setLastSeen(cursor.getString(cursor.getColumnIndex(COLUMN_PERSONA_LAST_SEEN)));
		personaImpl.setSelfUrl(cursor.getString(cursor.getColumnIndex(COLUMN_PERSONA_SELF_URL)));
		personaImpl.setUserName(cursor.getString(cursor.getColumnIndex(COLUMN_PERSONA_USERNAME)));
		persona = personaImpl;

		return persona;
	}

	/**
	 * The jid is passed in separately instead of being read from the persona; the cast for the
	 * self URL requires a PersonaImpl.
	 */
	public static ContentValues getPersonaContent(String jid, Persona persona) {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COLUMN_PERSONA_JID, jid);
		cv.put(DatabaseHelper.COLUMN_PERSONA_ID, persona.getId());
		cv.put(DatabaseHelper.COLUMN_PERSONA_FIRST_NAME, persona.getFirstName());
		cv.put(DatabaseHelper.COLUMN_PERSONA_LAST_NAME, persona.getLastName());
		cv.put(DatabaseHelper.COLUMN_PERSONA_DISPLAY_NAME, persona.getDisplayName());
		cv.put(DatabaseHelper.COLUMN_PERSONA_AVATAR_URL, persona.getAvatarUrl());
		cv.put(DatabaseHelper.COLUMN_PERSONA_SEX, persona.getSex());
		cv.put(DatabaseHelper.COLUMN_PERSONA_LAST_SEEN, persona.getLastSeen());
		cv.put(DatabaseHelper.COLUMN_PERSONA_SELF_URL, ((PersonaImpl) persona).getSelfUrl());
		cv.put(DatabaseHelper.COLUMN_PERSONA_USERNAME, persona.getUserName());

		return cv;
	}

	public static final String[] CONTACTS_FIELDS = new String[]{
			COLUMN_CONTACT_METHOD,
			COLUMN_CONTACT_LOOKUPKEY,
	};

	public static String getLookUpKey(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_CONTACT_LOOKUPKEY));
	}

	public static String getContactMethod(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_CONTACT_METHOD));
	}

	public static ContentValues getContactContent(String contect, String contectLookupKey) {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COLUMN_CONTACT_METHOD, contect);
		cv.put(DatabaseHelper.COLUMN_CONTACT_LOOKUPKEY, contectLookupKey);

		return cv;
	}

	public static final String[] DRAFT_FIELDS = new String[]{
			COLUMN_DRAFT_CONVERSATION_ID,
			COLUMN_DRAFT_MESSAGE_CONTENT
	};

	public static String getDraftMessage(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_DRAFT_MESSAGE_CONTENT));
	}

	public static String getDraftConversationId(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_DRAFT_CONVERSATION_ID));
	}

	public static ContentValues getDraftContent(String ConversationId, String message) {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COLUMN_DRAFT_CONVERSATION_ID, ConversationId);
		cv.put(DatabaseHelper.COLUMN_DRAFT_MESSAGE_CONTENT, message);
		return cv;
	}

	public static final String[] FAVORITE_GIFT_FIELDS = new String[]{
			COLUMN_FAVORITE_GIFT
	};

	public static String getFavoriteGif(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_FAVORITE_GIFT));
	}

	public static ContentValues getFavoriteGifContent(String favoriteGif) {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COLUMN_FAVORITE_GIFT, favoriteGif);
		return cv;
	}

	/**
	 * Only the address is projected, so a cursor from this projection has no count column for
	 * getDeletedCount.
	 */
	public static final String[] DELETED_CONTACTS_FIELDS = new String[]
			{
					COLUMN_CONTACT_METHOD_ADDRESS
			};

	public static String getDeletedContactMethod(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_CONTACT_METHOD_ADDRESS));
	}

	public static int getDeletedCount(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_CONTACT_COUNT));
	}

	public static ContentValues getDeletedContactMethodContent(String contect, int count) {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COLUMN_CONTACT_METHOD_ADDRESS, contect);
		cv.put(DatabaseHelper.COLUMN_CONTACT_COUNT, count);
		return cv;
	}

	public static final String[] GAME_SESSION_FIELDS = new String[]{
			COLUMN_GAME_SESSION_ID,
			COLUMN_GAME_USER_ID,
			COLUMN_GAME_CONVERSATION_ID,
			COLUMN_GAME_JID,
			COLUMN_GAME_GAME_ID,
			COLUMN_GAME_GAME_STATE,
			COLUMN_GAME_UPDATED_TIMESTAMP
	};

	/**
	 * Game and state text go through the fromString methods of the GameService enums; the updated
	 * column is read as a long.
	 */
	public static GameSession getGameSession(Cursor cursor) {
		String sessionId = cursor.getString(cursor.getColumnIndex(COLUMN_GAME_SESSION_ID));
		String userId = cursor.getString(cursor.getColumnIndex(COLUMN_GAME_USER_ID));
		String conversationId = cursor.getString(cursor.getColumnIndex(COLUMN_GAME_CONVERSATION_ID));
		String jid = cursor.getString(cursor.getColumnIndex(COLUMN_GAME_JID));
		String game = cursor.getString(cursor.getColumnIndex(COLUMN_GAME_GAME_ID));
		String gameState = cursor.getString(cursor.getColumnIndex(COLUMN_GAME_GAME_STATE));
		long updatedTimestamp = cursor.getLong(cursor.getColumnIndex(COLUMN_GAME_UPDATED_TIMESTAMP));

		return new GameSession(sessionId, userId, conversationId, jid, GameService.Game.fromString(game), GameService.GameState.fromString(gameState), updatedTimestamp);
	}

	/**
	 * A null game is written as the text "null", while the game state must be non-null, or
	 * toString throws NullPointerException.
	 */
	public static ContentValues getGameSessionContent(GameSession gameSession) {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COLUMN_GAME_SESSION_ID, gameSession.getSessionId());
		cv.put(DatabaseHelper.COLUMN_GAME_USER_ID, gameSession.getUserId());
		cv.put(DatabaseHelper.COLUMN_GAME_CONVERSATION_ID, gameSession.getConversationId());
		cv.put(DatabaseHelper.COLUMN_GAME_JID, gameSession.getJid());
		cv.put(DatabaseHelper.COLUMN_GAME_GAME_ID, gameSession.getGame() == null ? "null" : gameSession.getGame().toString());
		cv.put(DatabaseHelper.COLUMN_GAME_GAME_STATE, gameSession.getGameState().toString());
		cv.put(DatabaseHelper.COLUMN_GAME_UPDATED_TIMESTAMP, gameSession.getUpdated());

		return cv;
	}

	/**
	 * Pairs with convertIntToBoolean for the INTEGER flag columns is_local and callIsRead.
	 */
	public static int convertBooleanToInt(boolean booleanValue) {
		return booleanValue ? 1 : 0;
	}

	/**
	 * Any non-zero value, e.g. 2 or -1, reads as true; only 0 is false.
	 */
	public static boolean convertIntToBoolean(int intValue) {
		return intValue == 0 ? false : true;
	}

}
