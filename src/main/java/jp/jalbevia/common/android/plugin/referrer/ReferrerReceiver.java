/*
 * Turns a broadcast's "referrer" extra into a map of key=value pairs and hands that map to every
 * registered listener. Listeners live in one static copy-on-write list shared by all receiver
 * instances, so adding or removing one while a notification runs does not disturb that loop.
 */
package jp.jalbevia.common.android.plugin.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.jalbevia.common.android.util.LogUtil;

/**
 * referrer を受信し、key=value の組に分解して登録済みの observer へ通知する
 */
public final class ReferrerReceiver extends BroadcastReceiver {
    private static final String REFERRER_KEY = "referrer";

    /**
     * referrer 受信時の通知先
     */
    public interface onReceiveNotification {
        void onReceived(@NonNull HashMap<String, Object> params);
    }

    private static List<onReceiveNotification> observer = new CopyOnWriteArrayList<>();

    private static void onReceiveNotification(@NonNull HashMap<String, Object> params) {
        for (onReceiveNotification listener : observer) {
            listener.onReceived(params);
        }
    }

    public static void addObserver(onReceiveNotification notification) {
        observer.add(notification);
    }

    public static void removeObserver(onReceiveNotification notification) {
        observer.remove(notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        parser(intent.getStringExtra(REFERRER_KEY));
    }

    private void parser(@NonNull String referrer) {
        HashMap<String, Object> referrerHashMap = new HashMap<>();
        try {
            // A null extra makes this split throw; the catch logs it, and an empty map is still
            // delivered below.
            String[] token = referrer.split("&");
            for (String keyAndValue : token) {
                String[] splitKeyAndValue = keyAndValue.split("=");
                // Pairs without a value are skipped, since "a=" splits to ["a"]. For "a=b=c" only
                // "b" is stored, and a repeated key keeps its last value.
                if (splitKeyAndValue.length > 1) {
                    referrerHashMap.put(splitKeyAndValue[0], splitKeyAndValue[1]);
                }
            }
        } catch (Exception e) {
            LogUtil.e("Referrer parser:", "" + e);
        }
        onReceiveNotification(referrerHashMap);
    }
}
