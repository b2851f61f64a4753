/*
 * Checks two device queries exposed to Unity: whether a package is installed, answered through the
 * shadow package manager, and how many bytes are free on the data partition. Each test starts
 * GameActivity first, as the other plugin tests do.
 */
package jp.jalbevia.common.android.plugin;

import android.content.pm.PackageInfo;
import android.os.Environment;

import jp.jalbevia.common.android.activity.GameActivity;
import jp.jalbevia.common.android.plugin.app_existence.AppCheckExistence;
import jp.jalbevia.common.android.plugin.storage.StorageCheckPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import static jp.jalbevia.common.android.PluginTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceCheckPluginTest {

    @Test
    public void appExistsOnlyWhenInstalled() {
        GameActivity activity = startGame();
        PackageInfo friend = new PackageInfo();
        friend.packageName = "com.example.friend";
        // Installs a package on the shadow package manager; com.example.none is never installed
        // and is expected to report false.
        shadowOf(activity.getPackageManager()).installPackage(friend);

        assertTrue(AppCheckExistence.isAppExist("com.example.friend"));
        assertFalse(AppCheckExistence.isAppExist("com.example.none"));
    }

    @Test
    public void freeStorageIsTheDataPartitionsAvailableBytes() {
        startGame();
        // Registers 1000 total, 300 free and 250 available blocks; the expected result uses the
        // available count, 250 times the shadow block size, not the free count.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 250);
        assertEquals(250L * ShadowStatFs.BLOCK_SIZE, StorageCheckPlugin.freeStorageAvailable());
    }
}
