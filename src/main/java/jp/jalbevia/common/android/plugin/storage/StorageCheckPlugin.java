/*
 * Reports the free bytes on the device's data partition, returning -1 when the query throws.
 */
package jp.jalbevia.common.android.plugin.storage;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import jp.jalbevia.common.android.plugin.BasePlugin;

/**
 * 空き容量取得
 */
public final class StorageCheckPlugin extends BasePlugin {
    private static final int ACCESS_ERROR = -1;

    /**
     * data ドライブ空き容量取得
     */
    public static long freeStorageAvailable() {
        return getFreeByte(Environment.getDataDirectory());
    }

    /**
     * 空き容量取得サブルーチン
     *
     * @param directory ファイルパス
     */
    private static long getFreeByte(File directory) {
        // Stays at -1 if StatFs or the size call throws, because the empty catch leaves it
        // untouched.
        long byteAvailable = ACCESS_ERROR;
        try {
            final StatFs stats = new StatFs(directory.getPath());
            // From API 18, StatFs reports the bytes available to the app; older releases fall back
            // to File.getFreeSpace on the directory.
            byteAvailable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? stats.getAvailableBytes() : directory.getFreeSpace();
        } catch (Exception e) {
        }
        return byteAvailable;
    }
}
