/*
 * Base for the static plugin classes, giving subclasses shared access to the current context,
 * application context and game activity. It also wraps string, boolean and long preference storage
 * and message sending to a named game object. Every helper here only delegates to Util or
 * PreferencesUtil, so the behaviour and lifetime of these objects are set there.
 */
package jp.jalbevia.common.android.plugin;

import android.content.Context;

import jp.jalbevia.common.android.activity.GameActivity;
import jp.jalbevia.common.android.util.Util;
import jp.jalbevia.common.android.util.pref.PreferencesUtil;

public class BasePlugin
{
	/**
	 * Context取得.
	 * @return Context
	 */
	protected static Context getContext()
	{
		return Util.getContext();
	}
	
	/**
	 * アプリケーションコンテキスト取得.
	 * @return Application Context
	 */
	protected static Context getApplicationContext()
	{
		return Util.getApplicationContext();
	}
	
	/**
	 * GameActivity取得.
	 * @return GameActivity
	 */
	protected static GameActivity getActivity()
	{
		return Util.getActivity();
	}
	
	/**
	 * Each savePrefereces overload stores one value under the key through PreferencesUtil, chosen
	 * by the value type: String, boolean or long.
	 */
	protected void savePrefereces(String key, String value) {
		PreferencesUtil.savePreferences(key, value);
	}
	
	protected void savePrefereces(String key, boolean value) {
		PreferencesUtil.savePreferences(key, value);
	}
	
	protected void savePrefereces(String key, long value) {
		PreferencesUtil.savePreferences(key, value);
	}

	/**
	 * Each loadPreferences overload reads the key through PreferencesUtil and passes the given
	 * default along, so the caller picks the fallback value.
	 */
	protected String loadPreferences(String key, String defualt) {
		return PreferencesUtil.loadPreferences(key, defualt);
	}
	
	protected boolean loadPreferences(String key, boolean defualt) {
		return PreferencesUtil.loadPreferences(key, defualt);
	}

	protected long loadPreferences(String key, long defualt) {
		return PreferencesUtil.loadPreferences(key, defualt);
	}

	/**
	 * ネイティブプラグインからUnity内の任意のオブジェクトに対してメッセージを送る.
	 * @param gameObject ゲームオブジェクト.
	 * @param methodName メソッド名.
	 * @param message メッセージ.
	 */
	protected static void sendMessage(String gameObject, String methodName, String message)
	{
		// Static like the context getters, so static plugin methods can call it without an
		// instance.
		Util.sendMessage(gameObject, methodName, message);
	}
}
