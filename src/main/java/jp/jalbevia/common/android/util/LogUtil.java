package jp.jalbevia.common.android.util;

import android.util.Log;

import jp.jalbevia.common.android.data.EnvironmentData;

/**
 * ログ出力ユーティリティ
 */
public class LogUtil {

    /**
     * タグ名
     */
    private static final String TAG_NAME = "UnityPluginForAndroid";

    /**
     * verbose ログ出力
     *
     * @param args String 可変引数 0 - タグ名 1以降 - ログ出力
     */
    public static void v(String... args) {
        outputLog(Log.VERBOSE, args);
    }

    /**
     * debug ログ出力
     *
     * @param args String 可変引数 0 - タグ名 1以降 - ログ出力
     */
    public static void d(String... args) {
        outputLog(Log.DEBUG, args);
    }

    /**
     * error ログ出力
     *
     * @param args String 可変引数 0 - タグ名 1以降 - ログ出力
     */
    public static void e(String... args) {
        outputLog(Log.ERROR, args);
    }

    /**
     * ログ出力サブルーチン
     *
     * @param logLevel ログレベル(verbose, debug, error, etc.)
     * @param args     String 可変引数 0,1 - タグ名,ログ出力
     */
    private static void outputLog(int logLevel, String[] args) {
        // Nothing is written unless EnvironmentData.isDebug() is true, and a null or empty
        // argument list is ignored.
        if (EnvironmentData.isDebug()) {
            if (args == null || args.length == 0) {
                return;
            }
            // With one argument, the default tag is used and the argument is the message. e("Tag",
            // "a", "b") logs "a b" under "Tag".
            final String TAG = (args.length == 1) ? TAG_NAME : args[0];
            final String LOG = (args.length == 1) ? args[0] : getLog(args);
            // Levels other than these three print nothing.
            switch (logLevel) {
                case Log.VERBOSE:
                    Log.v(TAG, LOG);
                    break;
                case Log.DEBUG:
                    Log.d(TAG, LOG);
                    break;
                case Log.ERROR:
                    Log.e(TAG, LOG);
                    break;
            }
        }
    }

    /**
     * ログ取得
     *
     * @param args String 可変引数 0 - タグ名 1,... - ログ出力
     */
    private static String getLog(String[] args) {
        StringBuilder sb = new StringBuilder();
        // Index 0 is the tag, so joining starts at 1 and puts a single space between parts.
        for (int i = 1; i < args.length; i++) {
            if (i != 1) {
                sb.append(" ");
            }
            sb.append(args[i]);
        }
        return sb.toString();
    }
}
