/*
 * Schedules, cancels and lists local notifications for a Unity game through AlarmManager, and
 * keeps one database row per registration so each alarm can be found again. setAlarmManager checks
 * the strings passed in from Unity, cancels any earlier alarm for the same id, draws a fresh
 * request code, registers a one-shot or repeating RTC alarm and records it. Each alarm fires a
 * broadcast at AlarmBroadcastReceiver that carries the id, message, title and sound name.
 * Cancelling rebuilds the same PendingIntent from the stored row, because AlarmManager matches on
 * the intent and request code, and then deletes the row. The application context is taken from
 * Unity's current activity on first use and cached.
 */
package jp.jalbevia.common.android.plugin.localpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import jp.jalbevia.common.android.plugin.localpush.data.ListenerData;
import jp.jalbevia.common.android.plugin.localpush.receiver.AlarmBroadcastReceiver;
import jp.jalbevia.common.android.plugin.localpush.toolbox.Util;

/**
 * LocalPushNotificationPlugin
 */
public class LocalPushNotificationPlugin {

    /**
     * Cached application context, filled by getApplicationContext on first use and never reset by
     * this class.
     */
    private static Context sContext = null;

    private LocalPushNotificationPlugin() {
    }

    /**
     * Only the exact string "1" marks the app as foreground; any other value clears the flag,
     * which AlarmBroadcastReceiver checks before it shows a notification.
     */
    public static void setIsForeground(String isForeground) {
        ListenerData.setIsForeground(isForeground.equals("1"));
    }

    /**
     * One-shot: passes a null interval, which getIntervalMillSecond turns into 0.
     */
    public static void setPushNotificationOnce(final String id, final String message, final String title, final String after_seconds, final String sound_file_name) {
        setAlarmManager(id, message, title, after_seconds, null, sound_file_name);
    }

    /**
     * Repeating: interval_seconds must parse to at least 60, otherwise no new alarm is registered.
     */
    public static void setPushNotificationRepeat(final String id, final String message, final String title, final String after_seconds, final String interval_seconds, final String sound_file_name) {
        setAlarmManager(id, message, title, after_seconds, interval_seconds, sound_file_name);
    }

    /**
     * Does nothing when no row exists for the id; otherwise cancels the alarm through an equal
     * PendingIntent rebuilt from the row and deletes every row with that id.
     */
    public static void cancelPushNotification(String id) {
        // キャンセル
        PendingIntent pendingIntent = getCurrntAlarmManagerOperationPendingIntent(id);
        if (pendingIntent == null) {
            return;
        }
        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        Util.deletePushNotificationRecord(getApplicationContext(), id);
    }

    /**
     * Works from the database rows, so an alarm without a row is not touched.
     */
    public static void cancelAllPushNotification() {
        // キャンセル
        List<Map<String, String>> deleteTargetRecordList = Util.selectPushNotificationRecord(getApplicationContext());
        for (Map<String, String> map : deleteTargetRecordList) {
            AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // The stored request code sits under the key "response_code" and must match the one
            // used at registration, or cancel will not find the alarm.
            am.cancel(getAlarmManagerOperationPendingIntent(
                    map.get("id"),
                    map.get("message"),
                    map.get("title"),
                    Integer.parseInt(map.get("response_code")),
                    map.get("sound_file_name")));
        }

        Util.deletePushNotificationRecord(getApplicationContext(), deleteTargetRecordList);
    }

    /**
     * Returns a JSON array of every stored row with keys id, message, title, duration, time, type,
     * response_code and sound_file_name, or "[]" when there are none.
     */
    public static String getAllRegisteredLocalPushNotification() {
        List<Map<String, String>> recordList = Util.selectPushNotificationRecord(getApplicationContext());
        return Util.makeJSONString(recordList);
    }

    private static void setAlarmManager(
            final String id,
            final String message,
            final String title,
            final String after_seconds,
            final String interval_seconds,
            final String sound_file_name) {

        // Null or empty ids are ignored because the id is the key for later cancels and for the
        // database row.
        if (id == null) return;
        if (id.length() == 0) return;

        // Wall-clock time in epoch milliseconds; 0 signals that after_seconds did not parse.
        long triggerAtTime = getTriggerAtTime(after_seconds);

        // after_seconds が数値として解釈できない場合、登録しない。
        if (triggerAtTime == 0) {
            return;
        }

        // After the interval is read, any existing alarm and row for this id are cancelled, so
        // registering the same id again replaces the old notification instead of adding a second.
        long intervalMillSecond = getIntervalMillSecond(interval_seconds);

        // AlarmManger, PendingIntent を キャンセルする。
        cancelPushNotification(id);

        // interval_seconds が60秒未満の場合は無視する。
        if (intervalMillSecond != 0 && intervalMillSecond < 60 * 1000) {
            // Example: interval "30" gives 30000 ms, which is below 60000, so the method returns
            // here; "0", null or a non-numeric value give 0 and take the one-shot path.
            return;
        }

        // リクエストコードを生成する。
        int request_code = Util.getRequestCode(getApplicationContext());

        // AlarmManager, PendingIntentを登録
        if (intervalMillSecond == 0) {
            // The same request code goes into the PendingIntent and into the stored row, so a
            // later cancel can rebuild a matching PendingIntent.
            setAlarmManager(triggerAtTime, getAlarmManagerOperationPendingIntent(id, message, title, request_code, sound_file_name));
        } else {
            // Repeats every intervalMillSecond milliseconds, starting at triggerAtTime.
            setAlarmManager(triggerAtTime, getAlarmManagerOperationPendingIntent(id, message, title, request_code, sound_file_name), intervalMillSecond);
        }

        // AlarmManager, PendingIntent を登録した情報をDBに登録する。
        Util.insertPushNotificationRecord(getApplicationContext(), id, message, title, intervalMillSecond, triggerAtTime, request_code, sound_file_name);
    }

    /**
     * RTC uses wall-clock time and does not wake the device; the alarm is delivered when the
     * device is next awake.
     */
    private static void setAlarmManager(long triggerAtTime, PendingIntent pendingIntent) {
        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, triggerAtTime, pendingIntent);
    }

    private static void setAlarmManager(long triggerAtTime, PendingIntent pendingIntent, long interval) {
        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC, triggerAtTime, interval, pendingIntent);
    }

    /**
     * FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code and intent
     * take the new extras, while different request codes keep registrations apart.
     */
    private static PendingIntent getAlarmManagerOperationPendingIntent(
            final String id,
            final String message,
            final String title,
            final int request_code,
            final String sound_file_name) {
        Intent intent = new Intent(getApplicationContext(), AlarmBroadcastReceiver.class);
        intent.setAction(Util.getLocalPushNotificationAction(getApplicationContext()))
                .putExtra("id", id)
                .putExtra("message", message)
                .putExtra("title", title)
                .putExtra("sound_file_name", sound_file_name);

        PendingIntent pending = PendingIntent.getBroadcast(
                getApplicationContext(), request_code, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pending;
    }

    /**
     * Returns null when no row exists; otherwise rebuilds the PendingIntent from the stored
     * message, title, request code and sound.
     */
    private static PendingIntent getCurrntAlarmManagerOperationPendingIntent(String id) {
        Map<String, String> result = Util.selectPushNotificationRecord(getApplicationContext(), id);
        if (result == null) return null;
        return getAlarmManagerOperationPendingIntent(id, result.get("message"), result.get("title"), Integer.parseInt(result.get("response_code")), result.get("sound_file_name"));
    }

    /**
     * Example: "60" gives the current time plus 60 seconds in epoch ms; a null or non-numeric
     * value makes parseInt throw NumberFormatException, and the method returns 0.
     */
    private static long getTriggerAtTime(String after_seconds) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, Integer.parseInt(after_seconds));
            return calendar.getTimeInMillis();
        } catch (NumberFormatException e) {
        }

        return 0;
    }

    /**
     * Example: "120" becomes 120000; null or a non-numeric value becomes 0.
     */
    private static long getIntervalMillSecond(String interval_seconds) {
        if (interval_seconds == null) return 0;
        long intervalMillSecond = 0;
        try {
            intervalMillSecond = Long.parseLong(interval_seconds);
        } catch (NumberFormatException e) {
            intervalMillSecond = 0;
        }

        return intervalMillSecond * 1000;
    }

    /**
     * UnityPlayer.currentActivity must be set at the first call.
     */
    private static Context getApplicationContext() {
        if (sContext == null) {
            sContext = UnityPlayer.currentActivity.getApplicationContext();
        }
        return sContext;
    }
}
