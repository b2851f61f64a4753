/*
 * Helpers shared by the plugin and the receiver: a SQLite table that records each registered
 * alarm, a request-code counter kept in SharedPreferences, the broadcast action name and a small
 * JSON writer for the stored rows. Each database helper opens its own connection and closes it
 * before returning, so the calls need no setup order. Rows are written with notification_* column
 * names and read back into maps with short keys such as id, message and response_code, which the
 * plugin uses to rebuild PendingIntents.
 */
package jp.jalbevia.common.android.plugin.localpush.toolbox;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.jalbevia.common.android.plugin.localpush.db.LocalPushNotificationSQLiteOpenHelper;

/**
 * Utility Class
 */
public class Util {

    private static final String PREFERENCES_NAME = "preferences_name";
    /**
     * Upper bound for request codes: the counter runs from 1 to 200000000 and then wraps back to
     * 1.
     */
    private static final int BIG_NUMBER = 200000000;

    /**
     * Every value is written as a JSON string and keys are not escaped. hasRecord and hasEntry
     * become true once the first record or entry is written and then add commas before later ones.
     * An empty list gives "[]".
     */
    public static String makeJSONString(List<Map<String, String>> recordList) {
        StringBuilder jsonStr = new StringBuilder();
        jsonStr.append("[");
        boolean hasRecord = false;
        for(Map<String, String> map : recordList) {
            if(hasRecord) {
                jsonStr.append(",");
            } else {
                hasRecord = true;
            }

            jsonStr.append("{");
            boolean hasEntry = false;
            for (String key : map.keySet()) {
                if(hasEntry) {
                    jsonStr.append(",");
                } else {
                    hasEntry = true;
                }
                jsonStr.append("\"");
                jsonStr.append(key);
                jsonStr.append("\"");
                jsonStr.append(":");
                jsonStr.append("\"");
                // escapeJSONValue turns a null value into the text null, which is then quoted, so
                // it appears as the string "null".
                jsonStr.append(escapeJSONValue(map.get(key)));
                jsonStr.append("\"");
            }
            jsonStr.append("}");

        }
        jsonStr.append("]");


        return jsonStr.toString();
    }

    // JSON 文字列として壊れないように特殊文字をエスケープする
    private static String escapeJSONValue(String value) {
        if (value == null) return "null";
        // Backslashes are doubled first so that the backslashes added for quotes and newlines are
        // not doubled again; for example, a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Example: package x.y gives x.y.MESSAGE; the sender and the receiver must compute the same
     * string for the action check to pass.
     */
    public static String getLocalPushNotificationAction(Context context) {
        return getApplicationPackageName(context) + ".MESSAGE";
    }

    private static String getApplicationPackageName(Context con) {
        return con.getPackageName();
    }

    public static void insertPushNotificationRecord(Context context, String id, String message, String title, long interval, long triggerAtTime, int request_code, String sound_file_name) {
        SQLiteDatabase db = getSQLiteWritableDatabase(context);
        ContentValues insertVal = getInsertValues(id, message, title, interval, triggerAtTime, request_code, sound_file_name);
        db.insert("local_push_notification_manage_table", null, insertVal);
        db.close();
    }

    private static ContentValues getInsertValues(String id, String message, String title, long interval, long triggerAtTime, int request_code, String sound_file_name) {
        ContentValues values = new ContentValues();
        values.put("notification_id", id);
        // Type 0 marks a one-shot alarm and 1 a repeating one; the receiver keeps rows of type 1.
        values.put("notification_type", interval == 0 ? 0 : 1);
        values.put("notification_message", message);
        values.put("notification_title", title);
        // Duration is the repeat interval in milliseconds, or 0 for one-shot; time is the first
        // trigger in epoch milliseconds.
        values.put("notification_duration", interval == 0 ? 0 : interval);
        values.put("notification_time", triggerAtTime);
        values.put("notification_request_code", request_code);
        // Empty, null and the text "null" are all stored as an empty string.
        values.put("notification_sound", Util.isEmpty(sound_file_name) ? "" : sound_file_name);

        return values;
    }

    /**
     * Deletes every row with this id, not only the newest one.
     */
    public static void deletePushNotificationRecord(Context context, String id) {
        SQLiteDatabase db = getSQLiteWritableDatabase(context);
        db.delete("local_push_notification_manage_table",
                "notification_id" + " = ?",
                new String[] { id });
        db.close();
    }

    /**
     * Uses one connection for the whole list and skips maps without an id.
     */
    public static void deletePushNotificationRecord(Context context, List<Map<String, String>> deleteTargetRecordList) {
        SQLiteDatabase db = getSQLiteWritableDatabase(context);

        for(Map<String, String> map : deleteTargetRecordList) {
            String id = map.get("id");
            if (id == null) {
                continue;
            }

            db.delete("local_push_notification_manage_table",
                    "notification_id" + " = ?",
                    new String[] { id });
        }
        db.close();

    }

    /**
     * Returns null when no row matches. If several rows share the id, the last one wins. The
     * request code comes back under the key "response_code", and "type" is "1" for a repeating one.
     */
    public static Map<String, String> selectPushNotificationRecord(Context context, String id) {
        SQLiteDatabase db = getSQLiteReadableDatabase(context);

        Cursor c = db.query("local_push_notification_manage_table",
                new String[] { "notification_message", "notification_title", "notification_request_code", "notification_sound", "notification_type" },
                "notification_id" + " = ?",
                new String[] { id },
                null, null, null);

        Map<String, String> result = null;
        // getString returns numeric columns as text, for example type 1 as "1", which callers
        // compare or parse.
        while(c.moveToNext()) {
            result = new HashMap<String, String>();
            result.put("message", c.getString(c.getColumnIndex("notification_message")));
            result.put("title", c.getString(c.getColumnIndex("notification_title")));
            result.put("response_code", c.getString(c.getColumnIndex("notification_request_code")));
            result.put("sound_file_name", c.getString(c.getColumnIndex("notification_sound")));
            result.put("type", c.getString(c.getColumnIndex("notification_type")));

        }
        c.close();
        db.close();

        return result;
    }

    /**
     * Reads every column of every row and returns an empty list, not null, when the table is
     * empty.
     */
    public static List<Map<String, String>> selectPushNotificationRecord(Context context) {
        SQLiteDatabase db = getSQLiteReadableDatabase(context);

        Cursor c = db.query("local_push_notification_manage_table",
                null,
                null,
                null,
                null, null, null);

        Map<String, String> map = null;
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        while(c.moveToNext()) {
            map = new HashMap<String, String>();
            map.put("id", c.getString(c.getColumnIndex("notification_id")));
            map.put("message", c.getString(c.getColumnIndex("notification_message")));
            map.put("title", c.getString(c.getColumnIndex("notification_title")));
            map.put("duration", c.getString(c.getColumnIndex("notification_duration")));
            map.put("time", c.getString(c.getColumnIndex("notification_time")));
            map.put("type", c.getString(c.getColumnIndex("notification_type")));
            map.put("response_code", c.getString(c.getColumnIndex("notification_request_code")));
            map.put("sound_file_name", c.getString(c.getColumnIndex("notification_sound")));

            result.add(map);
        }
        c.close();
        db.close();

        return result;
    }

    /**
     * Builds a new open helper on each call for localPushNotification.db at schema version 2.
     */
    private static SQLiteDatabase getSQLiteWritableDatabase(Context con) {
        return new LocalPushNotificationSQLiteOpenHelper(con, "localPushNotification.db", null, 2).getWritableDatabase();
    }

    private static SQLiteDatabase getSQLiteReadableDatabase(Context con) {
        return new LocalPushNotificationSQLiteOpenHelper(con, "localPushNotification.db", null, 2).getReadableDatabase();
    }


    /**
     * The counter is stored under the preference key "response_code" and starts at 0, so the first
     * call returns 1; for example, a stored 200000000 becomes 200000001, wraps to 1, and 1 is
     * saved and returned.
     */
    public static int getRequestCode(Context con) {
        int request_code = loadPreferences(con, "response_code", 0);

        request_code++;
        if (request_code > BIG_NUMBER) request_code -= BIG_NUMBER;

        savePreferences(con, "response_code", request_code);

        return request_code;
    }

    private static SharedPreferences getSharedPreferences(Context con) {
        return con.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static void savePreferences(Context con, String key, int value) {
        // commit writes to disk before returning.
        getSharedPreferences(con).edit().putInt(key, value).commit();
    }

    private static int loadPreferences(Context con, String key, int defaultValue) {
        return getSharedPreferences(con).getInt(key, defaultValue);
    }

    /**
     * The literal text "null" counts as empty, as do null and the empty string.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0 || value.equals("") || value.equals("null");
    }
}
