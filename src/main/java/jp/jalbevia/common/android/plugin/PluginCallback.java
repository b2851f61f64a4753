/*
 * Declares the hooks a plugin registers with the game activity: a plugin code, plus predicate and
 * handler pairs for activity results and new intents.
 */
package jp.jalbevia.common.android.plugin;

import android.content.Intent;

public interface PluginCallback {
	
	public int onGetPluginCode();
	
	public boolean onIsActivityResult(int requestCode, int resultCode, Intent data);
	
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	
	public boolean onIsNewIntent(Intent intent);
	
	public void onNewIntent(Intent intent);
}
