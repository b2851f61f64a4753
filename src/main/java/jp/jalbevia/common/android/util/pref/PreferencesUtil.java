package jp.jalbevia.common.android.util.pref;

import android.content.Context;
import android.content.SharedPreferences;

import jp.jalbevia.common.android.util.Util;

/**
 * 端末へ保存するデータの管理
 */
@Deprecated
public class PreferencesUtil {
    /**
     * 設定ファイル名
     */
    private static final String PREFERENCES_NAME = "PREFERENCES_NAME";

    /**
     * Android 本体に何か保存が必要な場合、ここを介して実行する
     */
    @Deprecated
    private static SharedPreferences getSharedPreferences() {
        // This file is separate from SharedPreferencesUtil's "spyce_pref", so values saved here
        // are not visible there.
        return Util.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Android 本体に何か保存する場合、ここを介して実行する
     */
    @Deprecated
    private static SharedPreferences.Editor getEditor() {
        return getSharedPreferences().edit();
    }

    /**
     * String データの読み込み
     *
     * @param key          キー
     * @param defaultValue 読み込み失敗時の初期値
     */
    @Deprecated
    public static String loadPreferences(String key, String defaultValue) {
        return getSharedPreferences().getString(key, defaultValue);
    }

    /**
     * String データの保存
     *
     * @param key   キー
     * @param value 文字列
     */
    @Deprecated
    public static void savePreferences(String key, String value) {
        // commit writes synchronously, and its success flag is ignored.
        getEditor().putString(key, value).commit();
    }

    /**
     * 複数の String の保存
     *
     * @param key   キー
     * @param value キーに対する文字列
     */
    @Deprecated
    public static void savePreferences(String[] key, String[] value) {
        SharedPreferences.Editor editor = getEditor();
        // Extra entries in the longer array are dropped: 3 keys and 2 values store 2 pairs, all in
        // one commit.
        int length = Math.min(key.length, value.length);
        for (int i = 0; i < length; i++) {
            editor.putString(key[i], value[i]);
        }
        editor.commit();
    }

    /**
     * Long データの読み込み
     *
     * @param key          キー
     * @param defaultValue 読み込み失敗時の初期値
     */
    @Deprecated
    public static long loadPreferences(String key, long defaultValue) {
        // An int argument such as 0 picks this long overload. Reading a key saved under another
        // type throws ClassCastException.
        return getSharedPreferences().getLong(key, defaultValue);
    }

    /**
     * Long データの保存
     *
     * @param key   キー
     * @param value 値
     */
    @Deprecated
    public static void savePreferences(String key, long value) {
        getEditor().putLong(key, value).commit();
    }

    /**
     * Boolean データの読み込み
     *
     * @param key          キー
     * @param defaultValue 読み込み失敗時の初期値
     */
    @Deprecated
    public static boolean loadPreferences(String key, boolean defaultValue) {
        return getSharedPreferences().getBoolean(key, defaultValue);
    }

    /**
     * Boolean データの保存
     *
     * @param key   キー
     * @param value データ
     */
    @Deprecated
    public static void savePreferences(String key, boolean value) {
        getEditor().putBoolean(key, value).commit();
    }
}
