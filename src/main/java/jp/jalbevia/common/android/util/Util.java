package jp.jalbevia.common.android.util;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import jp.jalbevia.common.android.activity.GameActivity;

/**
 * 言語依存しないユーティリティ
 */
public class Util {
    /**
     * activity 取得
     */
    public static GameActivity getActivity() {
        // Throws ClassCastException if Unity's current activity is not a GameActivity. Returns
        // null before one exists, and the context getters then throw.
        return (GameActivity) UnityPlayer.currentActivity;
    }

    /**
     * context 取得
     */
    public static Context getContext() {
        // This is the activity itself, not the application context.
        return getActivity();
    }

    /**
     * applicationContext 取得
     */
    public static Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    /**
     * 文字列が null または空、もしくは、空文字列かどうか判定
     *
     * @param string 判定対象文字列
     */
    public static boolean isEmpty(String string) {
        return ((string == null) || (string.length() == 0) || (string.equals("")));
    }

    /**
     * Unity にメッセージを送る
     * しかし、gameObject が null の場合は何もしない
     *
     * @param gameObject 呼び出し対象のオブジェクト
     */
    public static void sendMessage(String gameObject, String methodName, String argument) {
        // Only gameObject is checked; methodName and argument pass through unchanged.
        if (gameObject == null) return;
        UnityPlayer.UnitySendMessage(gameObject, methodName, argument);
    }
}
