/*
 * Holds a process-wide foreground flag that the plugin sets from Unity and the alarm receiver
 * reads to suppress notifications.
 */
package jp.jalbevia.common.android.plugin.localpush.data;

/**
 * This data manage various states.
 */
public class ListenerData {

    private static boolean sIsForeground = false;

    public static void setIsForeground(boolean isForeground) {
        sIsForeground = isForeground;
    }

    public static boolean isForeground() {
        return sIsForeground;
    }
}
