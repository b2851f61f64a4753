package jp.jalbevia.common.android.util.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import jp.jalbevia.common.android.plugin.BuildConfig;

/**
 * Static helpers over the "spyce_pref" file. Every method reopens it from the given context, so
 * any context of the app reaches the same data.
 */
public final class SharedPreferencesUtil {

    private static SharedPreferences getInstance(@NonNull Context context) {
        // This file is separate from PreferencesUtil's, so the two classes never see each other's
        // keys.
        return context.getSharedPreferences(BuildConfig.PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * キーが存在するかどうかを確認する。
     *
     * @param context 実行環境のContext
     * @param key     キー
     * @return boolean
     */
    public static boolean containsKey(@NonNull Context context, @NonNull String key) {
        SharedPreferences pref = getInstance(context);
        return pref.contains(key);
    }

    /**
     * すべての値を削除する。
     *
     * @param context 実行環境のContext
     */
    public static void clear(@NonNull Context context) {
        SharedPreferences pref = getInstance(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        // apply updates the in-memory copy at once and writes to disk in the background. A
        // following get sees the change, but a crash before the write may lose it.
        editor.apply();
    }

    /**
     * 指定したキーのデータを削除する。
     *
     * @param context 実行環境のContext
     * @param key     キー
     */
    public static void remove(@NonNull Context context, @NonNull String key) {
        SharedPreferences pref = getInstance(context);
        SharedPreferences.Editor editor = pref.edit();
        // Removing an absent key has no effect.
        editor.remove(key);
        editor.apply();
    }

    /**
     * Stringを保存する。
     *
     * @param context 実行環境のContext
     * @param key     キー
     * @param value   値
     */
    public static void putString(@NonNull Context context, @NonNull String key, @NonNull String value) {
        SharedPreferences pref = getInstance(context);
        SharedPreferences.Editor editor = pref.edit();
        // Each put uses its own editor and apply, so several puts are not grouped into one write.
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Stringを読み出す。
     * 読み出せなかった場合、第3引数で指定した値を返す。
     *
     * @param context      実行環境のContext
     * @param key          キー
     * @param defaultValue デフォルト値
     * @return String
     */
    public static String getString(@NonNull Context context, @NonNull String key, String defaultValue) {
        SharedPreferences pref = getInstance(context);
        // defaultValue is not @NonNull, so null may come back when the key is missing.
        return pref.getString(key, defaultValue);
    }

    /**
     * Intを保存する。
     *
     * @param context 実行環境のContext
     * @param key     キー
     * @param value   値
     */
    public static void putInteger(@NonNull Context context, @NonNull String key, int value) {
        SharedPreferences pref = getInstance(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Intを読み出す。
     * 読み出せなかった場合、第3引数で指定した値を返す。
     *
     * @param context      実行環境のContext
     * @param key          キー
     * @param defaultValue デフォルト値
     * @return int
     */
    public static int getInteger(@NonNull Context context, @NonNull String key, int defaultValue) {
        SharedPreferences pref = getInstance(context);
        // A key stored under a different type throws ClassCastException instead of returning the
        // default.
        return pref.getInt(key, defaultValue);
    }

    /**
     * Longを保存する。
     *
     * @param context 実行環境のContext
     * @param key     キー
     * @param value   値
     */
    public static void putLong(@NonNull Context context, @NonNull String key, long value) {
        SharedPreferences pref = getInstance(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Longを読み出す。
     * 読み出せなかった場合、第3引数で指定した値を返す。
     *
     * @param context      実行環境のContext
     * @param key          キー
     * @param defaultValue デフォルト値
     * @return long
     */
    public static long getLong(@NonNull Context context, @NonNull String key, long defaultValue) {
        SharedPreferences pref = getInstance(context);
        return pref.getLong(key, defaultValue);
    }

    /**
     * Floatを保存する。
     *
     * @param context 実行環境のContext
     * @param key     キー
     * @param value   値
     */
    public static void putFloat(@NonNull Context context, @NonNull String key, float value) {
        SharedPreferences pref = getInstance(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * Floatを読み出す。
     * 読み出せなかった場合、第3引数で指定した値を返す。
     *
     * @param context      実行環境のContext
     * @param key          キー
     * @param defaultValue デフォルト値
     * @return float
     */
    public static float getFloat(@NonNull Context context, @NonNull String key, float defaultValue) {
        SharedPreferences pref = getInstance(context);
        return pref.getFloat(key, defaultValue);
    }

    /**
     * Booleanを保存する。
     *
     * @param context 実行環境のContext
     * @param key     キー
     * @param value   値
     */
    public static void putBoolean(@NonNull Context context, @NonNull String key, boolean value) {
        SharedPreferences pref = getInstance(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Booleanを読み出す。
     * 読み出せなかった場合、第3引数で指定した値を返す。
     *
     * @param context      実行環境のContext
     * @param key          キー
     * @param defaultValue デフォルト値
     * @return boolean
     */
    public static boolean getBoolean(@NonNull Context context, @NonNull String key, boolean defaultValue) {
        SharedPreferences pref = getInstance(context);
        return pref.getBoolean(key, defaultValue);
    }

}
