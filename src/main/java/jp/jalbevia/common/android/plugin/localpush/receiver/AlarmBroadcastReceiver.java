/*
 * Receives the alarm broadcasts registered by the plugin, shows a notification unless the app is
 * in the foreground, and then drops the database row of a one-shot notification. showNotification
 * builds the notification from the intent extras and creates a channel on Android 8.0 and later.
 * It either uses the default sound or plays a raw resource through SoundPool, and the resource is
 * played only when the ringer is in normal mode. Icons, the fallback title and sounds are looked
 * up by resource name at runtime.
 */
package jp.jalbevia.common.android.plugin.localpush.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Map;

import jp.jalbevia.common.android.plugin.localpush.data.ListenerData;
import jp.jalbevia.common.android.plugin.localpush.toolbox.Util;

/**
 * 通知を受け取るBroadcast Class
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Receives the alarm broadcast, shows the notification and then deletes the stored record for
	 * the id, unless it repeats: a repeating one keeps its record until it is cancelled.
	 */
	@Override
	public void onReceive(Context con, Intent intent) {

		Log.e("AlarmBroadcastReceiver", "onReceive() " + "pid=" + android.os.Process.myPid());

		if (intent.getAction().equals(Util.getLocalPushNotificationAction(con)) == false) {
			// 対象の action が指定されてない場合は何もしない。
			return;
		}

		// The notification is shown before the id check, so a broadcast without an id still
		// displays it.
		showNotification(con, intent);

		String id = intent.getStringExtra("id");
		if (id == null) {
			// id が渡されていない場合は何もしない
			return;
		}

		// 通知済みのレコードを削除する (繰り返す通知はキャンセルできるように残す)
		Map<String, String> record = Util.selectPushNotificationRecord(con.getApplicationContext(), id);
		// Type "1" is stored for repeating alarms, and keeping their row lets
		// cancelPushNotification rebuild the PendingIntent later.
		if (record != null && "1".equals(record.get("type"))) {
			return;
		}
		Util.deletePushNotificationRecord(con.getApplicationContext(), id);
	}

	private void showNotification(Context con, Intent intent) {

		if (ListenerData.isForeground()) {
			// アプリがforegroundにいる場合はLocalPush通知させない
			return;
		}

		NotificationManager nm = (NotificationManager) con
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder;

        Log.e("AlarmBroadcastReceiver", "NotificationCompat " + Build.VERSION.SDK_INT );

		// From Android 8.0 a notification needs a channel; the platform allows the "default"
		// channel to be created again on later alarms.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("AlarmBroadcastReceiver", "NotificationCompat 26+");

		    // Android 8.0 以降の場合
			builder = new NotificationCompat.Builder(con.getApplicationContext(), "default");
			NotificationChannel channel = new NotificationChannel(
					"default",
					"UnityAndroidLocalPushNotificationPlugin",
					NotificationManager.IMPORTANCE_DEFAULT);
			nm.createNotificationChannel(channel);

		} else {
            Log.e("AlarmBroadcastReceiver", "NotificationCompat 26-");

		    // Android 8.0 より前の場合
            builder = new NotificationCompat.Builder(con.getApplicationContext());
		}

		// Tapping the notification opens the app's launch activity.
		Intent it = con.getPackageManager().getLaunchIntentForPackage(con.getPackageName());
		PendingIntent pending = PendingIntent.getActivity(con, 0, it, 0);

		// A missing title falls back to the app_name string resource, and a missing message
		// becomes empty text.
		builder.setSmallIcon(con.getResources().getIdentifier("notification_icon", "drawable", con.getPackageName()))
				.setTicker(intent.getStringExtra("message") == null ? "" : intent.getStringExtra("message"))
				.setWhen(System.currentTimeMillis())
				.setContentTitle(intent.getStringExtra("title") == null
						? con.getString(con.getResources().getIdentifier("app_name","string", con.getPackageName()))
						: intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("message") == null ? "" : intent.getStringExtra("message"))
				.setContentIntent(pending)
				.setLargeIcon(getLargeIcon(con));

        String soundFileName = intent.getStringExtra("sound_file_name");

		// isEmpty also treats the text "null" as no sound, which selects the default sound.
		if (Util.isEmpty(soundFileName)) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        } else {
            // A custom sound is played directly instead of being attached to the notification.
            playSound(con, soundFileName);
        }

		// 通知情報を消去
		nm.cancelAll();
		// 通知情報を表示
		nm.notify((int) System.currentTimeMillis(), builder.build());
	}

	/**
	 * Uses notification_list_icon, or app_icon when that drawable does not exist, since
	 * getIdentifier returns 0 for a missing name.
	 */
	private Bitmap getLargeIcon(Context con) {
        int resourceID = con.getResources().getIdentifier("notification_list_icon", "drawable", con.getPackageName());
        if (resourceID == 0) {
            resourceID = con.getResources().getIdentifier("app_icon", "drawable", con.getPackageName());
        }
	    return BitmapFactory.decodeResource(con.getResources(), resourceID);
    }

    private void playSound(Context con, String soundFileName) {
        if (isPossibleToPlaySound(con) == false) {
            return;
        }
        if (Util.isEmpty(soundFileName)) {
            return;
        }

        int soundResourceID = getSoundResourceID(con, soundFileName);
        // getIdentifier は見つからない場合 0 を返す
        if (soundResourceID <= 0) {
            return;
        }

        // Loading is asynchronous, so playback starts in the load-complete callback and not right
        // after load.
        SoundPool sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        });

        sp.load(con, soundResourceID, 1);
    }

    /**
     * Example: "bell.mp3" becomes "bell" and is looked up in res/raw. The result is -1 only if the
     * lookup throws and 0 when no resource matches, and playSound rejects both.
     */
    private int getSoundResourceID(Context con, String soundFileName) {
        int soundResourceID = -1;
        String soundFileNameWithoutExtension = soundFileName;
        if (soundFileName.indexOf(".mp3") != -1) {
            soundFileNameWithoutExtension = soundFileName.replace(".mp3", "");
        }
        try {
            soundResourceID = con.getResources().getIdentifier(soundFileNameWithoutExtension, "raw", con.getPackageName());
        } catch (Exception e) {

        }

        return soundResourceID;
    }

    private boolean isPossibleToPlaySound(Context con) {
        AudioManager manager = (AudioManager)con.getSystemService(Context.AUDIO_SERVICE);
        // サイレントモードまたはバイブレーションモードの場合は再生しない
        return manager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }
}
