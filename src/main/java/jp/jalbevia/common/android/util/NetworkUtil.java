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
        // No active network is treated as offline.
        if (info == null) {
            return false;
        }
        NetworkInfo info2 = manager.getActiveNetworkInfo();
        if (!info2.isConnected()) {
            return false;
        }

        boolean isConnected;
        NetworkInfo info3 = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo info4 = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo info5 = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        // getNetworkInfo returns null for a type the device lacks, such as WiMAX. In that case the
        // answer is whether the active network is connected.
        if ((info3 == null) || (info4 == null) || (info5 == null)) {
            NetworkInfo currentNi = manager.getActiveNetworkInfo();
            if (currentNi == null) {
                return false;
            }
            return currentNi.isConnected();
        }
        NetworkInfo.State state3 = info3.getState();
        NetworkInfo.State state4 = info4.getState();
        NetworkInfo.State state5 = info5.getState();
        // Here the result is true if any of mobile, Wi-Fi or WiMAX reports CONNECTED, not only the
        // active network.
        if (state3 == NetworkInfo.State.CONNECTED || state4 == NetworkInfo.State.CONNECTED || state5 == NetworkInfo.State.CONNECTED) {
            isConnected = true;
        } else {
            isConnected = false;
        }

        return isConnected;
    }
}
