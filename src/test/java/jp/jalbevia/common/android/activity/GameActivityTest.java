/*
 * Checks that launching GameActivity makes it UnityPlayer.currentActivity with billing already
 * bound, and that an activity result goes to one registered plugin callback. RecordingPlugin
 * claims request code 77 and records result codes. Two instances with the same plugin code 7 are
 * registered, and only the first is expected to receive the result.
 */
package jp.jalbevia.common.android.activity;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.jalbevia.common.android.PluginTestSupport;
import jp.jalbevia.common.android.plugin.PluginCallback;
import jp.jalbevia.common.android.plugin.billing.BillingPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * Claims every result with request code 77, records each result code it gets, and never claims
     * a new intent.
     */
    private static class RecordingPlugin implements PluginCallback {
        final List<Integer> results = new ArrayList<>();

        @Override
        public int onGetPluginCode() {
            // Both instances report code 7, so the test covers two callbacks sharing one code.
            return 7;
        }

        @Override
        public boolean onIsActivityResult(int requestCode, int resultCode, Intent data) {
            return requestCode == 77;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            results.add(resultCode);
        }

        @Override
        public boolean onIsNewIntent(Intent intent) {
            return false;
        }

        @Override
        public void onNewIntent(Intent intent) {
        }
    }

    @Test
    public void startsAndHandsActivityResultsToTheFirstPluginOfACode() {
        GameActivity activity = PluginTestSupport.startGame();
        assertSame(activity, UnityPlayer.currentActivity);
        // Play Store の代役にバインド済み: 未所持なので false, エラーも無い
        assertEquals(false, BillingPlugin.checkTransaction());
        // No purchase error was sent while binding.
        assertTrue(PluginTestSupport.messages("OnErrorPurchase").isEmpty());

        RecordingPlugin first = new RecordingPlugin();
        RecordingPlugin second = new RecordingPlugin();
        activity.setPluginCallback(first);
        activity.setPluginCallback(second);
        // Both callbacks would accept request code 77, yet only the first is expected to record
        // result 5.
        activity.onActivityResult(77, 5, null);

        assertEquals(1, first.results.size());
        assertEquals(5, (int) first.results.get(0));
        assertTrue(second.results.isEmpty());
    }
}
