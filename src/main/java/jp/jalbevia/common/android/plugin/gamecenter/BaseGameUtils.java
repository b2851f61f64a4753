package jp.jalbevia.common.android.plugin.gamecenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * ゲームサービス用のダイアログユーティリティ
 */
public class BaseGameUtils {

    /**
     * OKボタンだけのメッセージダイアログを作る
     *
     * @param activity 表示する Activity
     * @param text     メッセージ
     * @return ダイアログ
     */
    public static Dialog makeSimpleDialog(Activity activity, String text) {
        return new AlertDialog.Builder(activity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
    }
}
