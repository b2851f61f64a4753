/*
 * Reports whether a package with the given name is installed by scanning the package list taken
 * from the game activity's PackageManager.
 */
package jp.jalbevia.common.android.plugin.app_existence;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

import jp.jalbevia.common.android.plugin.BasePlugin;

public final class AppCheckExistence extends BasePlugin {
	
	public static boolean isAppExist(String packageName) {
		PackageManager packageManager = getActivity().getPackageManager();
		// The GET_META_DATA flag does not affect the result; only packageName is compared.
		List<PackageInfo> list = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);

		// Linear scan with an exact, case-sensitive match; a null packageName throws on the first
		// entry.
		for (PackageInfo packageInfo : list) {
			if (packageName.equals(packageInfo.packageName)) {
				return true;
			}
		}
		
		return false;
	}
}
