/*
 * Keeps the app's per-account chat history, user status, contacts, phone numbers, emails, social
 * network names and voice mails in one SQLite file, and offers query, insert, update and delete
 * helpers over it. Almost every row carries the signed-in username in a myUserName column, and
 * almost every query filters on it, so several accounts can share the file. All access goes
 * through one lazily created helper whose openDatabase and closeDatabase calls count nested users
 * of a single shared connection. Each method opens in its body and closes in a finally block, so
 * helpers called while an outer cursor is still being read do not close the connection under it.
 * Read paths turn cursor rows into domain objects and then run further per-row lookups for phones,
 * emails, social names, avatars and rank.
 */
package com.ba.mobile.android.primo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Patterns;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.contacts.model.CallHistory;
import com.ba.mobile.android.primo.contacts.model.CallRecord;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.api.account2.SortOptions;
import com.ba.mobile.android.primo.api.account3.EmbedlyResponse;
import com.ba.mobile.android.primo.api.model.VoiceMailMessage;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.ContactEntry;
import com.ba.mobile.android.primo.contacts.ContactSyncManager;
import com.ba.mobile.android.primo.contacts.ContactUtils;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.ba.mobile.android.primo.profile.ImageManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.DateTimeUtils;
import com.ba.mobile.android.primo.util2.DeviceUtils;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton SQLiteOpenHelper. Android runs onCreate or onUpgrade from getWritableDatabase inside
 * openDatabase the first time the file is opened at a given schema version.
 */
public class PrimoDatabase extends SQLiteOpenHelper {

    /**
     * onUpgrade branches on the target values 16, 17 and 18 and drops every table for any other
     * target, so raising this number needs a matching branch there.
     */
    private static final int DATABASE_VERSION = 18;
    /**
     * Table names; onCreate creates all nine, and the fallback branch of onUpgrade drops all of
     * them except voiceMail.
     */
    private static final String TB_CHAT_HISTORY = "chatHistory";
    private static final String TB_CALL_LOG = "callLog";
    private static final String TB_PRIMO_USER = "primoUser";
    private static final String TB_USER_STATUS = "userStatus";
    private static final String TB_ADDRESS_BOOK = "addressBook";
    private static final String TB_SOCIAL_NETWORK = "socialNetwork";
    private static final String TB_PHONE_NUMBER = "phoneNumber";
    private static final String TB_EMAIL = "email";
    private static final String TB_VOICE_MAIL = "voiceMail";
    /**
     * AB_ID, PN_ID, SC_ID and the voice mail id all name the same "id" column; phone numbers,
     * emails and social names are tied to their contact by an equal value in it.
     */
    private static final String AB_ID = "id";
    /**
     * Owner column present in every table; filtering on it keeps one account's rows apart from
     * another's. US_PRIMO_USERNAME names the same column in userStatus.
     */
    private static final String CH_MSG_USER_NAME = "myUserName";
    private static final String PN_ID = "id";
    private static final String SC_ID = "id";
    private static final String VM_ACCOUNT = "account";
    private static final String AB_FIRST_NAME = "firstName";
    private static final String AB_LAST_NAME = "lastName";
    private static final String AB_MIDDLE_NAME = "middleName";
    private static final String AB_BIRTHDAY = "birthday";
    private static final String AB_RESIDENCE_CITY = "residenceCity";
    private static final String AB_RESIDENCE_COUNTRY = "residenceCountry";
    private static final String AB_RESIDENCE_STATE = "residenceState";
    private static final String AB_ZIP_CODE = "zipCode";
    private static final String AB_FAVORITE = "favorite";
    /**
     * Holds the address book entry's user id (ContactEntry.getUserId);
     * updateAddressBookPhoneContactId rewrites it.
     */
    private static final String AB_PHONE_CONTACT_ID = "phoneContactID";
    /**
     * Primary key of chatHistory, so a repeated message id is ignored by insertChatMessage's
     * CONFLICT_IGNORE insert.
     */
    private static final String CH_MSG_MESSAGE_ID = "messageId";
    private static final String CH_MSG_LAST_TIME = "lastTime";
    private static final String CH_MSG_MY_MSG = "myMsg";
    private static final String CH_MSG_MESSAGE = "message";
    private static final String CH_MSG_PARTNER = "partner";
    private static final String CH_MSG_MESSAGE_TYPE = "messageType";
    private static final String CH_MSG_DATETIME = "datetime";
    private static final String CH_MSG_USER_TIME = "userTime";
    private static final String CH_MSG_DELIVERY_TIME = "deliveryTime";
    /**
     * Stored as "1" or "0"; queryChatMessages treats only 1 as true.
     */
    private static final String CH_MSG_NEED_STATUS_TIME = "needReadStatus";
    private static final String CH_MSG_STATUS = "status";
    private static final String CH_MSG_TEXT_MSG_TYPE = "textMsgType";

    /**
     * Error text of a chat message; the update methods write NULL rather than an empty string.
     */
    private static final String CH_MSG_ERROR = "error";

    private static final String CH_MSG_MSG_LINK = "msgLink";
    private static final String CH_MSG_TEXT_MSG_ONE_LINK = "textMsgOneLink";
    private static final String CH_MSG_TEXT_MSG_TITLE = "textMsgTitle";
    private static final String CH_MSG_TEXT_MSG_DESC = "textMsgDesc";
    private static final String CH_MSG_TEXT_MSG_LINK = "textMsgLink";
    private static final String CH_MSG_TEXT_MSG_THUMBNAIL_URL = "textMsgThumbnailUrl";
    private static final String PU_PRIMO_USERNAME = "primoUsername";
    private static final String PU_PRIMO_TIME = "primoTime";
    private static final String PU_PHONE_AB_ID = "phoneAbId";
    private static final String PU_EMAIL = "email";
    private static final String PU_FIRST_NAME = "firstName";
    private static final String PU_LAST_NAME = "lastName";
    private static final String PU_MIDDLE_NAME = "middleName";
    private static final String PU_DISPLAY_NAME = "displayName";
    private static final String PU_BIRTHDAY = "birthday";
    private static final String PU_RESIDENCE_CITY = "residenceCity";
    private static final String PU_RESIDENCE_COUNTRY = "residenceCountry";
    private static final String PU_HOME_CITY = "homeCity";
    private static final String PU_HOME_COUNTRY = "homeCountry";
    private static final String PU_LOCATION_HOME = "locationHome";
    private static final String PU_HOME_LONGITUDE = "homeLongitude";
    private static final String PU_HOME_LATITUDE = "homeLatitude";
    private static final String PU_LOCATION_RESIDENCE = "locationResidence";
    private static final String PU_RESIDENCE_LONGITUDE = "residenceLongitude";
    private static final String PU_RESIDENCE_LATITUDE = "residenceLatitude";
    /**
     * Stored as 1 or 0; the cursor mappers turn only 1 into true. insertPrimoContact always writes
     * 0.
     */
    private static final String PU_DELETED = "deleted";
    private static final String PU_IXNX = "ixnx";
    private static final String PU_DID = "did";
    /**
     * Sync state column shared by primoUser and addressBook; markContactSent sets it to 1 for an
     * address book row.
     */
    private static final String PU_FLAG = "flag";
    private static final String PU_MSISDN1 = "msisdn1";
    private static final String PU_MSISDN2 = "msisdn2";
    private static final String PU_MSISDN3 = "msisdn3";

    /**
     * Written only by updateContactChatDeletedTime and read into Contact.setChatDeletedTime.
     */
    private static final String PU_CHAT_DELETED_TIME = "chatDeletedTime";
    /**
     * Same column name as AB_FAVORITE; the writers in this class use AB_FAVORITE to set it and
     * cursorToPrimoContact reads it through this constant.
     */
    private static final String PU_FAVORITE = "favorite";
    private static final String PU_INVISIBLE = "invisible";
    private static final String PU_IMAGE_URL_LARGE = "imageUrlLarge";
    private static final String PU_IMAGE_URL_SMALL = "imageUrlSmall";
    /**
     * Same column name as CH_MSG_USER_NAME, used for the owner in userStatus.
     */
    private static final String US_PRIMO_USERNAME = "myUserName";
    private static final String US_PARTNER = "partner";
    /**
     * Stored as "1" or "0"; isContactHistoryDisabled treats 1 as disabled.
     */
    private static final String US_DO_NOT_KEEP_CHAT_HISTORY = "doNotKeepChatHistory";
    private static final String US_OUR_STATUS = "ourStatus";
    private static final String SN_USERNAME = "username";
    private static final String SN_SOCIAL_TYPE = "socialType";
    private static final String PN_PHONE_NUMBER = "phoneNumber";
    private static final String PN_DISPLAY_NUMBER = "displayNumber";
    /**
     * 1-based position of a number or email in the contact's list; loadPhoneNumbers maps positions
     * 1 to 3 onto M1 to M3.
     */
    private static final String PN_RBR = "rbr";
    /**
     * 1 marks a number whose displayNumber column, not phoneNumber, is shown by
     * loadDisplayPhoneNumbers.
     */
    private static final String PN_PRIMO_NUMBER = "primoNumber";

    // chat message types
    private static final String CHAT_FILE_SHARING = "application/file_sharing";
    /**
     * File sharing, plain, announcement and HTML form the text-like set used in getRecentChats and
     * deleteChatMessagesByType; every other message type counts as non-text there.
     */
    private static final String CHAT_TYPE_PLAIN = "text/plain";
    private static final String CHAT_TYPE_ANNOUNCEMENT = "announcement";
    private static final String CHAT_TYPE_HTML = "text/html";
    private static final String CHAT_TYPE_PING = "application/ping";
    /**
     * Rows of this type are left out of every chat message query. Rows rewritten by
     * markMessageDeleted get CHAT_TYPE_NOW_DELETED instead, which those queries do not exclude, so
     * they still load with the placeholder text.
     */
    private static final String CHAT_TYPE_DELETED = "application/deleted";
    private static final String CHAT_TYPE_NOW_DELETED = "application/now_deleted";
    /**
     * Placeholder text and text message type written together by markMessageDeleted.
     */
    private static final String CHAT_TXT_DELETED = "Message was deleted";
    private static final int CHAT_TXT_DELETED_TYPE = 8;

    //voice mail
    private static final String VM_SOURCE = "source";
    /**
     * Voice mail column names; created, updated and length are stored as numbers, the rest as
     * text.
     */
    private static final String VM_LENGTH = "length";
    private static final String VM_CREATED = "created";
    private static final String VM_UPDATED = "updated";
    private static final String VM_STATUS = "status";
    private static final String VM_MESSAGE_DATA_URL = "messageDataUrl";
    private static final String VM_TRANSCRIPT = "transcript";
    private static final String VM_CALLER_NAME = "callerName";

    /**
     * Tag passed with every log entry written by logError and logInfo.
     */
    private static final String logTag = "a";

    /**
     * File name handed to SQLiteOpenHelper; it is created in the app's database directory on first
     * open.
     */
    private static final String DATABASE_NAME = "dbLocalPrimo.db";

    /**
     * Lazily created by getInstance; the same helper serves every caller.
     */
    private static PrimoDatabase instance;

    /**
     * Connection shared by all nested users; set by the first opener and closed by the last
     * closer.
     */
    private SQLiteDatabase database;

    /**
     * Number of callers currently between openDatabase and closeDatabase; 0 means the connection
     * may be closed.
     */
    private AtomicInteger openCount = new AtomicInteger();

    //get chat history only for the last 7 days
    private long recentCutoffTime = 0;

    /**
     * Private so that only getInstance creates the helper; the open helper itself does not touch
     * the file until getWritableDatabase runs.
     */
    private PrimoDatabase(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);

       // Write-ahead logging lets reads proceed while a write is in progress; it is switched on
       // only where DeviceUtils reports support.
       if (DeviceUtils.supportsWriteAheadLogging()) {

            setWriteAheadLoggingEnabled(true);

       }

    }

    /**
     * Builds the helper on first use from PrimoApplication's application context, so callers need
     * no Context of their own.
     */
    public static PrimoDatabase getInstance() {

        if (instance == null) {
            Context context = PrimoApplication.getInstance().getApplicationContext();
            instance = new PrimoDatabase(context);
            return instance;
        }

        return instance;
    }

    /**
     * Increments the nested-user count and returns the shared connection; every call must be
     * paired with closeDatabase, normally in a finally block.
     */
    public synchronized SQLiteDatabase openDatabase() {

        // Only the outermost open asks the helper for a writable connection; nested opens reuse
        // the handle already in database.
        if (openCount.incrementAndGet() == 1) {
            try {
                database = this.getWritableDatabase();
            } catch (Exception e) {
                // On failure the error is logged and the current value of database is returned,
                // which is null if no open has ever succeeded; isTableExists treats null as a
                // missing table.
                logError("openDatabase", e);
            }
        }

        return database;
    }

    /**
     * Decrements the count and closes the connection only when the outermost user leaves.
     */
    public synchronized void closeDatabase() {
        // Example: getPrimoContacts opens (count 1), each row's getAddressBookContact opens (2)
        // and closes (1), so the connection stays open until the outer cursor is done and the
        // final close brings the count to 0.
        if (openCount.decrementAndGet() == 0) {
            if (database != null)
                database.close();
        }
    }

    /**
     * Returns the seven-day cutoff computed by the last getRecentChatMessages call, or 0 if it has
     * not run.
     */
    public long getRecentCutoffTime() {
        return recentCutoffTime;
    }

    /**
     * Every statement uses IF NOT EXISTS, so onUpgrade can call this to add tables that are
     * missing without touching existing ones or their rows.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS " + chatHistoryTableSql());
        db.execSQL("CREATE TABLE IF NOT EXISTS " + primoUserTableSql());
        db.execSQL("CREATE TABLE IF NOT EXISTS " + callLogTableSql());
        db.execSQL("CREATE TABLE IF NOT EXISTS " + userStatusTableSql());
        db.execSQL("CREATE TABLE IF NOT EXISTS " + addressBookTableSql());
        db.execSQL("CREATE TABLE IF NOT EXISTS " + socialNetworkTableSql());
        db.execSQL("CREATE TABLE IF NOT EXISTS " + phoneNumberTableSql());
        db.execSQL("CREATE TABLE IF NOT EXISTS " + emailTableSql());
        db.execSQL("CREATE TABLE IF NOT EXISTS " + voiceMailTableSql());
        // Composite indexes on (id, myUserName) serve the lookups that filter a contact's rows by
        // both columns; the email table gets none.
        db.execSQL(" CREATE INDEX IF NOT EXISTS addressBook_myUserName_id ON addressBook (id, myUserName);");
        db.execSQL(" CREATE INDEX IF NOT EXISTS phoneNumber_myUserName_id ON phoneNumber (id, myUserName);");
        db.execSQL(" CREATE INDEX IF NOT EXISTS socialNetwork_myUserName_id ON socialNetwork (id, myUserName);");
    }

    /**
     * Example: upgrading 16 to 18 runs onCreate, which adds tables that are missing, then adds the
     * two image URL columns; below 16 it also adds favorite; 17 to 18 only runs onCreate. Targets
     * other than 16, 17 or 18 drop the tables and rebuild them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //if changed version check onUpgrade definition
        if (newVersion == 18) {
            // Runs first so that tables introduced in this version, such as voiceMail, exist
            // before the primoUser columns are added.
            onCreate(db);
            if (oldVersion == 16) {
                db.execSQL("ALTER TABLE " + TB_PRIMO_USER + " ADD " + PU_IMAGE_URL_LARGE + " text;");
                db.execSQL("ALTER TABLE " + TB_PRIMO_USER + " ADD " + PU_IMAGE_URL_SMALL + " text;");
            } else if (oldVersion < 16) {
                db.execSQL("ALTER TABLE " + TB_PRIMO_USER + " ADD " + PU_IMAGE_URL_LARGE + " text;");
                db.execSQL("ALTER TABLE " + TB_PRIMO_USER + " ADD " + PU_IMAGE_URL_SMALL + " text;");
                db.execSQL("ALTER TABLE " + TB_PRIMO_USER + " ADD " + PU_FAVORITE + " text;");
            }
        } else if (newVersion == 17) {
            db.execSQL("ALTER TABLE " + TB_PRIMO_USER + " ADD " + PU_IMAGE_URL_LARGE + " text;");
            db.execSQL("ALTER TABLE " + TB_PRIMO_USER + " ADD " + PU_IMAGE_URL_SMALL + " text;");
            if (oldVersion < 16) {
                db.execSQL("ALTER TABLE " + TB_PRIMO_USER + " ADD " + PU_FAVORITE + " text;");
            }
        } else if (newVersion == 16) {
            db.execSQL("ALTER TABLE " + TB_PRIMO_USER + " ADD " + PU_FAVORITE + " text;");
        } else {

            // Any other target drops these eight tables and recreates them empty, so their stored
            // chats, contacts and statuses are lost.
            db.execSQL("DROP TABLE IF EXISTS " + TB_CHAT_HISTORY);
            db.execSQL("DROP TABLE IF EXISTS " + TB_PRIMO_USER);
            db.execSQL("DROP TABLE IF EXISTS " + TB_CALL_LOG);
            db.execSQL("DROP TABLE IF EXISTS " + TB_USER_STATUS);
            db.execSQL("DROP TABLE IF EXISTS " + TB_ADDRESS_BOOK);
            db.execSQL("DROP TABLE IF EXISTS " + TB_SOCIAL_NETWORK);
            db.execSQL("DROP TABLE IF EXISTS " + TB_PHONE_NUMBER);
            db.execSQL("DROP TABLE IF EXISTS " + TB_EMAIL);

            onCreate(db);
        }
    }

    /**
     * Returns one entry per partner for the newest text-like message, plus one for the newest
     * non-text message, so a partner can appear twice; the list is not sorted. Returns null when
     * the table is missing.
     */
    public List<CallHistory> getRecentChats() {
        if (isTableExists(TB_CHAT_HISTORY, true)) {
            List<CallHistory> recentItems = new ArrayList<CallHistory>();
            String myUserName = AccountManager2.getInstance().getUsername2();
            // Relies on SQLite's rule that with a single max() aggregate the other selected
            // columns come from the row holding the maximum. Example: plain messages to a partner
            // at times 100 and 250 yield one row, the one at 250, with maxTime 250.
            String sql = "select max(" + CH_MSG_DATETIME + ") maxTime , * from " + TB_CHAT_HISTORY + " a where a." + CH_MSG_MESSAGE_TYPE + " in('" + CHAT_FILE_SHARING + "','" + CHAT_TYPE_PLAIN + "','" +CHAT_TYPE_ANNOUNCEMENT +"','" +CHAT_TYPE_HTML+ "')"
                    + " and a." + CH_MSG_USER_NAME + " = '" + myUserName + "' group by ("+CH_MSG_PARTNER+") ";

            ArrayList<CallHistory> items = queryRecentItems(sql);
            if (items != null) {
                recentItems.addAll(items);
            }
            //select only the latest non-text message for each partner

            sql = "select a1.* from " + TB_CHAT_HISTORY + " a1" +
            " where a1." + CH_MSG_MESSAGE_TYPE + " not in('" + CHAT_FILE_SHARING + "','" + CHAT_TYPE_PLAIN + "','" +CHAT_TYPE_ANNOUNCEMENT +"','" +CHAT_TYPE_HTML+ "')"
            + " and a1." + CH_MSG_USER_NAME + " = '" + myUserName + "' and a1." + CH_MSG_DATETIME + " <= " + "(select MAX(" + CH_MSG_DATETIME + ") from " + TB_CHAT_HISTORY + " ch where ch." + CH_MSG_MESSAGE_TYPE + " not in ('" + CHAT_FILE_SHARING + "','" + CHAT_TYPE_PLAIN + "','" +CHAT_TYPE_ANNOUNCEMENT +"','" +CHAT_TYPE_HTML+ "')" +
            "  and a1." + CH_MSG_USER_NAME + " = ch." + CH_MSG_USER_NAME + " and a1." + CH_MSG_PARTNER + " = ch." + CH_MSG_PARTNER + ")" +
            " and a1." + CH_MSG_DATETIME + " >= (select MIN(" + CH_MSG_DATETIME + ") from " +
            "(select ch1." + CH_MSG_DATETIME + " from "+ TB_CHAT_HISTORY + " ch1" +
             " where ch1." + CH_MSG_MESSAGE_TYPE + " not in ('" + CHAT_FILE_SHARING + "','" + CHAT_TYPE_PLAIN + "','" +CHAT_TYPE_ANNOUNCEMENT +"','" +CHAT_TYPE_HTML+ "')" +
            " and a1." + CH_MSG_USER_NAME + " = ch1." + CH_MSG_USER_NAME + " and a1." + CH_MSG_PARTNER + " = ch1." + CH_MSG_PARTNER +
            " order by "+ CH_MSG_DATETIME + " DESC LIMIT 1))";
            // The two bounds above hold a1.datetime both at or below the partner's newest non-text
            // time and at or above that same single newest time, so only rows equal to it remain.
            // Example: non-text rows at 50 and 300 give just the row at 300; two rows both at 300
            // would both come back.
            items = queryRecentItems(sql);
            if (items != null) {
                recentItems.addAll(items);
            }
            // The text-like rows come first, then the non-text rows; callers must sort or merge by
            // timestamp themselves.
            return recentItems;
        }
        return null;
    }

    /**
     * Turns each row into a CallHistory holding a single CallRecord; returns null rather than a
     * partial list when the query fails.
     */
    private ArrayList<CallHistory> queryRecentItems(String sql) {

        ArrayList<CallHistory> recentChats = new ArrayList<CallHistory>();

        Cursor cursor = null;
        SQLiteDatabase db;
        try {
            db = openDatabase();
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CallHistory callHistory = new CallHistory();
                    // The partner is used as name, subject and carrier of the entry.
                    String name = cursor.getString(cursor.getColumnIndex(CH_MSG_PARTNER));
                    callHistory.setName(name);
                    callHistory.setNote(cursor.getString(cursor.getColumnIndex(CH_MSG_MESSAGE)));
                    CallRecord record = new CallRecord();
                    String messageType = cursor.getString(cursor.getColumnIndex(CH_MSG_MESSAGE_TYPE));
                    // Picks the record type: ping gives 7, plain text gives 6, and file sharing or
                    // any other or null type takes the stored textMsgType.
                    if (messageType != null) {
                        if (messageType.equalsIgnoreCase(CHAT_TYPE_PING)) {
                            record.setType(7);
                            record.setNumber(cursor.getString(cursor.getColumnIndex(CH_MSG_MESSAGE)));
                        } else if (messageType.equalsIgnoreCase(CHAT_TYPE_PLAIN)) {
                            record.setType(6);
                            record.setNumber(cursor.getString(cursor.getColumnIndex(CH_MSG_MESSAGE)));
                        } else if (messageType.equalsIgnoreCase(CHAT_FILE_SHARING)) {
                            // For file sharing the message body is not shown; both record and note
                            // get a localised sent or received text chosen by the myMsg flag.
                            record.setType(cursor.getInt(cursor.getColumnIndex(CH_MSG_TEXT_MSG_TYPE)));
                            int myMsg = cursor.getInt(cursor.getColumnIndex(CH_MSG_MY_MSG));
                            // myMsg 1 marks a message this account sent.
                            if (myMsg == 1) {
                                record.setNumber(PrimoApplication.getInstance().getString(R.string.chat_txt_file_sent));
                                callHistory.setNote(PrimoApplication.getInstance().getString(R.string.chat_txt_file_sent));
                            } else {
                                record.setNumber(PrimoApplication.getInstance().getString(R.string.chat_txt_file_received));
                                callHistory.setNote(PrimoApplication.getInstance().getString(R.string.chat_txt_file_received));
                            }
                        } else {
                            record.setType(cursor.getInt(cursor.getColumnIndex(CH_MSG_TEXT_MSG_TYPE)));
                            record.setNumber(cursor.getString(cursor.getColumnIndex(CH_MSG_MESSAGE)));
                        }
                    } else {
                        record.setType(cursor.getInt(cursor.getColumnIndex(CH_MSG_TEXT_MSG_TYPE)));
                        record.setNumber(cursor.getString(cursor.getColumnIndex(CH_MSG_MESSAGE)));
                    }

                    // The record's contact name holds the callId and its location holds the
                    // message id, so readers must take those fields back out under these names.
                    record.setContactName(cursor.getString(cursor.getColumnIndex("callId")));
                    record.setLocation(cursor.getString(cursor.getColumnIndex(CH_MSG_MESSAGE_ID)));
                    record.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
                    // datetime is compared elsewhere with millisecond times, and new Date(long)
                    // takes milliseconds since the epoch.
                    long datetime = cursor.getLong(cursor.getColumnIndex(CH_MSG_DATETIME));
                    record.setDate(new Date(datetime));
                    record.setCarrier(name);

                    callHistory.setTimestamp(datetime);
                    callHistory.getRecords().add(record);
                    callHistory.setSubject(name);
                    recentChats.add(callHistory);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            // The SQL is logged with the error; getRecentChats checks for the null return.
            logError("getRecentItemsFromQuery sql is " + sql, e);
            return null;
        } finally {
            if (cursor != null) cursor.close();
            closeDatabase();
        }
        return recentChats;
    }

    /**
     * Returns up to numberOfRows messages with any of the given partners strictly between minTime
     * and maxTime, newest first; null when the list is null or empty or the table is missing.
     */
    public ArrayList<ChatMessage2> getChatMessagesForPartners(List<String> partners, int numberOfRows, long maxTime, long minTime) {
        if (isTableExists(TB_CHAT_HISTORY, true) && partners != null && !partners.isEmpty()) {
            int i = 0;
            String myUserName = AccountManager2.getInstance().getUsername2();
            // args[0] binds the owner and args[1..n] bind the partners, matching the order of
            // placeholders in the SQL.
            String[] args = new String[partners.size() + 1];
            args[0] = myUserName;
            String partnerList = " in (";
            for (String partner : partners) {
                // Example: partners ["a","b"] build " in (?,? )" with args [owner, "a", "b"].
                partnerList += "" + ((i == 0) ? "" : ",") + "?";
                i++;
                args[i] = partner;
            }
            partnerList += " )";
            // Both time bounds are exclusive and are concatenated as numbers; deleted-type rows
            // are skipped.
            String sql = "select * from " + TB_CHAT_HISTORY + " where " + CH_MSG_USER_NAME + " = ? and " + " " + CH_MSG_PARTNER + " " + partnerList + " and " + CH_MSG_DATETIME + " < " + maxTime + " " + " and " + CH_MSG_DATETIME + " > " + minTime + " and " + CH_MSG_MESSAGE_TYPE + " <> '" + CHAT_TYPE_DELETED + "' ";
            sql += "  order by " + CH_MSG_DATETIME + " DESC ";
            sql += " LIMIT " + numberOfRows + " ;";
            return queryChatMessages(myUserName, sql, args);

        }
        return null;
    }

    /**
     * Loads the recent messages of every chat partner of the current account; returns null when
     * the table is missing.
     */
    public ArrayList<ChatMessage2> getRecentChatMessages() {
        if (isTableExists(TB_CHAT_HISTORY, true)) {
            String myUserName = AccountManager2.getInstance().getUsername2();
            String sql;
            // 604800000 ms = 7 × 24 × 3600 × 1000, seven days before now; the value is kept for
            // getRecentCutoffTime.
            recentCutoffTime = DateTimeUtils.utcTimeMillis() - 604800000L;
            List<String> chatPartners = getChatPartners(myUserName);
            // Without a partner list, all non-deleted messages newer than the cutoff are returned,
            // oldest first.
            if (chatPartners == null || chatPartners.isEmpty()) {
                sql = "select * from " + TB_CHAT_HISTORY + " where " + CH_MSG_USER_NAME + " = ? and " + CH_MSG_DATETIME + " > " + recentCutoffTime + " and " + CH_MSG_MESSAGE_TYPE + " <> '" + CHAT_TYPE_DELETED + "'";
                sql += " order by " + CH_MSG_DATETIME + ";";
                return queryChatMessages(myUserName, sql, new String[]{myUserName});
            } else {
                ArrayList<ChatMessage2> recentChats = new ArrayList<ChatMessage2>();
                for (String partner : chatPartners) {
                    // With partners, each partner gets its newest 40 messages regardless of the
                    // cutoff, newest first within that partner. Example: three partners give up to
                    // 120 messages grouped by partner.
                    sql = "select * from " + TB_CHAT_HISTORY + " where " + CH_MSG_USER_NAME + " = ? and " + CH_MSG_PARTNER + " = ?  and " + CH_MSG_MESSAGE_TYPE + " <> '" + CHAT_TYPE_DELETED + "'";
                    sql += " order by " + CH_MSG_DATETIME + " DESC ";
                    sql += "LIMIT 40;";
                    ArrayList<ChatMessage2> messages = queryChatMessages(myUserName, sql, new String[]{myUserName, partner});
                    if (messages != null) {
                        recentChats.addAll(messages);
                    }
                }
                return recentChats;
            }
        }
        return null;
    }

    /**
     * Lists distinct partners with at least one non-deleted message; null on error, which makes
     * getRecentChatMessages take its cutoff branch.
     */
    private List<String> getChatPartners(String myUserName) {
        if (isTableExists(TB_CHAT_HISTORY, true)) {
            List<String> partners = new ArrayList<String>();
            String sql;
            SQLiteDatabase db;
            sql = "SELECT distinct " + CH_MSG_PARTNER + " from "+TB_CHAT_HISTORY + " where  "+CH_MSG_MESSAGE_TYPE+" <> '" + CHAT_TYPE_DELETED + "' and " + CH_MSG_USER_NAME + " = ? ";
            Cursor cursor = null;
            try {
                db = openDatabase();
                cursor = db.rawQuery(sql, new String[]{myUserName});
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String chatPartner = cursor.getString(cursor.getColumnIndex(CH_MSG_PARTNER));
                        partners.add(chatPartner);

                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                logError("getAllPartnersInChat " + sql, e);
                return null;
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }

            return partners;
        }
        return null;
    }

    /**
     * Same as the three-argument form with no bind arguments, for SQL that has no placeholders.
     */
    private ArrayList<ChatMessage2> queryChatMessages(String myUserName, String sql) {
        return queryChatMessages(myUserName, sql, null);
    }

    /**
     * Maps every row to a ChatMessage2, rebuilding from and to from the myMsg direction; errors
     * are logged and the rows read so far are returned, never null.
     */
    private ArrayList<ChatMessage2> queryChatMessages(String myUserName, String sql, String[] selectionArgs) {
        ArrayList<ChatMessage2> recentChats = new ArrayList<ChatMessage2>();

        Cursor cursor = null;
        SQLiteDatabase db;
        ChatMessage2 chatMessage = null;
        try {
            db = openDatabase();
            cursor = db.rawQuery(sql, selectionArgs);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    chatMessage = new ChatMessage2();
                    chatMessage.setId(cursor.getString(cursor.getColumnIndex(CH_MSG_MESSAGE_ID)));
                    chatMessage.setCallId(cursor.getString(cursor.getColumnIndex("callId")));
                    chatMessage.setDuration((int) cursor.getLong(cursor.getColumnIndex("duration")));
                    int myMsg = cursor.getInt(cursor.getColumnIndex(CH_MSG_MY_MSG));
                    chatMessage.setMyMessage(myMsg);
                    // Outgoing rows go from the owner to the partner, incoming rows the other way
                    // round.
                    if (myMsg == 1) {
                        chatMessage.setTo(cursor.getString(cursor.getColumnIndex(CH_MSG_PARTNER)));
                        chatMessage.setFrom(myUserName);
                    } else {
                        chatMessage.setFrom(cursor.getString(cursor.getColumnIndex(CH_MSG_PARTNER)));
                        chatMessage.setTo(myUserName);
                    }
                    // The message type string (such as text/plain) goes back into the message's
                    // format.
                    chatMessage.setFormat(cursor.getString(cursor.getColumnIndex(CH_MSG_MESSAGE_TYPE)));
                    chatMessage.setMsg(cursor.getString(cursor.getColumnIndex(CH_MSG_MESSAGE)));
                    long datetime = cursor.getLong(cursor.getColumnIndex(CH_MSG_DATETIME));
                    chatMessage.setUserTime(cursor.getLong(cursor.getColumnIndex(CH_MSG_USER_TIME)));
                    chatMessage.setDeliveredTime(cursor.getLong(cursor.getColumnIndex(CH_MSG_DELIVERY_TIME)));
                    chatMessage.setNeedReadStatus(cursor.getInt(cursor.getColumnIndex(CH_MSG_NEED_STATUS_TIME)) == 1);
                    chatMessage.setTimestamp(datetime);

                    // The time string is the same epoch-millisecond value in decimal.
                    chatMessage.setTime(datetime + "");
                    chatMessage.setStatus(cursor.getString(cursor.getColumnIndex(CH_MSG_STATUS)));

                    chatMessage.setMsgType(cursor.getInt(cursor.getColumnIndex(CH_MSG_TEXT_MSG_TYPE)));
                    chatMessage.setMsgOneLinkOnly(cursor.getInt(cursor.getColumnIndex(CH_MSG_TEXT_MSG_ONE_LINK)) == 1);
                    chatMessage.setMsgLink(cursor.getString(cursor.getColumnIndex(CH_MSG_MSG_LINK)));

                    // A preview object is attached to every message, with its type taken from
                    // textMsgType; its fields are null when no preview was stored.
                    EmbedlyResponse embedly = new EmbedlyResponse();
                    embedly.setType(cursor.getInt(cursor.getColumnIndex(CH_MSG_TEXT_MSG_TYPE)));
                    embedly.setTitle(cursor.getString(cursor.getColumnIndex(CH_MSG_TEXT_MSG_TITLE)));
                    embedly.setDescription(cursor.getString(cursor.getColumnIndex(CH_MSG_TEXT_MSG_DESC)));
                    embedly.setLink(cursor.getString(cursor.getColumnIndex(CH_MSG_TEXT_MSG_LINK)));
                    embedly.setThumbnailUrl(cursor.getString(cursor.getColumnIndex(CH_MSG_TEXT_MSG_THUMBNAIL_URL)));
                    chatMessage.setEmbedlyResponse(embedly);
                    chatMessage.setError(cursor.getString(cursor.getColumnIndex(CH_MSG_ERROR)));

                    recentChats.add(chatMessage);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            // The list returned after an error holds only the rows mapped before it.
            logError("getChatMessagesFromQuery", e);
        } finally {
            if (cursor != null) cursor.close();
            closeDatabase();
        }

        return recentChats;
    }

    /**
     * Returns the stored datetime of the given message for this account, or 0 when there is no
     * such row or the table is missing.
     */
    public long getLastMessageTime(String messageId) {
        if (isTableExists(TB_CHAT_HISTORY, true)) {
            long lastMessageTime = 0;
            String myUserName = AccountManager2.getInstance().getUsername2();
            // messageId is the table's primary key, so at most one row can match.
            String sql = "select " + CH_MSG_DATETIME + " from " + TB_CHAT_HISTORY + " where " + CH_MSG_USER_NAME + " = ? and " + CH_MSG_MESSAGE_ID + " = ? order by " + CH_MSG_DATETIME + " DESC limit 1;";

            Cursor cursor = null;
            SQLiteDatabase db;
            try {
                db = openDatabase();
                cursor = db.rawQuery(sql, new String[]{myUserName, messageId});
                if (cursor != null && cursor.moveToFirst()) {
                    lastMessageTime = cursor.getLong(cursor.getColumnIndex(CH_MSG_DATETIME));
                }
            } catch (Exception e) {
                logError("getMyLastMessageTime", e);
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
            return lastMessageTime;
        }
        return 0;
    }

    /**
     * Saves one message for this account and returns its row id, or -1 when saving is off, history
     * is disabled for the partner, the id already exists, or the insert fails.
     */
    public long insertChatMessage(ChatMessage2 chatMessage, boolean outgoingMessage) {
        long savedRows = -1;
        // The user preference gates all chat storage; with it off nothing is written.
        if (UserPreferences.getInstance().isChatHistorySaved()) {
            String myPartner;
            if (outgoingMessage) {
                myPartner = chatMessage.getTo();
            } else {
                myPartner = chatMessage.getFrom();
            }
            // The partner is the recipient of an outgoing message and the sender of an incoming
            // one; ContactCache can switch history off per partner.
            if (!ContactCache.getInstance().isHistoryDisabled(myPartner)) {
                String myUsername = AccountManager2.getInstance().getUsername2();
                SQLiteDatabase db;
                ContentValues newValues;
                try {
                    db = openDatabase();
                    newValues = new ContentValues();
                    newValues.put(CH_MSG_MESSAGE_ID, chatMessage.getId());
                    newValues.put("callId", chatMessage.getCallId());
                    newValues.put("duration", chatMessage.getDuration());
                    newValues.put(CH_MSG_USER_NAME, myUsername);
                    if (outgoingMessage) {
                        newValues.put(CH_MSG_PARTNER, chatMessage.getTo());
                    } else {
                        newValues.put(CH_MSG_PARTNER, chatMessage.getFrom());
                    }
                    newValues.put(CH_MSG_MESSAGE, chatMessage.getMsg());
                    // Android binds a Boolean as 1 or 0, matching the myMsg == 1 checks on read.
                    newValues.put(CH_MSG_MY_MSG, outgoingMessage);
                    newValues.put(CH_MSG_MESSAGE_TYPE, chatMessage.getFormat());
                    newValues.put(CH_MSG_DATETIME, chatMessage.getTimestamp());
                    // A message from the first fetch is marked delivered at its own timestamp, so
                    // updateChatMessageReceived, which only touches rows with delivery time 0,
                    // leaves it alone.
                    newValues.put(CH_MSG_DELIVERY_TIME, chatMessage.isFirstFetch() ? chatMessage.getTimestamp() : chatMessage.getDeliveredTime());
                    newValues.put(CH_MSG_NEED_STATUS_TIME, (chatMessage.isNeedReadStatus() ? "1" : "0"));
                    newValues.put(CH_MSG_USER_TIME, chatMessage.getUserTime());
                    newValues.put(CH_MSG_STATUS, chatMessage.getStatus());
                    newValues.put(CH_MSG_TEXT_MSG_TYPE, chatMessage.getMsgType());
                    newValues.put(CH_MSG_ERROR, chatMessage.getError());
                    newValues.put(CH_MSG_TEXT_MSG_ONE_LINK, (chatMessage.isMsgOneLinkOnly() ? "1" : "0"));
                    newValues.put(CH_MSG_MSG_LINK, chatMessage.getMsgLink());
                    // Preview columns are written only when a preview is present; otherwise they
                    // stay NULL.
                    if (chatMessage.getEmbedlyResponse() != null) {
                        newValues.put(CH_MSG_TEXT_MSG_TITLE, chatMessage.getEmbedlyResponse().getTitle());
                        newValues.put(CH_MSG_TEXT_MSG_DESC, chatMessage.getEmbedlyResponse().getDescription());
                        newValues.put(CH_MSG_TEXT_MSG_LINK, chatMessage.getEmbedlyResponse().getLink());
                        newValues.put(CH_MSG_TEXT_MSG_THUMBNAIL_URL, chatMessage.getEmbedlyResponse().getThumbnailUrl());
                    }
                    // CONFLICT_IGNORE makes a duplicate message id return -1 and keep the existing
                    // row unchanged.
                    savedRows = db.insertWithOnConflict(TB_CHAT_HISTORY, null, newValues, SQLiteDatabase.CONFLICT_IGNORE);
                    logInfo("inserted chat message " + chatMessage.writeString());

                } catch (Exception e) {
                    logError("insertChatHistory", e);
                    return -1;
                } finally {
                    closeDatabase();
                }
                return savedRows;
            }
        }
        return -1;
    }

    /**
     * Deletes this account's messages with a partner that are older than dateTime; returns false
     * only when the statement throws, not when nothing matched.
     */
    public boolean deleteChatMessagesForContact(String partnerId, String dateTime) {
        String myUserName = AccountManager2.getInstance().getUsername2();
        String sql;
        SQLiteDatabase db;
        try {
            db = openDatabase();
            sql = "delete from " + TB_CHAT_HISTORY + "  where " + CH_MSG_USER_NAME + " = ? and " + CH_MSG_PARTNER + " = ? and " + CH_MSG_DATETIME + " < ?;";

            // dateTime is bound as text; the datetime column, declared long, has NUMERIC affinity,
            // so SQLite converts a numeric string before comparing. Example: "1700" removes rows
            // with datetime below 1700.
            db.execSQL(sql, new Object[]{myUserName, partnerId, dateTime});

        } catch (Exception e) {
            logError("deleteChatHistoryForContact", e);
            return false;
        } finally {
            closeDatabase();
        }

        return true;
    }

    /**
     * With includedInList true, deletes the partner's text-like messages; with false, deletes
     * every other type. Returns false only on an exception.
     */
    public boolean deleteChatMessagesByType(String partnerId, boolean includedInList) {
        String myUserName = AccountManager2.getInstance().getUsername2();
        String sql;
        SQLiteDatabase db;
        try {
            db = openDatabase();
            // Example: includedInList false builds "messageType not in (...)", removing pings and
            // other non-text rows but keeping plain, HTML, announcement and file sharing rows.
            sql = "delete from " + TB_CHAT_HISTORY + "  where " + CH_MSG_USER_NAME + " = ? and " + CH_MSG_PARTNER + " = ? "+
                    " and " + CH_MSG_MESSAGE_TYPE + " " + (includedInList ? " " : "not")+" in ('"+CHAT_FILE_SHARING + "','" + CHAT_TYPE_PLAIN + "','" + CHAT_TYPE_ANNOUNCEMENT + "','" + CHAT_TYPE_HTML + "');";

            db.execSQL(sql, new Object[]{myUserName, partnerId});

        } catch (Exception e) {
            logError("deleteChatHistoryForContact 1", e);
            return false;
        } finally {
            closeDatabase();
        }

        return true;
    }

    /**
     * Looks the name up in sqlite_master; returns false when the connection is null, the name is
     * absent, or the query throws.
     */
    public boolean isTableExists(String tableName, boolean openDb) {
        Cursor cursor = null;
        boolean exists = false;
        String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'";
        SQLiteDatabase db;
        try {
            db = openDatabase();
            // A null connection means openDatabase failed; the finally block still balances the
            // count.
            if (db == null) return false;
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getCount() > 0) {
                    exists = true;
                }
            }
        } catch (Exception e) {
            logError("isTableExists", e);
        } finally {
            if (cursor != null) cursor.close();
            closeDatabase();
        }
        return exists;
    }

    /**
     * Returns this account's messages with the partner whose text contains searchText and whose
     * datetime is below maxTime; null when the table is missing.
     */
    public ArrayList<ChatMessage2> searchChatMessages(String partner, String searchText, long maxTime) {
        ArrayList<ChatMessage2> chatMessages = null;
        if (isTableExists(TB_CHAT_HISTORY, true)) {
            String myUserName = AccountManager2.getInstance().getUsername2();
            String sql;
            // LIKE in SQLite ignores ASCII case by default, and % or _ inside the search text act
            // as wildcards. No ORDER BY is given, so the row order is whatever SQLite returns.
            sql = "select * from " + TB_CHAT_HISTORY + " where " + CH_MSG_USER_NAME + " = ? and " + CH_MSG_PARTNER + " = ?" + " and " + CH_MSG_MESSAGE + " like '%' || ? || '%'" + "  and " + CH_MSG_DATETIME + " < " + maxTime + ";";
            // String.valueOf turns a null search text into the word "null".
            return queryChatMessages(myUserName, sql, new String[]{myUserName, partner, String.valueOf(searchText)});
        }
        return chatMessages;
    }

    /**
     * Replaces a message's text and types with the deleted placeholder; returns false only when
     * the statement throws.
     */
    public boolean markMessageDeleted(String dateTime) {
        String sql;
        SQLiteDatabase db;
        try {
            db = openDatabase();
            // Rows are matched by datetime alone, across every account and partner, and dateTime
            // is placed into the SQL as it is given.
            sql = "update " + TB_CHAT_HISTORY + " set " + CH_MSG_MESSAGE + " = '" + CHAT_TXT_DELETED + "', " + CH_MSG_TEXT_MSG_TYPE + " = " + CHAT_TXT_DELETED_TYPE + ", " + CH_MSG_MESSAGE_TYPE + " = '" + CHAT_TYPE_NOW_DELETED + "' where " + CH_MSG_DATETIME + " = " + dateTime + ";";
            db.execSQL(sql);
        } catch (Exception e) {
            logError("updateChatMessageWithDeleteText", e);
            return false;
        } finally {
            closeDatabase();
        }
        return true;
    }

    /**
     * Sets the error, text message type and link of one message found by owner and message id.
     */
    public void updateFileShareMessage(ChatMessage2 chatMessage, String link) {
        SQLiteDatabase db;
        try {
            db = openDatabase();
            String myUserName = AccountManager2.getInstance().getUsername2();
            ContentValues newValues = new ContentValues();
            // An empty error is written as NULL so the column is cleared rather than holding "".
            newValues.put(CH_MSG_ERROR, (chatMessage.getError() == null || chatMessage.getError().isEmpty() ? null : chatMessage.getError()));
            newValues.put(CH_MSG_TEXT_MSG_TYPE, chatMessage.getMsgType());
            newValues.put(CH_MSG_MSG_LINK, link);
            db.update(TB_CHAT_HISTORY, newValues, " " + CH_MSG_USER_NAME + " = ?  and  " + CH_MSG_MESSAGE_ID + " = ?", new String[]{myUserName, chatMessage.getId()});

        } catch (Exception e) {
            logError("updateFileShareMessage", e);
        } finally {
            closeDatabase();
        }
    }

    /**
     * Same as updateFileShareMessage but leaves the link column unchanged.
     */
    public void updateFileShareMessageType(ChatMessage2 chatMessage) {
        SQLiteDatabase db;
        try {
            db = openDatabase();
            String myUserName = AccountManager2.getInstance().getUsername2();
            ContentValues newValues = new ContentValues();
            newValues.put(CH_MSG_ERROR, (chatMessage.getError() == null || chatMessage.getError().isEmpty() ? null : chatMessage.getError()));
            newValues.put(CH_MSG_TEXT_MSG_TYPE, chatMessage.getMsgType());
            db.update(TB_CHAT_HISTORY, newValues, " " + CH_MSG_USER_NAME + " = ?  and  " + CH_MSG_MESSAGE_ID + " = ?", new String[]{myUserName, chatMessage.getId()});

        } catch (Exception e) {
            logError("updateFileShareMessageType", e);
        } finally {
            closeDatabase();
        }
    }

    /**
     * Plain insert of one status row; the table has no unique constraint, so calling it twice for
     * a partner stores two rows. Returns the row id or -1.
     */
    public long insertUserStatus(Contact contact) {
        SQLiteDatabase db;
        ContentValues newValues;
        long rowStatus = -1;
        try {
            db = openDatabase();
            newValues = new ContentValues();
            newValues.put(US_PRIMO_USERNAME, AccountManager2.getInstance().getUsername2());
            newValues.put(US_PARTNER, contact.getAddress());
            newValues.put(US_DO_NOT_KEEP_CHAT_HISTORY, contact.isDoNotKeepHistory() ? "1" : "0");
            newValues.put(US_OUR_STATUS, contact.getRank());
            rowStatus = db.insert(TB_USER_STATUS, null, newValues);
        } catch (Exception e) {
            logError("insertUserStatus", e);
        } finally {
            closeDatabase();
        }
        return rowStatus;
    }

    /**
     * Update-then-insert: writes rank and history flag for the partner, and inserts a new row when
     * no row was updated.
     */
    public void updateUserStatus(Contact contact) {
        SQLiteDatabase db;
        ContentValues newValues;
        int updateRow = 0;
        try {
            db = openDatabase();
            newValues = new ContentValues();
            newValues.put(US_OUR_STATUS, contact.getRank());
            newValues.put(US_DO_NOT_KEEP_CHAT_HISTORY, contact.isDoNotKeepHistory() ? "1" : "0");
            String where = "  " + US_PRIMO_USERNAME + " = ? and " + US_PARTNER + " = ? ;";
            updateRow = db.update(TB_USER_STATUS, newValues, where, new String[]{AccountManager2.getInstance().getUsername2(), contact.getAddress()});

        } catch (Exception e) {
            logError("updateUserStatus", e);
        } finally {
            closeDatabase();
        }
        // updateRow is also 0 after an exception, so a failed update falls through to an insert
        // attempt.
        if (updateRow == 0) {
            insertUserStatus(contact);
        }

    }

    /**
     * Returns true when the stored history flag for this contact is 1; false when there is no row
     * or the query fails.
     */
    public boolean isContactHistoryDisabled(String contactId) {
        Cursor cursor = null;
        boolean historyDisabled = false;
        if (isTableExists(TB_CALL_LOG, true)) {
            String myUserName = AccountManager2.getInstance().getUsername2();
            SQLiteDatabase db;
            // When several rows match, the loop keeps the flag of the last one read.
            String sql = "select * from " + TB_USER_STATUS + " where " + US_PRIMO_USERNAME + " = ? and " + US_PARTNER + " = ? ;";
            try {
                db = openDatabase();
                cursor = db.rawQuery(sql, new String[]{myUserName, contactId});
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int userStatus = cursor.getInt(cursor.getColumnIndex(US_DO_NOT_KEEP_CHAT_HISTORY));
                        if (userStatus == 1) {
                            historyDisabled = true;
                        } else {
                            historyDisabled = false;
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                logError("isContactHistoryDisabled", e);
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }

        }
        return historyDisabled;
    }

    /**
     * Returns the stored rank of the first matching status row, or 0 when none exists or the table
     * is missing.
     */
    public int getUserStatus(String contactId) {
        Cursor cursor = null;

        int userStatus = 0;
        if (isTableExists(TB_USER_STATUS, true)) {
            String myUserName = AccountManager2.getInstance().getUsername2();
            SQLiteDatabase db;
            String sql = "select * from " + TB_USER_STATUS + " where " + US_PRIMO_USERNAME + " = ?" + " and " + US_PARTNER + " = ? ;";
            try {
                db = openDatabase();
                cursor = db.rawQuery(sql, new String[]{myUserName, contactId});
                if (cursor != null && cursor.moveToFirst()) {
                    userStatus = cursor.getInt(cursor.getColumnIndex(US_OUR_STATUS));
                }
            } catch (Exception e) {
                logError("getUserStatus", e);
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
        }
        return userStatus;
    }

    /**
     * Writes the favorite value for the primo user with that username under this account; null is
     * stored as the string "false".
     */
    public boolean updatePrimoUserFavorite(String userName, String favorite) {
        String sql;
        SQLiteDatabase db;
        try {
            String myUserName = AccountManager2.getInstance().getUsername2();
            db = openDatabase();
            sql = "update " + TB_PRIMO_USER + " set " + AB_FAVORITE + " = ? where " + PU_PRIMO_USERNAME + " = ? and " + CH_MSG_USER_NAME + " = ?;";
            db.execSQL(sql, new Object[]{(favorite == null? "false" : favorite), userName, myUserName});
        } catch (Exception e) {
            logError("updatePrimoUserFavorite", e);
            return false;
        } finally {
            closeDatabase();
        }
        return true;
    }

    /**
     * Inserts the address book row and, only if that succeeds, its phone numbers, emails and
     * social names; errors are logged and swallowed.
     */
    public void insertAddressBookContact(ContactEntry contactEntry, long checkedTime, boolean deviceContact) {

            if (contactEntry != null) {

                String myUsername = AccountManager2.getInstance().getUsername2();
                SQLiteDatabase db;
                ContentValues newValues;
                long savedRows;
                try {
                    db = openDatabase();
                    newValues = new ContentValues();
                    newValues.put(CH_MSG_USER_NAME, myUsername);
                    newValues.put(AB_ID, contactEntry.getCo());
                    newValues.put(AB_FIRST_NAME, contactEntry.getFn());
                    newValues.put(AB_LAST_NAME, contactEntry.getLn());
                    newValues.put(AB_MIDDLE_NAME, contactEntry.getMn());
                    newValues.put(AB_BIRTHDAY, contactEntry.getDb());
                    newValues.put(AB_RESIDENCE_CITY, contactEntry.getRc());
                    newValues.put(AB_RESIDENCE_COUNTRY, contactEntry.getCr());
                    newValues.put(AB_RESIDENCE_STATE, contactEntry.getSr());
                    newValues.put(AB_ZIP_CODE, contactEntry.getZi());
                    newValues.put(AB_FAVORITE, contactEntry.getFa());
                    newValues.put(AB_PHONE_CONTACT_ID, contactEntry.getUserId());
                    newValues.put(PU_DELETED, contactEntry.isDeleted() ? 1 : 0);
                    newValues.put("deviceContact", deviceContact ? 1 : 0);
                    newValues.put(CH_MSG_LAST_TIME, checkedTime);
                    savedRows = db.insert(TB_ADDRESS_BOOK, null, newValues);
                    // insert returns -1 on failure; the child inserts open and close the
                    // connection themselves, but the count kept by this method leaves it open.
                    if (savedRows > -1) {
                        insertPhoneNumbers(contactEntry);
                        insertEmails(contactEntry);
                        if (contactEntry.getSocial() != null && !contactEntry.getSocial().isEmpty()) {
                            insertSocialNetworks(contactEntry.getCo(), contactEntry.getSocial());
                        }
                    }
                } catch (Exception e) {
                    logError("insertAdressBookContactFromPhoneBook", e);
                } finally {
                    closeDatabase();
                }
            }

    }

    /**
     * Inserts a primo user row with all profile fields and deleted set to 0, then its social
     * names; errors are logged and swallowed.
     */
    public void insertPrimoContact(com.ba.mobile.android.primo.contacts.Contact primoContact, long checkedTime) {
        if (primoContact != null) {

            String myUsername = AccountManager2.getInstance().getUsername2();
            SQLiteDatabase db;
            ContentValues newValues;
            long savedRows;
            try {
                db = openDatabase();
                newValues = new ContentValues();
                newValues.put(CH_MSG_USER_NAME, myUsername);
                newValues.put(AB_ID, primoContact.getCo());
                newValues.put(PU_PHONE_AB_ID, primoContact.getPhoneAbId());
                newValues.put(PU_PRIMO_TIME, checkedTime);
                newValues.put(PU_EMAIL, primoContact.getEm());
                newValues.put(PU_FIRST_NAME, primoContact.getFn());
                newValues.put(PU_LAST_NAME, primoContact.getLn());
                newValues.put(PU_MIDDLE_NAME, primoContact.getMn());
                // The display name falls back to the username when the contact has no full name.
                newValues.put(PU_DISPLAY_NAME, (primoContact.getContactFullName() != null ? primoContact.getContactFullName() : primoContact.getUserName()));
                newValues.put(PU_BIRTHDAY, primoContact.getDb());
                newValues.put(PU_RESIDENCE_CITY, primoContact.getRc());
                newValues.put(PU_RESIDENCE_COUNTRY, primoContact.getCr());
                newValues.put(PU_HOME_CITY, primoContact.getHc());
                newValues.put(PU_HOME_COUNTRY, primoContact.getCh());
                newValues.put(PU_LOCATION_HOME, primoContact.getLo());
                newValues.put(PU_HOME_LONGITUDE, primoContact.getLg());
                newValues.put(PU_HOME_LATITUDE, primoContact.getLt());
                newValues.put(PU_LOCATION_RESIDENCE, primoContact.getLr());
                newValues.put(PU_RESIDENCE_LONGITUDE, primoContact.getRo());
                newValues.put(PU_RESIDENCE_LATITUDE, primoContact.getRa());
                newValues.put(PU_IXNX, primoContact.getIx());
                newValues.put(PU_DID, primoContact.getDeviceId());
                newValues.put(PU_MSISDN1, primoContact.getM1());
                newValues.put(PU_MSISDN2, primoContact.getM2());
                newValues.put(PU_MSISDN3, primoContact.getM3());
                newValues.put(PU_PRIMO_USERNAME, primoContact.getUserName());
                newValues.put(PU_INVISIBLE, primoContact.getIn());
                newValues.put(PU_DELETED, 0);

                newValues.put(AB_FAVORITE, primoContact.getFa());
                newValues.put(CH_MSG_LAST_TIME, checkedTime);
                newValues.put(PU_IMAGE_URL_LARGE, primoContact.getIl());
                newValues.put(PU_IMAGE_URL_SMALL, primoContact.getIs());
                // Phone numbers of a primo user live in the msisdn and did columns of this row, so
                // only social names go into a child table.
                savedRows = db.insert(TB_PRIMO_USER, null, newValues);
                if (savedRows > -1) {
                    if (primoContact.getSocial() != null && !primoContact.getSocial().isEmpty()) {
                        insertSocialNetworks(primoContact.getCo(), primoContact.getSocial());
                    }
                }
            } catch (Exception e) {
                logError("insertPrimoContact", e);
            } finally {
                closeDatabase();
            }
        }

    }

    /**
     * Inserts each non-empty alternative number with rbr equal to its 1-based list position and
     * returns how many inserts succeeded.
     */
    public int insertPhoneNumbers(ContactEntry contact) {
        int rowCount = 0;
        int counter = 0;
        if (contact != null && contact.getAltPhones() != null && !contact.getAltPhones().isEmpty()) {
            int listSize = contact.getAltPhones().size();
            while (counter < listSize) {
                String phoneNumber = contact.getAltPhones().get(counter);
                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    // Empty entries are skipped but still use up a position. Example: ["", "555"]
                    // stores "555" with rbr 2, which loadPhoneNumbers puts into M2.
                    if (insertPhoneNumber(contact.getCo(), phoneNumber, false, counter + 1) > 0) {
                        rowCount++;
                    }
                }
                counter++;
            }
        }
        return rowCount;
    }

    /**
     * Same as insertPhoneNumbers for alternative emails: 1-based positions, empty entries skipped,
     * returns the success count.
     */
    public int insertEmails(ContactEntry contact) {
        int rowCount = 0;
        int counter = 0;
        if (contact != null && contact.getAltEmails() != null && !contact.getAltEmails().isEmpty()) {
            int listSize = contact.getAltEmails().size();
            while (counter < listSize) {
                String email = contact.getAltEmails().get(counter);
                if (email != null && !email.isEmpty()) {
                    if (insertEmail(contact.getCo(), email, counter + 1) > 0) {
                        rowCount++;
                    }
                }
                counter++;
            }
        }
        return rowCount;
    }

    /**
     * Stores one email for a contact id; a null or blank email writes nothing and returns -1.
     */
    public long insertEmail(String id, String email, int rbr) {
        SQLiteDatabase db;
        ContentValues newValues;
        long rowStatus = -1;
        if (email != null && !email.trim().equalsIgnoreCase("")) {
            try {
                db = openDatabase();
                newValues = new ContentValues();
                newValues.put(CH_MSG_USER_NAME, AccountManager2.getInstance().getUsername2());
                newValues.put(PN_ID, id);
                newValues.put(PU_EMAIL, email);
                newValues.put(PN_RBR, rbr);
                rowStatus = db.insert(TB_EMAIL, null, newValues);
            } catch (Exception e) {
                logError("insertPhoneAbEmail", e);
            } finally {
                closeDatabase();
            }
        }
        return rowStatus;
    }

    /**
     * Stores one number for a contact id with its position and primo flag; null or blank numbers
     * return -1. The displayNumber column is not written here.
     */
    public long insertPhoneNumber(String id, String phoneNumber, boolean isPrimoNumber, int rbr) {
        SQLiteDatabase db;
        ContentValues newValues;
        long rowStatus = -1;
        if (phoneNumber != null && !phoneNumber.trim().equalsIgnoreCase("")) {
            try {
                db = openDatabase();
                newValues = new ContentValues();
                newValues.put(CH_MSG_USER_NAME, AccountManager2.getInstance().getUsername2());
                newValues.put(PN_ID, id);
                newValues.put(PN_PHONE_NUMBER, phoneNumber);
                newValues.put(PN_PRIMO_NUMBER, (isPrimoNumber ? 1 : 0));
                newValues.put(PN_RBR, rbr);
                rowStatus = db.insert(TB_PHONE_NUMBER, null, newValues);
            } catch (Exception e) {
                logError("insertContactPhoneNumber", e);
            } finally {
                closeDatabase();
            }
        }
        return rowStatus;
    }

    /**
     * Stores each non-blank social name of every entry under types 0 to 3 in the order sf, sl, sx,
     * st; loadSocialNetworks reads the same mapping back. The return value is always -1.
     */
    public long insertSocialNetworks(String userId, List<SortOptions> socialNetworks) {
        if (socialNetworks != null && !socialNetworks.isEmpty()) {
            for (SortOptions s : socialNetworks) {
                if (s.getSf() != null && !s.getSf().trim().equalsIgnoreCase("")) {
                    insertSocialNetwork(userId, s.getSf(), 0);
                }
                if (s.getSl() != null && !s.getSl().trim().equalsIgnoreCase("")) {
                    insertSocialNetwork(userId, s.getSl(), 1);
                }
                if (s.getSx() != null && !s.getSx().trim().equalsIgnoreCase("")) {
                    insertSocialNetwork(userId, s.getSx(), 2);
                }
                if (s.getSt() != null && !s.getSt().trim().equalsIgnoreCase("")) {
                    insertSocialNetwork(userId, s.getSt(), 3);
                }
            }
        }
        return -1;
    }

    /**
     * Inserts one social name row of the given type; there is no blank check here, callers filter
     * first.
     */
    public long insertSocialNetwork(String userId, String userName, int type) {
        SQLiteDatabase db;
        ContentValues newValues;
        long rowStatus = -1;
        try {
            db = openDatabase();
            newValues = new ContentValues();
            newValues.put(CH_MSG_USER_NAME, AccountManager2.getInstance().getUsername2());
            newValues.put(SC_ID, userId);
            newValues.put(SN_USERNAME, userName);
            newValues.put(SN_SOCIAL_TYPE, type);
            rowStatus = db.insert(TB_SOCIAL_NETWORK, null, newValues);
        } catch (Exception e) {
            logError("insertContactSocial", e);
        } finally {
            closeDatabase();
        }
        return rowStatus;
    }

    /**
     * Loads the address book entry with this id for the account, including display phone numbers,
     * emails and social names; null when the id is null, no row exists or the table is missing.
     */
    public ContactEntry getAddressBookContact(String uniqueId) {
        ContactEntry contactEntry = null;
        Cursor cursor = null;
        if (uniqueId != null && isTableExists(TB_ADDRESS_BOOK, true)) {
            String myUsername = AccountManager2.getInstance().getUsername2();
            SQLiteDatabase db;
            String sql = "select * from " + TB_ADDRESS_BOOK + " where " + CH_MSG_USER_NAME + " = '" + myUsername + "' and " + AB_ID + " = '" + uniqueId + "' ;";
            try {
                db = openDatabase();
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        contactEntry = cursorToContactWithSocial(cursor);
                        // The id is set from the argument; with several matching rows the last one
                        // read wins.
                        contactEntry.setCo(uniqueId);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                logError("getAddressBookContact", e);
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
        }
        return contactEntry;
    }

    /**
     * Returns true when the account has at least one address book row; errors count as zero rows.
     */
    public boolean isAddressBookPopulated() {
        Cursor cursor = null;

        if (isTableExists(TB_ADDRESS_BOOK, true)) {
            String myUsername = AccountManager2.getInstance().getUsername2();
            SQLiteDatabase db;
            int count = 0;
            String sql = "SELECT count(*) FROM " + TB_ADDRESS_BOOK + " where " + CH_MSG_USER_NAME + " = '" + myUsername + "';";
            try {
                db = openDatabase();
                cursor = db.rawQuery(sql, null);
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } catch (Exception e) {
                logError("isAddressBookPopulated", e);
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
            return (count > 0);

        }
        return false;
    }

    /**
     * Reads the contact's social rows and folds them into one SortOptions, setting the field that
     * matches each row's type.
     */
    public ContactEntry loadSocialNetworks(ContactEntry contactEntry) {
        Cursor cursor = null;
        if (isTableExists(TB_SOCIAL_NETWORK, true)) {
            String myUsername = AccountManager2.getInstance().getUsername2();
            SQLiteDatabase db;
            String sql = "select * from " + TB_SOCIAL_NETWORK + " where " + CH_MSG_USER_NAME + " = '" + myUsername + "' and " + SC_ID + " = '" + contactEntry.getCo() + "' ;";
            try {
                db = openDatabase();
                cursor = db.rawQuery(sql, null);
                SortOptions sortOptions = null;
                List<SortOptions> sortOptionsList = new ArrayList<SortOptions>();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // A later row of the same type overwrites an earlier one, and unknown
                        // types are ignored.
                        switch (cursor.getInt(cursor.getColumnIndex(SN_SOCIAL_TYPE))) {
                            case 0:
                                if (sortOptions == null) {
                                    sortOptions = new SortOptions();
                                }
                                sortOptions.setSf(cursor.getString(cursor.getColumnIndex(SN_USERNAME)));
                                break;
                            case 1:
                                if (sortOptions == null) {
                                    sortOptions = new SortOptions();
                                }
                                sortOptions.setSl(cursor.getString(cursor.getColumnIndex(SN_USERNAME)));
                                break;
                            case 2:
                                if (sortOptions == null) {
                                    sortOptions = new SortOptions();
                                }
                                sortOptions.setSx(cursor.getString(cursor.getColumnIndex(SN_USERNAME)));
                                break;
                            case 3:
                                if (sortOptions == null) {
                                    sortOptions = new SortOptions();
                                }
                                sortOptions.setSt(cursor.getString(cursor.getColumnIndex(SN_USERNAME)));
                                break;
                            default:
                                break;
                        }


                    } while (cursor.moveToNext());
                }
                // The list holds at most one element; with no matching rows the entry's social
                // list is left as it was.
                if (sortOptions != null) {
                    sortOptionsList.add(sortOptions);
                    contactEntry.setSocial(sortOptionsList);
                }
            } catch (Exception e) {
                logError("getContactSocialNetworks", e);
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
        }
        return contactEntry;
    }

    /**
     * Same folding as loadSocialNetworks, for a primo contact found by its id.
     */
    public com.ba.mobile.android.primo.contacts.Contact loadPrimoSocialNetworks(com.ba.mobile.android.primo.contacts.Contact contact) {
        Cursor cursor = null;
        if (isTableExists(TB_SOCIAL_NETWORK, true)) {
            String myUsername = AccountManager2.getInstance().getUsername2();
            SQLiteDatabase db;
            String sql = "select * from " + TB_SOCIAL_NETWORK + " where " + CH_MSG_USER_NAME + " = '" + myUsername + "' and " + SC_ID + " = '" + contact.getCo() + "' ;";
            try {
                db = openDatabase();
                cursor = db.rawQuery(sql, null);
                SortOptions sortOptions = null;
                List<SortOptions> sortOptionsList = new ArrayList<SortOptions>();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        switch (cursor.getInt(cursor.getColumnIndex(SN_SOCIAL_TYPE))) {
                            case 0:
                                if (sortOptions == null) {
                                    sortOptions = new SortOptions();
                                }
                                sortOptions.setSf(cursor.getString(cursor.getColumnIndex(SN_USERNAME)));
                                break;
                            case 1:
                                if (sortOptions == null) {
                                    sortOptions = new SortOptions();
                                }
                                sortOptions.setSl(cursor.getString(cursor.getColumnIndex(SN_USERNAME)));
                                break;
                            case 2:
                                if (sortOptions == null) {
                                    sortOptions = new SortOptions();
                                }
                                sortOptions.setSx(cursor.getString(cursor.getColumnIndex(SN_USERNAME)));
                                break;
                            case 3:
                                if (sortOptions == null) {
                                    sortOptions = new SortOptions();
                                }
                                sortOptions.setSt(cursor.getString(cursor.getColumnIndex(SN_USERNAME)));
                                break;
                            default:
                                break;
                        }


                    } while (cursor.moveToNext());
                }
                if (sortOptions != null) {
                    sortOptionsList.add(sortOptions);
                    contact.setSocial(sortOptionsList);
                }
            } catch (Exception e) {
                logError("getContactSocialNetworks", e);
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
        }
        return contact;
    }

    /**
     * Appends every stored number to the entry's alternative phone list and fills M1 to M3 from
     * rbr positions 1 to 3; calling it twice adds the numbers twice.
     */
    public ContactEntry loadPhoneNumbers(ContactEntry contactEntry) {
        Cursor cursor = null;
        if (isTableExists(TB_PHONE_NUMBER, true)) {
            String myUsername = AccountManager2.getInstance().getUsername2();
            SQLiteDatabase db;
            String sql = "select * from " + TB_PHONE_NUMBER + " where " + CH_MSG_USER_NAME + " = '" + myUsername + "' and " + PN_ID + " = '" + contactEntry.getCo() + "' ;";
            try {
                db = openDatabase();
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int rbr = cursor.getInt(cursor.getColumnIndex(PN_RBR));
                        contactEntry.getAltPhones().add(cursor.getString(cursor.getColumnIndex(PN_PHONE_NUMBER)));
                        // Numbers with a position above 3 appear only in the alternative list.
                        switch (rbr) {
                            case 1:
                                contactEntry.setM1(cursor.getString(cursor.getColumnIndex(PN_PHONE_NUMBER)));
                                break;
                            case 2:
                                contactEntry.setM2(cursor.getString(cursor.getColumnIndex(PN_PHONE_NUMBER)));
                                break;
                            case 3:
                                contactEntry.setM3(cursor.getString(cursor.getColumnIndex(PN_PHONE_NUMBER)));
                                break;
                            default:
                                break;
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                logError("getPhoneAbContactPhoneNumbers", e);
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
        }
        return contactEntry;
    }

    /**
     * Like loadPhoneNumbers, but for rows flagged as primo numbers it uses the displayNumber
     * column instead of phoneNumber.
     */
    public ContactEntry loadDisplayPhoneNumbers(ContactEntry contactEntry) {
        Cursor cursor = null;
        if (isTableExists(TB_PHONE_NUMBER, true)) {
            String myUsername = AccountManager2.getInstance().getUsername2();
            SQLiteDatabase db;
            String sql = "select * from " + TB_PHONE_NUMBER + " where " + CH_MSG_USER_NAME + " = '" + myUsername + "' and " + PN_ID + " = '" + contactEntry.getCo() + "' ;";
            try {
                db = openDatabase();
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int rbr = cursor.getInt(cursor.getColumnIndex(PN_RBR));
                        // primoNumber 1 chooses displayNumber for both the list and the M1 to M3
                        // slot.
                        boolean primo = cursor.getInt(cursor.getColumnIndex(PN_PRIMO_NUMBER)) == 1;
                        contactEntry.getAltPhones().add(primo ? cursor.getString(cursor.getColumnIndex(PN_DISPLAY_NUMBER)) : cursor.getString(cursor.getColumnIndex(PN_PHONE_NUMBER)));
                        switch (rbr) {
                            case 1:
                                contactEntry.setM1(primo ? cursor.getString(cursor.getColumnIndex(PN_DISPLAY_NUMBER)) : cursor.getString(cursor.getColumnIndex(PN_PHONE_NUMBER)));
                                break;
                            case 2:
                                contactEntry.setM2(primo ? cursor.getString(cursor.getColumnIndex(PN_DISPLAY_NUMBER)) : cursor.getString(cursor.getColumnIndex(PN_PHONE_NUMBER)));
                                break;
                            case 3:
                                contactEntry.setM3(primo ? cursor.getString(cursor.getColumnIndex(PN_DISPLAY_NUMBER)) : cursor.getString(cursor.getColumnIndex(PN_PHONE_NUMBER)));
                                break;
                            default:
                                break;
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                logError("getPhoneAbContactPhoneNumbers", e);
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
        }
        return contactEntry;
    }

    /**
     * Appends every stored email to the alternative list; the entry's main email ends up as the
     * last row read.
     */
    public ContactEntry loadEmails(ContactEntry contactEntry) {
        Cursor cursor = null;
        if (isTableExists(TB_EMAIL, true)) {
            String myUsername = AccountManager2.getInstance().getUsername2();
            SQLiteDatabase db;
            String sql = "select * from " + TB_EMAIL + " where " + CH_MSG_USER_NAME + " = '" + myUsername + "' and " + PN_ID + " = '" + contactEntry.getCo() + "' ;";
            try {
                db = openDatabase();
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        contactEntry.getAltEmails().add(cursor.getString(cursor.getColumnIndex(PU_EMAIL)));
                        contactEntry.setEm(cursor.getString(cursor.getColumnIndex(PU_EMAIL)));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                logError("getPhoneAbContactPhoneNumbers", e);
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
        }
        return contactEntry;
    }

    /**
     * Returns the account's address book entries with deviceContact 1 when filter is true or 0
     * when false, ordered by last name, each with raw phone numbers and emails; null when the
     * table is missing.
     */
    public ArrayList<ContactEntry> getPhoneAddressBook(boolean filter) {
        Cursor cursor = null;
        if (isTableExists(TB_ADDRESS_BOOK, true)) {
            String myUsername = AccountManager2.getInstance().getUsername2();
            SQLiteDatabase db;
            ArrayList<ContactEntry> phoneAbList = new ArrayList<ContactEntry>();

            String sql = "select * from " + TB_ADDRESS_BOOK + " where " + CH_MSG_USER_NAME + " = '" + myUsername + "' and deviceContact = " + (filter ? "1" : "0") + " order by " + AB_LAST_NAME + ";";

            try {
                db = openDatabase();
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ContactEntry phoneAccountBookContact = cursorToContactWithDetails(cursor);
                        phoneAbList.add(phoneAccountBookContact);
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                logError("getAllAddressBookContact", e);
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
            return phoneAbList;
        }
        return null;
    }

    /**
     * Builds a Contact for every primo user row of the account, merged with its linked address
     * book entry, avatar path and rank; an empty list when the table is missing.
     */
    public ArrayList<Contact> getPrimoContacts() {
        ArrayList<Contact> primoContactsList = new ArrayList<>();
        Cursor cursor = null;
        if (isTableExists(TB_PRIMO_USER, true)) {
            SQLiteDatabase db;
            String myUsername = AccountManager2.getInstance().getUsername2();
            String sql = "select * from " + TB_PRIMO_USER + " where " + CH_MSG_USER_NAME + " = '" + myUsername + "' order by " + PU_DISPLAY_NAME + ";";
            try {
                db = openDatabase();
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        com.ba.mobile.android.primo.contacts.Contact primoContact = cursorToPrimoContact(cursor);
                        Contact contact;
                        if (primoContact != null) {
                            // The nickname field carries the local avatar path for the contact id.
                            String primoContactAvatar = ImageManager.getContactPicturePath(primoContact.getCo());
                            primoContact.setNickname(primoContactAvatar);
                        }
                        // getAddressBookContact returns null when phoneAbId is null or has no row,
                        // and createPrimoContact then receives a null phone contact.
                        ContactEntry phoneContact = getAddressBookContact(primoContact.getPhoneAbId());
                        if (null != phoneContact) {
                            String phoneContactAvatar = ImageManager.getContactPicturePath(phoneContact.getCo());
                            phoneContact.setNickname(phoneContactAvatar);
                        }
                        contact = ContactUtils.createPrimoContact(primoContact, phoneContact);
                        // Rank is looked up in userStatus by the primo username.
                        int rank = getUserStatus(primoContact.getUserName());
                        contact.setRank(rank);
                        primoContactsList.add(contact);
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                // On error the contacts built so far are returned.
                logError("getPrimoContactList", e);
                return primoContactsList;
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
            return primoContactsList;
        }
        return primoContactsList;
    }


    /**
     * Returns the account's address book entries not linked from any primo user, ordered by last
     * name, each with avatar path and rank.
     */
    public ArrayList<Contact> getNonPrimoContacts() {
        ArrayList<Contact> contactsList = new ArrayList<Contact>();

        Cursor cursor = null;
        if (isTableExists(TB_ADDRESS_BOOK, true)) {
            SQLiteDatabase db;
            String myUsername = AccountManager2.getInstance().getUsername2();
            // The subquery drops NULL phoneAbId values because NOT IN against a set holding NULL
            // yields no rows, which would hide every entry.
            String sql = "select * from " + TB_ADDRESS_BOOK + " where " + CH_MSG_USER_NAME + " = '" + myUsername + "'" + " and " + AB_ID + " not in (select " + PU_PHONE_AB_ID + " from " + TB_PRIMO_USER + " where " + PU_PHONE_AB_ID + " is not null" + ")" + " order by " + AB_LAST_NAME + ";";
            try {
                db = openDatabase();
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ContactEntry phoneContact = cursorToContactWithSocial(cursor);
                        String phoneContactAvatar = ImageManager.getContactPicturePath(phoneContact.getCo());
                        phoneContact.setNickname(phoneContactAvatar);
                        Contact contact = ContactUtils.createPrimoContact(null, phoneContact);
                        // For these entries, rank is looked up by the address book id, not by a
                        // username.
                        int rank = getUserStatus(phoneContact.getCo());
                        contact.setRank(rank);
                        contactsList.add(contact);
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                logError("getPhoneAbContactWhichAreNotPrimoUser", e);
                return contactsList;
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
            return contactsList;
        }
        return contactsList;
    }

    /**
     * Maps an addressBook row to a ContactEntry and loads its social names with a nested query;
     * phones and emails are added by the callers below.
     */
    private ContactEntry cursorToAddressBookContact(Cursor cursor) {
        ContactEntry reply = new ContactEntry();

        reply.setCo(cursor.getString(cursor.getColumnIndex(AB_ID)));
        reply.setFn(cursor.getString(cursor.getColumnIndex(AB_FIRST_NAME)));
        reply.setLn(cursor.getString(cursor.getColumnIndex(AB_LAST_NAME)));
        reply.setMn(cursor.getString(cursor.getColumnIndex(AB_MIDDLE_NAME)));
        reply.setDb(cursor.getString(cursor.getColumnIndex(AB_BIRTHDAY)));
        reply.setRc(cursor.getString(cursor.getColumnIndex(AB_RESIDENCE_CITY)));
        reply.setCr(cursor.getString(cursor.getColumnIndex(AB_RESIDENCE_COUNTRY)));
        reply.setSr(cursor.getString(cursor.getColumnIndex(AB_RESIDENCE_STATE)));
        reply.setZi(cursor.getString(cursor.getColumnIndex(AB_ZIP_CODE)));
        reply.setFa(cursor.getString(cursor.getColumnIndex(AB_FAVORITE)));
        reply.setUserId(cursor.getString(cursor.getColumnIndex(AB_PHONE_CONTACT_ID)));
        reply.setTimestamp(cursor.getLong(cursor.getColumnIndex(CH_MSG_LAST_TIME)));

        // 1 means true for both flags; any other stored value reads as false.
        reply.setDeleted(cursor.getInt(cursor.getColumnIndex(PU_DELETED)) == 1 ? true : false);
        reply.setDeviceContact(cursor.getInt(cursor.getColumnIndex("deviceContact")) == 1 ? true : false);

        // The sync flag column becomes the entry's sync state; markContactSent sets it to 1.
        reply.setSyncState(cursor.getInt(cursor.getColumnIndex(PU_FLAG)));

        //for every contact load the assigned social networks

        reply = loadSocialNetworks(reply);

        return reply;

    }

    /**
     * Maps a primoUser row to a contacts.Contact and loads its social names with a nested query
     * keyed by the row's id.
     */
    private com.ba.mobile.android.primo.contacts.Contact cursorToPrimoContact(Cursor cursor) {
        com.ba.mobile.android.primo.contacts.Contact reply = new com.ba.mobile.android.primo.contacts.Contact();

        reply.setCo(cursor.getString(cursor.getColumnIndex(AB_ID)));
        reply.setPrimoTime(cursor.getLong(cursor.getColumnIndex(PU_PRIMO_TIME)));
        reply.setPhoneAbId(cursor.getString(cursor.getColumnIndex(PU_PHONE_AB_ID)));
        reply.setEm(cursor.getString(cursor.getColumnIndex(PU_EMAIL)));
        reply.setFn(cursor.getString(cursor.getColumnIndex(PU_FIRST_NAME)));
        reply.setLn(cursor.getString(cursor.getColumnIndex(PU_LAST_NAME)));
        reply.setMn(cursor.getString(cursor.getColumnIndex(PU_MIDDLE_NAME)));
        reply.setDisplayName(cursor.getString(cursor.getColumnIndex(PU_DISPLAY_NAME)));
        reply.setDb(cursor.getString(cursor.getColumnIndex(PU_BIRTHDAY)));
        reply.setRc(cursor.getString(cursor.getColumnIndex(PU_RESIDENCE_CITY)));
        reply.setCr(cursor.getString(cursor.getColumnIndex(PU_RESIDENCE_COUNTRY)));
        reply.setUserName(cursor.getString(cursor.getColumnIndex(PU_PRIMO_USERNAME)));
        reply.setTimestamp(cursor.getLong(cursor.getColumnIndex(CH_MSG_LAST_TIME)));
        reply.setDeleted(cursor.getInt(cursor.getColumnIndex(PU_DELETED)) == 1 ? true : false);
        reply.setLo(cursor.getString(cursor.getColumnIndex(PU_LOCATION_HOME)));
        reply.setLg(cursor.getString(cursor.getColumnIndex(PU_HOME_LONGITUDE)));
        reply.setLt(cursor.getString(cursor.getColumnIndex(PU_HOME_LATITUDE)));
        reply.setLr(cursor.getString(cursor.getColumnIndex(PU_LOCATION_RESIDENCE)));
        reply.setRo(cursor.getString(cursor.getColumnIndex(PU_RESIDENCE_LONGITUDE)));
        reply.setRa(cursor.getString(cursor.getColumnIndex(PU_RESIDENCE_LATITUDE)));
        reply.setHc(cursor.getString(cursor.getColumnIndex(PU_HOME_CITY)));
        reply.setCh(cursor.getString(cursor.getColumnIndex(PU_HOME_COUNTRY)));
        reply.setIn(cursor.getInt(cursor.getColumnIndex(PU_INVISIBLE)));
        reply.setIx(cursor.getString(cursor.getColumnIndex(PU_IXNX)));
        reply.setDeviceId(cursor.getString(cursor.getColumnIndex(PU_DID)));
        reply.setSyncState(cursor.getInt(cursor.getColumnIndex(PU_FLAG)));

        reply.setM1(cursor.getString(cursor.getColumnIndex(PU_MSISDN1)));
        reply.setM2(cursor.getString(cursor.getColumnIndex(PU_MSISDN2)));
        reply.setM3(cursor.getString(cursor.getColumnIndex(PU_MSISDN3)));
        reply.setFa(cursor.getString(cursor.getColumnIndex(PU_FAVORITE)));
        reply.setChatDeletedTime(cursor.getLong(cursor.getColumnIndex(PU_CHAT_DELETED_TIME)));
        reply.setIl(cursor.getString(cursor.getColumnIndex(PU_IMAGE_URL_LARGE)));
        reply.setIs(cursor.getString(cursor.getColumnIndex(PU_IMAGE_URL_SMALL)));

        reply = loadPrimoSocialNetworks(reply);

        return reply;

    }

    /**
     * Address book entry with display numbers (primo-flagged rows shown by displayNumber) and
     * emails.
     */
    private ContactEntry cursorToContactWithSocial(Cursor cursor) {
        ContactEntry reply;
        reply = cursorToAddressBookContact(cursor);
        reply = loadDisplayPhoneNumbers(reply);
        reply = loadEmails(reply);

        return reply;
    }

    /**
     * Address book entry with the raw stored numbers and emails.
     */
    private ContactEntry cursorToContactWithDetails(Cursor cursor) {
        ContactEntry reply;
        reply = cursorToAddressBookContact(cursor);
        reply = loadPhoneNumbers(reply);
        reply = loadEmails(reply);

        return reply;
    }

    /**
     * Removes every stored number of the contact for this account; returns false only when the
     * statement throws.
     */
    public boolean deleteContactPhoneNumbers(String userId) {
        String myUsername = AccountManager2.getInstance().getUsername2();
        SQLiteDatabase db;
        String sql;
        try {
            db = openDatabase();
            sql = "delete from " + TB_PHONE_NUMBER + "  where " + CH_MSG_USER_NAME + " ='" + myUsername + "' and " + PN_ID + " = '" + userId + "';";
            db.execSQL(sql);
        } catch (Exception e) {
            logError("deleteContactPhoneNumbers", e);
            return false;
        } finally {
            closeDatabase();
        }
        return true;
    }

    /**
     * Removes the contact's social name rows; returns false only on an exception.
     */
    public boolean deleteContactSocialNetwork(String userId) {

        String myUsername = AccountManager2.getInstance().getUsername2();
        SQLiteDatabase db;
        String sql;
        try {
            db = openDatabase();
            sql = "delete from " + TB_SOCIAL_NETWORK + " where " + CH_MSG_USER_NAME + " = '" + myUsername + "' and " + SC_ID + " = '" + userId + "' ;";
            db.execSQL(sql);
        } catch (Exception e) {
            logError("deleteContactSocialNetwork", e);
            return false;
        } finally {
            closeDatabase();
        }
        return true;

    }

    /**
     * Removes the contact's email rows; returns false only on an exception.
     */
    public boolean deleteContactEmails(String userId) {
        String myUsername = AccountManager2.getInstance().getUsername2();
        SQLiteDatabase db;
        String sql;
        try {
            db = openDatabase();
            sql = "delete from " + TB_EMAIL + "  where " + CH_MSG_USER_NAME + " ='" + myUsername + "' and " + PN_ID + " = '" + userId + "';";
            db.execSQL(sql);
        } catch (Exception e) {
            logError("deleteContactEmails", e);
            return false;
        } finally {
            closeDatabase();
        }
        return true;

    }

    /**
     * Removes the address book row itself; its numbers, emails and social names are removed by the
     * separate delete methods.
     */
    public boolean deletePhoneAbContact(String userId) {
        String myUsername = AccountManager2.getInstance().getUsername2();
        SQLiteDatabase db;
        String sql;
        try {
            db = openDatabase();
            sql = "delete from " + TB_ADDRESS_BOOK + " where  " + CH_MSG_USER_NAME + " ='" + myUsername + "' " + " and  " + AB_ID + " = '" + userId + "' ;";
            db.execSQL(sql);
        } catch (Exception e) {
            logError("deletePhoneAbContact", e);
            return false;
        } finally {
            closeDatabase();
        }
        return true;
    }

    /**
     * Removes the primo user row with this id; social rows under the same id are left in place.
     */
    public boolean deletePrimoContact(String userId) {
        String myUsername = AccountManager2.getInstance().getUsername2();
        SQLiteDatabase db;
        String sql;
        try {
            db = openDatabase();
            sql = "delete from " + TB_PRIMO_USER + " where  " + CH_MSG_USER_NAME + " ='" + myUsername + "' " + " and  " + AB_ID + " = '" + userId + "' ;";
            db.execSQL(sql);
        } catch (Exception e) {
            logError("deletePrimoContact", e);
            return false;
        } finally {
            closeDatabase();
        }
        return true;
    }

    /**
     * Stores a new last-checked time for the entry; returns false only when the statement throws.
     */
    public boolean updateAddressBookCheckedTime(ContactEntry contactEntry, long newCheckedTime) {
        String myUsername = AccountManager2.getInstance().getUsername2();
        SQLiteDatabase db;
        String sql;
        try {
            db = openDatabase();
            sql = "update " + TB_ADDRESS_BOOK + " set " + CH_MSG_LAST_TIME + " = " + newCheckedTime + " where " + " " + CH_MSG_USER_NAME + " ='" + myUsername + "' " + " and  " + AB_ID + " = '" + contactEntry.getCo() + "' ;";
            db.execSQL(sql);
        } catch (Exception e) {
            logError("updateAddressBookContactCheckedTime", e);
            return false;
        } finally {
            closeDatabase();
        }
        return true;
    }

    /**
     * Writes a new phoneContactID value for the entry; returns false only when the statement
     * throws.
     */
    public boolean updateAddressBookPhoneContactId(ContactEntry contactEntry, String phoneContactID) {
        String myUsername = AccountManager2.getInstance().getUsername2();
        SQLiteDatabase db;
        String sql;
        try {
            db = openDatabase();
            sql = "update " + TB_ADDRESS_BOOK + " set " + AB_PHONE_CONTACT_ID + " = " + phoneContactID + " where " + " " + CH_MSG_USER_NAME + " ='" + myUsername + "' " + " and  " + AB_ID + " = '" + contactEntry.getCo() + "' ;";
            db.execSQL(sql);
        } catch (Exception e) {
            logError("updateAddressBookContactPhoneContactID", e);
            return false;
        } finally {
            closeDatabase();
        }
        return true;
    }

    /**
     * Synchronized on the helper so the insert and the sync manager removal run as one step
     * relative to the other synchronized save methods.
     */
    public synchronized void saveAddressBookContact(ContactEntry contactEntry, long checkedTime, boolean deviceContact) {

        this.insertAddressBookContact(contactEntry, checkedTime, deviceContact);

        ContactSyncManager.getInstance().removeContactRecord(contactEntry);

    }

    /**
     * Inserts the primo contact only when no row has its username, returning the merged Contact;
     * returns null when one exists.
     */
    public synchronized Contact addPrimoContactIfAbsent(com.ba.mobile.android.primo.contacts.Contact primoContact, long checkedTime) {

        com.ba.mobile.android.primo.contacts.Contact sameContact = getPrimoContactByIdOrUsername(null, primoContact.getUserName());
        if (null == sameContact) {
            this.insertPrimoContact(primoContact, checkedTime);
            ContactEntry phoneContact = getAddressBookContactById(primoContact.getPhoneAbId());
            Contact contact = ContactUtils.createPrimoContact(primoContact, phoneContact);
            return contact;
        }
        return null;
    }

    /**
     * Inserts a new primo contact and removes its local sync record; when one with the same
     * username exists, its stored row is returned merged and left unchanged.
     */
    public synchronized Contact savePrimoContact(com.ba.mobile.android.primo.contacts.Contact primoContact, long checkedTime) {
        com.ba.mobile.android.primo.contacts.Contact sameContact = getPrimoContactByIdOrUsername(null, primoContact.getUserName());

        if (null == sameContact) {
            this.insertPrimoContact(primoContact, checkedTime);
            ContactSyncManager.getInstance().removeLocalContact(primoContact);
            ContactEntry phoneContact = getAddressBookContactById(primoContact.getPhoneAbId());
            Contact contact = ContactUtils.createPrimoContact(primoContact, phoneContact);
            return contact;
        }

        // The stored contact is merged with the address book entry named by the incoming contact's
        // phoneAbId, not the stored one.
        ContactEntry phoneContact = getAddressBookContactById(primoContact.getPhoneAbId());
        Contact contact = ContactUtils.createPrimoContact(sameContact, phoneContact);

        return contact;
    }

    /**
     * Clears the link from any primo user pointing at this entry first, then deletes its numbers,
     * emails, social names and the entry row.
     */
    public synchronized void removePhoneAbContact(ContactEntry contactEntry) {
        com.ba.mobile.android.primo.contacts.Contact primoContact = getPrimoContactByPhoneAbId(contactEntry.getCo());
        if (null != primoContact) {
            updatePrimoContactPhoneAbId(primoContact, null);
        }
        try {
            deleteContactPhoneNumbers(contactEntry.getCo());
            deleteContactEmails(contactEntry.getCo());
            deleteContactSocialNetwork(contactEntry.getCo());
            deletePhoneAbContact(contactEntry.getCo());
        } catch (Exception e) {
            logError("removePhoneAbContact", e);
        }
    }

    /**
     * Returns the primo user linked to this address book id, with avatar path in nickname; the
     * last matching row wins, and null when none.
     */
    public com.ba.mobile.android.primo.contacts.Contact getPrimoContactByPhoneAbId(String phoneAbId) {
        Cursor cursor = null;
        com.ba.mobile.android.primo.contacts.Contact contact = null;
        if (isTableExists(TB_PRIMO_USER, true)) {
            String myUsername = AccountManager2.getInstance().getUsername2();
            String selectQuery = "select * from " + TB_PRIMO_USER + " where " + CH_MSG_USER_NAME + " = '" + myUsername + "' and " + PU_PHONE_AB_ID + " = '" + phoneAbId + "' ;";
            SQLiteDatabase db;
            try {
                db = openDatabase();
                cursor = db.rawQuery(selectQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        contact = cursorToPrimoContact(cursor);
                        String contactSmallIconPath = ImageManager.getContactPicturePath(contact.getCo());
                        contact.setNickname(contactSmallIconPath);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                logError("getPrimoContactConnectedForPhoneAbId", e);
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
        }
        return contact;
    }

    /**
     * Finds a primo user of the account by id, by username, or by either; the last matching row
     * wins and null means no match.
     */
    public com.ba.mobile.android.primo.contacts.Contact getPrimoContactByIdOrUsername(String uniqueId, String primoUsername) {
        Cursor cursor = null;
        com.ba.mobile.android.primo.contacts.Contact reply = null;
        if (isTableExists(TB_PRIMO_USER, true)) {
            String myUsername = AccountManager2.getInstance().getUsername2();
            String sql;
            // Example: id "7" with username "bob" matches id 7 or username bob; id "7" with an
            // empty username matches id only; a null id matches the username only.
            if (uniqueId != null) {
                if (primoUsername != null && !primoUsername.isEmpty()) {
                    sql = "select * from " + TB_PRIMO_USER + " where " + CH_MSG_USER_NAME + " = '" + myUsername + "' and "
                            + " (" + AB_ID + " = '" + uniqueId + "' or " + PU_PRIMO_USERNAME + " = '" + primoUsername + "') ;";
                } else {
                    sql = "select * from " + TB_PRIMO_USER + " where " + CH_MSG_USER_NAME + " = '" + myUsername + "' and  " + AB_ID + " = '" + uniqueId + "';";
                }
            } else {
                sql = "select * from" + " " + TB_PRIMO_USER + " where " + CH_MSG_USER_NAME + " = '" + myUsername + "' and " + PU_PRIMO_USERNAME + " = '" + primoUsername + "' ;";
            }
            SQLiteDatabase db;
            try {
                db = openDatabase();
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        reply = cursorToPrimoContact(cursor);
                        String contactSmallIconPath = ImageManager.getContactPicturePath(reply.getCo());
                        reply.setNickname(contactSmallIconPath);
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                logError("getPrimoContactForUniqueIdOrUsername", e);
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
        }
        return reply;
    }

    /**
     * Like getAddressBookContact but keeps the stored id and adds the avatar path as nickname.
     */
    public ContactEntry getAddressBookContactById(String uniqueId) {
        Cursor cursor = null;
        ContactEntry reply = null;
        if (isTableExists(TB_ADDRESS_BOOK, true)) {

            String myUsername = AccountManager2.getInstance().getUsername2();

            SQLiteDatabase db;
            String sql = "select * from " + TB_ADDRESS_BOOK + " where " + CH_MSG_USER_NAME + " = '" + myUsername + "' and " + AB_ID + " = '" + uniqueId + "' ;";
            try {
                db = openDatabase();
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        reply = cursorToContactWithSocial(cursor);
                        String contactSmallIconPath = ImageManager.getContactPicturePath(reply.getCo());
                        reply.setNickname(contactSmallIconPath);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                logError("getPhoneContactForUniqueId", e);
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
        }
        return reply;
    }

    /**
     * Sets the sync flag of the entry to 1; returns false only on an exception.
     */
    public boolean markContactSent(String uniqueId) {
        String myUsername = AccountManager2.getInstance().getUsername2();
        SQLiteDatabase db;
        String sql;
        try {
            db = openDatabase();
            sql = "update " + TB_ADDRESS_BOOK + " set " + PU_FLAG + " = " + 1 + " where " + " " + CH_MSG_USER_NAME + " ='" + myUsername + "' " + " and  " + AB_ID + " = '" + uniqueId + "' ;";
            db.execSQL(sql);
        } catch (Exception e) {
            logError("updateSentContact", e);
            return false;
        } finally {
            closeDatabase();
        }
        return true;
    }

    /**
     * Overwrites the profile fields of the primo user with this id and stamps primoTime with the
     * current time; favorite, invisible, birthday, middle name and chat deleted time are not
     * touched. Returns the number of rows updated.
     */
    public int updatePrimoContact(com.ba.mobile.android.primo.contacts.Contact primoContact) {
        SQLiteDatabase db;
        ContentValues newValues;
        int updateRow = 0;
        String myUsername = AccountManager2.getInstance().getUsername2();
        long primoTime = DateTimeUtils.utcTimeMillis();
        try {
            db = openDatabase();
            newValues = new ContentValues();
            newValues.put(PU_PRIMO_USERNAME, primoContact.getUserName());
            newValues.put(PU_PRIMO_TIME, primoTime);
            newValues.put(PU_RESIDENCE_CITY, primoContact.getRc());
            newValues.put(PU_RESIDENCE_COUNTRY, primoContact.getCr());
            newValues.put(PU_LOCATION_HOME, primoContact.getLo());
            newValues.put(PU_HOME_LONGITUDE, primoContact.getLg());
            newValues.put(PU_HOME_LATITUDE, primoContact.getLt());
            newValues.put(PU_LOCATION_RESIDENCE, primoContact.getLr());
            newValues.put(PU_RESIDENCE_LONGITUDE, primoContact.getRo());
            newValues.put(PU_RESIDENCE_LATITUDE, primoContact.getRa());
            newValues.put(PU_IXNX, primoContact.getIx());
            newValues.put(PU_DID, primoContact.getDeviceId());
            newValues.put(PU_FIRST_NAME, primoContact.getFn());
            newValues.put(PU_LAST_NAME, primoContact.getLn());
            newValues.put(PU_MSISDN1, primoContact.getM1());
            newValues.put(PU_MSISDN2, primoContact.getM2());
            newValues.put(PU_MSISDN3, primoContact.getM3());
            newValues.put(PU_PHONE_AB_ID, primoContact.getPhoneAbId());
            newValues.put(PU_EMAIL, primoContact.getEm());
            newValues.put(PU_DISPLAY_NAME, primoContact.getDisplayName());
            newValues.put(PU_HOME_CITY, primoContact.getHc());
            newValues.put(PU_HOME_COUNTRY, primoContact.getCh());
            newValues.put(PU_IMAGE_URL_LARGE, primoContact.getIl());
            newValues.put(PU_IMAGE_URL_SMALL, primoContact.getIs());
            String where = " " + CH_MSG_USER_NAME + " ='" + myUsername + "' " + " and  " + AB_ID + " = '" + primoContact.getCo() + "' ;";
            updateRow = db.update(TB_PRIMO_USER, newValues, where, null);

        } catch (Exception e) {
            logError("updateExistContactInDatabase", e);
        } finally {
            closeDatabase();
        }
        return updateRow;
    }

    /**
     * Sets the chat deleted time for the primo user with this username and returns the number of
     * rows updated.
     */
    public int updateContactChatDeletedTime(String primoUserName, long time) {

        SQLiteDatabase db;
        ContentValues newValues;
        int updateRow = 0;
        String myUsername = AccountManager2.getInstance().getUsername2();
        try {
            db = openDatabase();
            newValues = new ContentValues();
            newValues.put(PU_CHAT_DELETED_TIME, time);
            String where = " " + CH_MSG_USER_NAME + " = ? " + " and  " + PU_PRIMO_USERNAME + " = ? ;";
            updateRow = db.update(TB_PRIMO_USER, newValues, where, new String[]{myUsername, primoUserName});

        } catch (Exception e) {
            logError("updateContactAddressBookMobileNumber", e);
        } finally {
            closeDatabase();
        }
        return updateRow;
    }

    /**
     * Marks as delivered, now, every undelivered message in the conversation up to and including
     * the given one, and returns that message's datetime.
     */
    public long updateChatMessageReceived(String messageId, String partner, boolean myMessage) {

        long lastDatetime = 0;

        SQLiteDatabase db;
        ContentValues newValues;
        int updateRow;

        String myUsername = AccountManager2.getInstance().getUsername2();
        //update all messages which are older then that specified time and sent by this partner
        try {
            db = openDatabase();
            newValues = new ContentValues();
            newValues.put(CH_MSG_DELIVERY_TIME, DateTimeUtils.utcTimeMillis());
            // Example: myMessage true selects myMsg 0 rows. With messageId at time 500, incoming
            // rows at 300 and 500 with delivery time 0 get stamped and a row at 600 does not. If
            // the id is unknown the subquery is NULL and nothing matches.
            String where = " " + CH_MSG_USER_NAME + " = ?  and " + CH_MSG_PARTNER + " = ?" + " and  " + CH_MSG_DATETIME + " <= (select " + CH_MSG_DATETIME + " from " + TB_CHAT_HISTORY + " where  " + CH_MSG_USER_NAME + " = ? and " + CH_MSG_MESSAGE_ID + " = ?" + " and " + CH_MSG_PARTNER + " = ?" + ") and  " + CH_MSG_DELIVERY_TIME + " = 0 " + " and " + CH_MSG_MY_MSG + " = " + (myMessage ? " 0 " : " 1 ");

            updateRow = db.update(TB_CHAT_HISTORY, newValues, where, new String[]{myUsername, partner, myUsername, messageId, partner});

            logInfo("updateChatMessageReceived partner = " + partner + "  updateRow = " + updateRow);
            logInfo("sql where = " + where);
            // Called while this method still holds the connection, so its own close only lowers
            // the count.
            lastDatetime = getLastMessageTime(messageId);

        } catch (Exception e) {
            logError("updateChatMessageReceived", e);
        } finally {
            closeDatabase();
        }
        return lastDatetime;

    }

    /**
     * Updates duration and text message type of the message with this callId and partner; if no
     * row was updated it inserts the whole message instead.
     */
    public void updateCallInfo(ChatMessage2 chatMessage, boolean myMessage) {
        SQLiteDatabase db;
        ContentValues newValues;
        int updateRow = 0;
        String myUsername = AccountManager2.getInstance().getUsername2();
        try {
            db = openDatabase();
            newValues = new ContentValues();
            newValues.put("duration", chatMessage.getDuration());
            newValues.put(CH_MSG_TEXT_MSG_TYPE, chatMessage.getMsgType());
            String where = " " + CH_MSG_USER_NAME + " = ?  and  callId = ?" + " and " + CH_MSG_PARTNER + " = ? ;";
            updateRow = db.update(TB_CHAT_HISTORY, newValues, where, new String[]{myUsername, chatMessage.getCallId(), (myMessage ? chatMessage.getTo() : chatMessage.getFrom())});

        } catch (Exception e) {
            logError("updateCallInfo", e);
        } finally {
            closeDatabase();
        }
        if (updateRow == 0) {
            insertChatMessage(chatMessage, myMessage);
        }
    }

    /**
     * Stamps now as delivery time on every undelivered message of the account with text message
     * type 4 or 5; returns true when at least one row changed.
     */
    public boolean markPendingChatMessagesDelivered() {
        String myUsername = AccountManager2.getInstance().getUsername2();
        try {
            int updateRow;
            SQLiteDatabase db = openDatabase();
            ContentValues newValues = new ContentValues();
            newValues.put(CH_MSG_DELIVERY_TIME, DateTimeUtils.utcTimeMillis());
            String where = " " + CH_MSG_USER_NAME + " ='" + myUsername + "' and " + CH_MSG_DELIVERY_TIME + " = 0" + " and " + CH_MSG_TEXT_MSG_TYPE + " in (4,5)";
            updateRow = db.update(TB_CHAT_HISTORY, newValues, where, null);
            return updateRow > 0;
        } catch (Exception e) {
            logError("updateChatMessageReceived", e);
        } finally {
            closeDatabase();
        }
        return false;
    }

    /**
     * Sets or, with null, clears the address book link of the primo user; returns the number of
     * rows updated.
     */
    public int updatePrimoContactPhoneAbId(com.ba.mobile.android.primo.contacts.Contact primoContact, String phoneAbId) {
        SQLiteDatabase db;
        ContentValues newValues;
        int updateRow = 0;
        String myUsername = AccountManager2.getInstance().getUsername2();
        try {
            db = openDatabase();
            newValues = new ContentValues();
            newValues.put(PU_PHONE_AB_ID, phoneAbId);
            String where = " " + CH_MSG_USER_NAME + " ='" + myUsername + "'  and  " + AB_ID + " = '" + primoContact.getCo() + "' ;";
            updateRow = db.update(TB_PRIMO_USER, newValues, where, null);

        } catch (Exception e) {
            logError("updateExistContactInDatabase", e);
        } finally {
            closeDatabase();
        }
        return updateRow;
    }

    /**
     * Resolves a phone number to a primo username or an address book id, or null. Input must match
     * Android's phone pattern.
     */
    public String findContactIdByPhone(String toFormat) {

        Cursor cursor = null;
        if (toFormat != null && Patterns.PHONE.matcher(toFormat).matches()) {
            String phoneNumber = PhoneNumbers.cleanNumberFully(toFormat);
            String myUsername = AccountManager2.getInstance().getUsername2();
            SQLiteDatabase db;

            String sql;
            try {
                db = openDatabase();
                // Primo users are searched first, across msisdn1 to msisdn3 and did; a hit returns
                // the username at once.
                if (isTableExists(TB_PRIMO_USER, true)) {
                    // numbers are compared without spaces, "_", "-", brackets, "/", "." and "+"
                    sql = "select pu.* from " + TB_PRIMO_USER + " pu" + " where pu." + CH_MSG_USER_NAME + " = '" + myUsername + "'" + " and " + " ("
                            + "(" + "replace(replace(replace(replace(replace(replace(replace(replace(msisdn1, \" \", ''), \"_\", ''), \"-\", ''), \")\", ''), \"(\", ''), \"/\", ''), \".\", ''), \"+\", '')" + "  = " + "'" + phoneNumber + "'" + ") or "
                            + "(" + "replace(replace(replace(replace(replace(replace(replace(replace(msisdn2, \" \", ''), \"_\", ''), \"-\", ''), \")\", ''), \"(\", ''), \"/\", ''), \".\", ''), \"+\", '')" + "  = " + "'" + phoneNumber + "'" + ") or "
                            + " (" + "replace(replace(replace(replace(replace(replace(replace(replace(msisdn3, \" \", ''), \"_\", ''), \"-\", ''), \")\", ''), \"(\", ''), \"/\", ''), \".\", ''), \"+\", '')" + "  = " + "'" + phoneNumber + "'" + ") or "
                            + " (" + "replace(replace(replace(replace(replace(replace(replace(replace(did, \" \", ''), \"_\", ''), \"-\", ''), \")\", ''), \"(\", ''), \"/\", ''), \".\", ''), \"+\", '')" + "  = " + "'" + phoneNumber + "'" + ")) " + ";";
                    cursor = db.rawQuery(sql, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // Returning from inside try still runs the finally block, which closes the
                        // cursor and the connection.
                        return cursor.getString(cursor.getColumnIndex(PU_PRIMO_USERNAME));
                    }
                }

                //check address book
                if (!isTableExists(TB_ADDRESS_BOOK, true) || !isTableExists(TB_PHONE_NUMBER, true)) {
                    return null;
                }
                // The first cursor is closed before the variable is reused for the address book
                // query.
                if (cursor != null) cursor.close();
                // Stored numbers are stripped of space, _, -, brackets, / , . and + and compared
                // for exact equality with the cleaned input. Example: "+1 (555) 123-4567" becomes
                // "15551234567".
                sql = "select ab.* from " + TB_ADDRESS_BOOK + " ab, " + TB_PHONE_NUMBER + " ph" + " where ab." + CH_MSG_USER_NAME + " = '" + myUsername + "'" + " and ab."+ AB_ID+" = ph."+PN_ID+" and  "
                        + "replace(replace(replace(replace(replace(replace(replace(replace(phoneNumber, \" \", ''), \"_\", ''), \"-\", ''), \")\", ''), \"(\", ''), \"/\", ''), \".\", ''), \"+\", '')" + "  = " + "'" + phoneNumber + "'" + " ;";
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // A matching address book entry resolves to the linked primo username when one
                    // exists, otherwise to the entry's own id.
                    com.ba.mobile.android.primo.contacts.Contact contact = getPrimoContactByPhoneAbId(cursor.getString(cursor.getColumnIndex(AB_ID)));
                    if (contact != null) {
                        return contact.getUserName();
                    }else{
                        return cursor.getString(cursor.getColumnIndex(AB_ID));
                    }
                }

            } catch (Exception e) {
                logError("checkIfExistContactForSearch", e);
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
        }
        return null;

    }

    /**
     * Writes the message's status by owner and id; if no row was updated, the message is inserted
     * as outgoing.
     */
    public void updateChatMessageStatus(ChatMessage2 chatMessage) {
        SQLiteDatabase db;
        ContentValues newValues;
        int updateRow = 0;
        String myUsername = AccountManager2.getInstance().getUsername2();
        try {
            db = openDatabase();
            newValues = new ContentValues();
            newValues.put(CH_MSG_STATUS, chatMessage.getStatus());
            String where = " " + CH_MSG_USER_NAME + " = ?  and  " + CH_MSG_MESSAGE_ID + " = ? ;";
            updateRow = db.update(TB_CHAT_HISTORY, newValues, where, new String[]{myUsername, chatMessage.getId()});

        } catch (Exception e) {
            logError("updateChatMessageStatus", e);
        } finally {
            closeDatabase();
        }
        if (updateRow == 0) {
            insertChatMessage(chatMessage, true);
        }
    }

    /**
     * Returns this account's non-deleted messages with status 'sending', oldest first; null when
     * the table is missing.
     */
    public ArrayList<ChatMessage2> getSendingChatMessages() {
        if (isTableExists(TB_CHAT_HISTORY, true)) {
            String myUserName = AccountManager2.getInstance().getUsername2();
            String sql;
            sql = "select * from " + TB_CHAT_HISTORY + " where " + CH_MSG_USER_NAME + " = ? and " + CH_MSG_STATUS + " ='sending' " + " and " + CH_MSG_MESSAGE_TYPE + " <> '" + CHAT_TYPE_DELETED + "'";
            sql += " order by " + CH_MSG_DATETIME + ";";
            ArrayList<ChatMessage2> messages = queryChatMessages(myUserName, sql, new String[]{myUserName});
            ArrayList<ChatMessage2> sendingMessages = new ArrayList<ChatMessage2>();
            if (messages != null) {
                sendingMessages.addAll(messages);
            }
            return sendingMessages;
        }
        return null;
    }

    /**
     * Inserts one voice mail for the account and given account id; returns the row id or -1.
     */
    public long insertVoiceMail(VoiceMailMessage voiceMailMessage, String accountId) {

        SQLiteDatabase db;
        ContentValues newValues;
        long savedRows = -1;
        String myUserName = AccountManager2.getInstance().getUsername2();
        try {
            db = openDatabase();
            newValues = new ContentValues();
            newValues.put(AB_ID, voiceMailMessage.getId());
            newValues.put(VM_SOURCE, voiceMailMessage.getSource());
            newValues.put(VM_LENGTH, voiceMailMessage.getLength());
            newValues.put(CH_MSG_USER_NAME, myUserName);
            newValues.put(VM_ACCOUNT, accountId);
            newValues.put(VM_CREATED, voiceMailMessage.getCreated());
            newValues.put(VM_UPDATED, voiceMailMessage.getUpdated());
            newValues.put(VM_STATUS, voiceMailMessage.getStatus());
            newValues.put(VM_MESSAGE_DATA_URL, voiceMailMessage.getMessageDataUrl());
            newValues.put(VM_TRANSCRIPT, voiceMailMessage.getTranscript());
            newValues.put(VM_CALLER_NAME, voiceMailMessage.getCallerName());

            // The voiceMail table has no unique column besides recNo, so a repeated voice mail id
            // adds another row rather than being ignored.
            savedRows = db.insertWithOnConflict(TB_VOICE_MAIL, null, newValues, SQLiteDatabase.CONFLICT_IGNORE);
            logInfo("inserted voice mail message " + voiceMailMessage.writeString());

        } catch (Exception e) {
            savedRows = -1;
            logError("insertVoiceMail", e);
        } finally {
            closeDatabase();
        }
        return savedRows;
    }

    /**
     * Writes status and updated time by owner and id; when no row was updated it inserts the
     * message under the stored voice mail account.
     */
    public void updateVoiceMailStatus(VoiceMailMessage message) {
        SQLiteDatabase db;
        ContentValues newValues;
        int updateRow = 0;
        String myUsername = AccountManager2.getInstance().getUsername2();
        try {
            db = openDatabase();
            newValues = new ContentValues();
            newValues.put(VM_STATUS, message.getStatus());
            newValues.put(VM_UPDATED, message.getUpdated());
            String where = " " + CH_MSG_USER_NAME + " ='" + myUsername + "'  and  " + AB_ID + " = '" + message.getId() + "' ;";
            updateRow = db.update(TB_VOICE_MAIL, newValues, where, null);

        } catch (Exception e) {
            logError("updateChatMessageStatus", e);
        } finally {
            closeDatabase();
        }
        if (updateRow == 0) {
            insertVoiceMail(message, UserPreferences.getInstance().getVoiceMailAccountId());
        }
    }

    /**
     * Returns the largest updated time among the account's voice mails, across all voice mail
     * accounts, or 0 when none.
     */
    public long getVoiceMailLastTimestamp() {

        if (isTableExists(TB_VOICE_MAIL, true)) {
            long lastUpdatedTime = 0;
            String myUsername = AccountManager2.getInstance().getUsername2();
            String sql = "select " + VM_UPDATED + " from " + TB_VOICE_MAIL + " where " + CH_MSG_USER_NAME + " = " + "'" + myUsername + "'" + " order by " + VM_UPDATED + " DESC limit 1;";

            Cursor cursor = null;
            SQLiteDatabase db;
            try {
                db = openDatabase();
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    lastUpdatedTime = cursor.getLong(cursor.getColumnIndex(VM_UPDATED));
                }
            } catch (Exception e) {
                logError("getVoiceMailLastTimestamp", e);
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
            return lastUpdatedTime;
        }
        return 0;
    }

    /**
     * Returns the account's voice mails for the current voice mail account, excluding status 5;
     * null when the table is missing.
     */
    public List<VoiceMailMessage> getVoiceMailList() {
        if (isTableExists(TB_VOICE_MAIL, true)) {
            String myUserName = AccountManager2.getInstance().getUsername2();
            String account = UserPreferences.getInstance().getVoiceMailAccountId();
            String sql;
            sql = "select * from " + TB_VOICE_MAIL + " where " + CH_MSG_USER_NAME + " = '" + myUserName + "' and " + VM_ACCOUNT + " = '" + account + "' and " + VM_STATUS + " != " + 5 + ";";
            return queryVoiceMails(sql);
        }
        return null;
    }

    /**
     * Maps each voice mail row back to a VoiceMailMessage; errors are logged and the rows read so
     * far are returned.
     */
    private List<VoiceMailMessage> queryVoiceMails(String sql) {
        List<VoiceMailMessage> voiceMails = new ArrayList<>();

        Cursor cursor = null;
        SQLiteDatabase db;
        VoiceMailMessage voiceMail;
        try {
            db = openDatabase();
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    voiceMail = new VoiceMailMessage();

                    // The id is stored as text and read back as an int.
                    voiceMail.setId(cursor.getInt(cursor.getColumnIndex(AB_ID)));
                    voiceMail.setCallerName(cursor.getString(cursor.getColumnIndex(VM_CALLER_NAME)));
                    voiceMail.setSource(cursor.getString(cursor.getColumnIndex(VM_SOURCE)));
                    voiceMail.setLength((int) cursor.getLong(cursor.getColumnIndex(VM_LENGTH)));
                    voiceMail.setCreated(cursor.getLong(cursor.getColumnIndex(VM_CREATED)));
                    voiceMail.setUpdated(cursor.getLong(cursor.getColumnIndex(VM_UPDATED)));
                    voiceMail.setStatus((int) cursor.getLong(cursor.getColumnIndex(VM_STATUS)));
                    voiceMail.setMessageDataUrl(cursor.getString(cursor.getColumnIndex(VM_MESSAGE_DATA_URL)));
                    voiceMail.setTranscript(cursor.getString(cursor.getColumnIndex(VM_TRANSCRIPT)));
                    logInfo("load  voice mail message " + voiceMail.writeString());
                    voiceMails.add(voiceMail);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            logError("getVoiceMailFromQuery", e);
        } finally {
            if (cursor != null) cursor.close();
            closeDatabase();
        }

        return voiceMails;
    }


    /**
     * Passes the message and exception to LogManager with the fixed level and tag.
     */
    private void logError(String message, Exception ex) {
        LogManager.getInstance().logWithError(
                1, logTag, message, ex);
    }

    /**
     * Passes an informational entry to LogManager with the fixed numeric arguments and tag.
     */
    private void logInfo(String s) {
        LogManager.getInstance().logEntry(
                4, -8, logTag, s);
    }


    /**
     * messageId is the primary key, so ids are unique across all accounts. messageType is declared
     * int but holds strings such as text/plain; SQLite keeps non-numeric text as TEXT, so string
     * comparisons on it still match.
     */
    private String chatHistoryTableSql() {
        return " " + TB_CHAT_HISTORY + " ( "
                + CH_MSG_MESSAGE_ID + "\ttext NOT NULL, "
                + " " + CH_MSG_USER_NAME + " text, "
                + " " + CH_MSG_PARTNER + " text, "
                + " " + CH_MSG_MESSAGE + " text, "
                + " callId text, "
                + " duration long, "
                + " " + CH_MSG_MESSAGE_TYPE + " int, "
                + " " + CH_MSG_MY_MSG + " int, "
                + " " + CH_MSG_STATUS + " text, "
                + " " + CH_MSG_TEXT_MSG_TYPE + " int, "
                + " " + CH_MSG_TEXT_MSG_TITLE + " text, "
                + " " + CH_MSG_TEXT_MSG_DESC + " text, "
                + " " + CH_MSG_TEXT_MSG_LINK + " text, "
                + " " + CH_MSG_TEXT_MSG_THUMBNAIL_URL + " text, "
                + " " + CH_MSG_TEXT_MSG_ONE_LINK + " int, "
                + " " + CH_MSG_ERROR + " text, "
                + " " + CH_MSG_MSG_LINK + " text, "
                + CH_MSG_DATETIME + " long, "
                + CH_MSG_USER_TIME + " long, "
                + CH_MSG_DELIVERY_TIME + " long, "
                + CH_MSG_NEED_STATUS_TIME + " int, "
                + "PRIMARY KEY(" + CH_MSG_MESSAGE_ID + ")"
                + "); ";
    }

    /**
     * Call log table with an autoincrement record number.
     */
    private String callLogTableSql() {
        return " " + TB_CALL_LOG + " ( "
                + "recNo integer primary key autoincrement not null,  "
                + CH_MSG_USER_NAME + " text, "
                + "  "
                + CH_MSG_PARTNER + " text, "
                + " lastMessage text, "
                + " type int, "
                + " duration long, "
                + " datetime long"
                + "); ";
    }

    /**
     * One status row per owner and partner is kept only by updateUserStatus's update-then-insert;
     * the schema itself does not enforce it.
     */
    private String userStatusTableSql() {
        return " " + TB_USER_STATUS + " ( "
                + "recNo integer primary key autoincrement not null,  "
                + US_PRIMO_USERNAME + " text, "
                + "  "
                + US_PARTNER + " text, "
                + " "
                + US_DO_NOT_KEEP_CHAT_HISTORY + " int, "
                + " "
                + US_OUR_STATUS + " int"
                + "); ";
    }

    /**
     * Primo user rows get an autoincrement recNo; neither id nor username is unique, which is why
     * addPrimoContactIfAbsent and savePrimoContact look up by username before inserting.
     */
    private String primoUserTableSql() {
        return " " + TB_PRIMO_USER + " ( "
                + "recNo integer primary key autoincrement not null,  "
                + CH_MSG_USER_NAME + " text, "
                + "  "
                + AB_ID + " text, "
                + " "
                + PU_PHONE_AB_ID + " text, "
                + " "
                + PU_EMAIL + " text, "
                + " "
                + PU_FIRST_NAME + " text, "
                + " "
                + PU_LAST_NAME + " text, "
                + " "
                + PU_MIDDLE_NAME + " text, "
                + " "
                + PU_DISPLAY_NAME + " text, "
                + " "
                + PU_BIRTHDAY + " text, "
                + " "
                + PU_RESIDENCE_CITY + " text, "
                + " "
                + PU_RESIDENCE_COUNTRY + " text, "
                + " "
                + PU_HOME_CITY + " text, "
                + " "
                + PU_HOME_COUNTRY + " text, "
                + " "
                + PU_LOCATION_HOME + " text, "
                + " "
                + PU_HOME_LONGITUDE + " text, "
                + " "
                + PU_HOME_LATITUDE + " text, "
                + " "
                + PU_LOCATION_RESIDENCE + " text, "
                + " "
                + PU_RESIDENCE_LONGITUDE + " text, "
                + " "
                + PU_RESIDENCE_LATITUDE + " text, "
                + " "
                + PU_PRIMO_USERNAME + " text, "
                + " "
                + CH_MSG_LAST_TIME + " long, "
                + PU_PRIMO_TIME + " long, "
                + PU_DELETED + " int, "
                + PU_FLAG + " int, "
                + PU_IXNX + " text, "
                + PU_DID + " text, "
                + PU_MSISDN1 + " text, "
                + PU_MSISDN2 + " text, "
                + PU_MSISDN3 + " text, "
                + PU_CHAT_DELETED_TIME + " long, "
                + PU_FAVORITE + " text, "
                + " "
                + PU_INVISIBLE + " int, "
                + PU_IMAGE_URL_LARGE + " text, "
                + PU_IMAGE_URL_SMALL + " text"
                + "); ";
    }

    /**
     * Address book rows; deviceContact splits the two lists read by getPhoneAddressBook and flag
     * holds the sync state.
     */
    private String addressBookTableSql() {
        return " " + TB_ADDRESS_BOOK + " ( "
                + "recNo integer primary key autoincrement not null,  "
                + CH_MSG_USER_NAME + " text, "
                + "  "
                + AB_ID + " text, "
                + " "
                + AB_FIRST_NAME + " text, "
                + " "
                + AB_LAST_NAME + " text, "
                + " "
                + AB_MIDDLE_NAME + " text, "
                + " "
                + AB_BIRTHDAY + " text, "
                + " "
                + AB_RESIDENCE_CITY + " text, "
                + " "
                + AB_RESIDENCE_COUNTRY + " text, "
                + " "
                + AB_RESIDENCE_STATE + " text, "
                + " "
                + AB_ZIP_CODE + " text, "
                + " "
                + AB_FAVORITE + " text, "
                + " "
                + AB_PHONE_CONTACT_ID + " text, "
                + " "
                + CH_MSG_LAST_TIME + " long, "
                + "deviceContact int, "
                + " "
                + PU_DELETED + " int, "
                + PU_FLAG + " int "
                + ");";
    }

    /**
     * Email rows tied to a contact by id and owner, with rbr as their 1-based list position.
     */
    private String emailTableSql() {
        return " " + TB_EMAIL + " ( "
                + "recNo integer primary key autoincrement not null,  "
                + PN_RBR + " int, "
                + " " + CH_MSG_USER_NAME + " text "
                + ",  " + PN_ID + " text, "
                + " " + PU_EMAIL + " text" + "); ";
    }

    /**
     * Phone number rows tied to a contact by id and owner; primoNumber selects whether
     * displayNumber or phoneNumber is shown.
     */
    private String phoneNumberTableSql() {
        return " " + TB_PHONE_NUMBER + " ( "
                + "recNo integer primary key autoincrement not null,  "
                + PN_RBR + " int, "
                + " " + CH_MSG_USER_NAME + " text "
                + ",  " + PN_ID + " text, "
                + " " + PN_PHONE_NUMBER + " text, "
                + " " + PN_DISPLAY_NUMBER + " text, "
                + " " + PN_PRIMO_NUMBER + " int "
                + "); ";
    }

    /**
     * Social name rows; socialType 0 to 3 matches the sf, sl, sx, st fields of SortOptions.
     */
    private String socialNetworkTableSql() {
        return " " + TB_SOCIAL_NETWORK + " ( "
                + "recNo integer primary key autoincrement not null,  "
                + CH_MSG_USER_NAME + " text "
                + ",  " + SC_ID + " text, "
                + " " + SN_SOCIAL_TYPE + " int, "
                + " " + SN_USERNAME + " text "
                + "); ";
    }

    /**
     * Voice mail rows; account separates voice mail accounts under one user, and only recNo is a
     * key.
     */
    private String voiceMailTableSql() {
        return " " + TB_VOICE_MAIL + " ( "
                + "recNo integer primary key autoincrement not null,  "
                + CH_MSG_USER_NAME + " text, "
                + " " + VM_ACCOUNT + " text, "
                + " " + AB_ID + " text, "
                + " " + VM_SOURCE + " text, "
                + VM_LENGTH + " long, "
                + " " + VM_CREATED + " long, "
                + " " + VM_UPDATED + " long, "
                + " " + VM_STATUS + " int, "
                + " " + VM_MESSAGE_DATA_URL + " text, "
                + VM_TRANSCRIPT + " text, "
                + VM_CALLER_NAME + " text "
                + "); ";
    }

}
