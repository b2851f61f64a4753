/*
 * Tests LocalPushNotificationPlugin's static calls under Robolectric. Each accepted registration
 * schedules an AlarmManager alarm and keeps a record in a SQLite table, which
 * getAllRegisteredLocalPushNotification returns as JSON array text. Alarms are fired by sending
 * their PendingIntent and idling, and the shadow NotificationManager shows what was posted. The
 * tests cover once and repeating alarms, refused input, replacement by id, cancellation,
 * foreground mode, JSON escaping, request-code wrap-around and the upgrade of a version 1
 * database.
 */
package jp.jalbevia.common.android.plugin.localpush;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.jalbevia.common.android.activity.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import static jp.jalbevia.common.android.PluginTestSupport.idle;
import static jp.jalbevia.common.android.PluginTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalPushNotificationPluginTest {

    private GameActivity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        activity = startGame();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Background mode, so a fired alarm posts a notification; the foreground test switches
        // this only after scheduling.
        LocalPushNotificationPlugin.setIsForeground("0");
    }

    private static JSONArray registered() throws Exception {
        // Every field of a record is read back as a string: id, message, title, time, type,
        // duration, response_code and sound_file_name.
        return new JSONArray(LocalPushNotificationPlugin.getAllRegisteredLocalPushNotification());
    }

    @Test
    public void onceAlarmFiresANotificationAndItsRecordGoes() throws Exception {
        long before = System.currentTimeMillis();
        // The fourth argument is the delay in seconds, so the trigger lies within 60000 ms of the
        // clock read before and after the call.
        LocalPushNotificationPlugin.setPushNotificationOnce("daily", "Come back!", "Bonus", "60", "");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        JSONObject record = registered().getJSONObject(0);
        assertEquals("daily", record.getString("id"));
        assertEquals("Come back!", record.getString("message"));
        assertEquals("Bonus", record.getString("title"));
        // time holds the absolute trigger in ms. A once record has type 0 and duration 0, and the
        // first request code handed out is 1.
        assertEquals(String.valueOf(alarm.getTriggerAtMs()), record.getString("time"));
        assertEquals("0", record.getString("type"));
        assertEquals("0", record.getString("duration"));
        assertEquals("1", record.getString("response_code"));
        assertEquals("", record.getString("sound_file_name"));

        // Sending the PendingIntent and idling runs the receiver as a real alarm would. That posts
        // the notification and deletes the once record.
        alarm.operation.send();
        idle();

        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Bonus", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back!", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, registered().length());
    }

    @Test
    public void repeatAlarmKeepsItsIntervalAndRecordAndANotificationWithoutTitleUsesTheAppName() throws Exception {
        // After the title come the delay (30 s) and the interval (120 s). The interval is kept as
        // 120000 ms on the alarm and in the record's duration, with type 1.
        LocalPushNotificationPlugin.setPushNotificationRepeat("weekly", "New week", null, "30", "120", "");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(120000L, alarm.getIntervalMs());
        JSONObject record = registered().getJSONObject(0);
        assertEquals("1", record.getString("type"));
        assertEquals("120000", record.getString("duration"));

        alarm.operation.send();
        idle();
        // A null title falls back to the application name, "Game" under this test setup.
        assertEquals("Game", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // 繰り返す通知の記録は発火後も残り, id で止められる
        assertEquals(1, registered().length());
        LocalPushNotificationPlugin.cancelPushNotification("weekly");
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, registered().length());
    }

    @Test
    public void inputTheCodeRefusesRegistersNothing() throws Exception {
        // Refused inputs: an empty id, a delay that is not a number, and a repeat interval of 59
        // s. None of them schedules an alarm or writes a record.
        LocalPushNotificationPlugin.setPushNotificationOnce("", "m", "t", "60", "");
        LocalPushNotificationPlugin.setPushNotificationOnce("later", "m", "t", "soon", "");
        LocalPushNotificationPlugin.setPushNotificationRepeat("often", "m", "t", "60", "59", "");
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(0, registered().length());
    }

    @Test
    public void cancelOneAndCancelAllRemoveAlarmsAndRecords() throws Exception {
        LocalPushNotificationPlugin.setPushNotificationOnce("a", "m", "t", "60", "");
        LocalPushNotificationPlugin.setPushNotificationOnce("b", "m", "t", "60", "");
        LocalPushNotificationPlugin.setPushNotificationRepeat("c", "m", "t", "60", "3600", "");
        // 同じ id の再登録は前の登録を置き換える
        LocalPushNotificationPlugin.setPushNotificationOnce("a", "m2", "t", "90", "");
        // Three, not four, because re-registering "a" replaced both its alarm and its record.
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertEquals(3, registered().length());

        LocalPushNotificationPlugin.cancelPushNotification("b");
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(2, registered().length());

        // cancelAll removes the repeating alarm as well as the once alarm.
        LocalPushNotificationPlugin.cancelAllPushNotification();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, registered().length());
    }

    @Test
    public void inTheForegroundTheAlarmShowsNothingButRemovesItsRecord() throws Exception {
        LocalPushNotificationPlugin.setPushNotificationOnce("daily", "m", "t", "60", "");
        // Foreground is set after scheduling, so it is checked when the alarm fires rather than
        // when it is set.
        LocalPushNotificationPlugin.setIsForeground("1");
        alarms.getNextScheduledAlarm().operation.send();
        idle();
        assertEquals(0, notifications.getAllNotifications().size());
        assertEquals(0, registered().length());
    }

    @Test
    public void valuesAreEscapedInTheJsonList() throws Exception {
        // The message holds a quote, a backslash, a newline and a carriage return. The record
        // parses back equal only if the list text escapes each one.
        String message = "say \"hi\"\\\nnext\rline";
        LocalPushNotificationPlugin.setPushNotificationOnce("quote", message, "t", "60", "bell.mp3");
        JSONObject record = registered().getJSONObject(0);
        assertEquals(message, record.getString("message"));
        assertEquals("bell.mp3", record.getString("sound_file_name"));
    }

    @Test
    public void requestCodesCountUpAndWrapAround() throws Exception {
        LocalPushNotificationPlugin.setPushNotificationOnce("a", "m", "t", "60", "");
        LocalPushNotificationPlugin.setPushNotificationOnce("b", "m", "t", "60", "");
        // Overwrites the stored counter that hands out request codes. With 200000000 stored, the
        // next code given is 1, as the third record shows.
        activity.getSharedPreferences("preferences_name", Context.MODE_PRIVATE).edit().putInt("response_code", 200000000).commit();
        LocalPushNotificationPlugin.setPushNotificationOnce("c", "m", "t", "60", "");
        JSONArray list = registered();
        assertEquals("1", list.getJSONObject(0).getString("response_code"));
        assertEquals("2", list.getJSONObject(1).getString("response_code"));
        assertEquals("1", list.getJSONObject(2).getString("response_code"));
    }

    @Test
    public void aVersionOneDatabaseGainsTheSoundColumn() throws Exception {
        // Builds the table as version 1 had it, without sound_file_name and holding one row, so
        // the plugin's next open has to upgrade it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(activity.getDatabasePath("localPushNotification.db"), null);
        old.execSQL("CREATE TABLE local_push_notification_manage_table (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "notification_id TEXT NOT NULL, notification_type INTEGER NOT NULL, notification_message TEXT, "
                + "notification_title TEXT, notification_time INTEGER, notification_duration INTEGER, notification_request_code INTEGER)");
        ContentValues row = new ContentValues();
        row.put("notification_id", "old");
        row.put("notification_type", 0);
        row.put("notification_request_code", 5);
        old.insert("local_push_notification_manage_table", null, row);
        old.setVersion(1);
        old.close();

        // The upgrade keeps the old row and adds the column. The old row's missing sound value
        // reads back as the string "null", and the new row keeps "bell".
        LocalPushNotificationPlugin.setPushNotificationOnce("new", "m", "t", "60", "bell");
        JSONArray list = registered();
        assertEquals("old", list.getJSONObject(0).getString("id"));
        assertEquals("null", list.getJSONObject(0).getString("sound_file_name"));
        assertEquals("bell", list.getJSONObject(1).getString("sound_file_name"));
    }
}
