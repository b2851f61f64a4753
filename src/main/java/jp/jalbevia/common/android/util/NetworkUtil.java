/*
 * Reports whether the device has a usable network connection by asking ConnectivityManager, which
 * it gets through the application context from Util. A missing or unconnected active network gives
 * false at once. Otherwise the mobile, Wi-Fi and WiMAX networks are checked, and any one in the
 * CONNECTED state gives true.
 */
package jp.jalbevia.common.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * ネットワークに接続されているかを確認する.<br/>
     * {@link android.Manifest.permission.ACCESS_NETWORK_STATE}が必要
     *
     * @return ネットワーク接続の有無
     */
    public static boolean isConnectNetwork() {
        ConnectivityManager manager = (ConnectivityManager) Util.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        if (!info.isConnected()) {
            return false;
        }

        boolean isConnected;
        NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo wimaxInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        // A lookup returns null when the device does not support that network type. In that case
        // the per-type check is skipped, and the answer falls back to the active network's own
        // connected flag.
        if ((mobileInfo == null) || (wifiInfo == null) || (wimaxInfo == null)) {
            NetworkInfo currentNi = manager.getActiveNetworkInfo();
            if (currentNi == null) {
                return false;
            }
            return currentNi.isConnected();
        }
        NetworkInfo.State mobileState = mobileInfo.getState();
        NetworkInfo.State wifiState = wifiInfo.getState();
        NetworkInfo.State wimaxState = wimaxInfo.getState();
        if (mobileState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTED || wimaxState == NetworkInfo.State.CONNECTED) {
            isConnected = true;
        } else {
            isConnected = false;
        }

        return isConnected;
    }
}
