/*
 * Tests the launch data GameActivity keeps for Unity: the query of the launching URI, the install
 * referrer, and invitation links that arrive as new intents. Each case starts a fresh activity
 * through PluginTestSupport, and values are read back as JSON strings through the activity and
 * GamecenterPlugin getters.
 */
package jp.jalbevia.common.android.activity;

import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.PlayStoreBillingService;

import java.util.ArrayList;
import java.util.List;

import jp.jalbevia.common.android.plugin.PluginCallback;
import jp.jalbevia.common.android.plugin.gamecenter.GamecenterPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static jp.jalbevia.common.android.PluginTestSupport.idle;
import static jp.jalbevia.common.android.PluginTestSupport.launch;
import static jp.jalbevia.common.android.PluginTestSupport.startGame;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LaunchDataTest {

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static ActivityController<GameActivity> launchGame() {
        return launch(new Intent(), new PlayStoreBillingService(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void urlSchemeParamIsTheLaunchUrisQuery() throws Exception {
        // The query a=1&b=x is expected back as a two-key JSON object of strings, so 1 comes back
        // as the string 1.
        GameActivity activity = startGame(view("spyce://launch?a=1&b=x"), new PlayStoreBillingService(RuntimeEnvironment.getApplication()));
        JSONObject params = new JSONObject(activity.getUrlSchemeParam());
        assertEquals(2, params.length());
        assertEquals("1", params.getString("a"));
        assertEquals("x", params.getString("b"));

        // With no URI, and with a URI without a query, the param is the empty object {} and not an
        // empty string.
        assertEquals("{}", startGame().getUrlSchemeParam());
        assertEquals("{}", startGame(view("spyce://launch"), new PlayStoreBillingService(RuntimeEnvironment.getApplication())).getUrlSchemeParam());
    }

    @Test
    public void installReferrerIsKeptAsJson() throws Exception {
        GameActivity activity = startGame();
        // Before any referrer arrives the value is the empty string, not {}.
        assertEquals("", activity.getReferrerParam());

        // A real broadcast, so the receiver runs only once idle() drains the main looper.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=mail&utm_medium=x"));
        idle();
        JSONObject referrer = new JSONObject(activity.getReferrerParam());
        assertEquals(2, referrer.length());
        assertEquals("mail", referrer.getString("utm_source"));
        assertEquals("x", referrer.getString("utm_medium"));

        // 値の無い組は飛ばし, 次の referrer が前のものを置き換える
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "a=1&flag&empty=&b=2=3&a=4"));
        idle();
        // For a=1&flag&empty=&b=2=3&a=4: a=1 is kept, flag and empty= carry no value and are
        // dropped, b=2=3 gives b the value 2, and a=4 replaces a=1, leaving two keys.
        referrer = new JSONObject(activity.getReferrerParam());
        assertEquals(2, referrer.length());
        assertEquals("4", referrer.getString("a"));
        assertEquals("2", referrer.getString("b"));
    }

    @Test
    public void invitationLinkIsKeptAndOtherLinksGoToThePlugins() {
        ActivityController<GameActivity> controller = launchGame();
        // Starts as the empty string, not null.
        assertEquals("", GamecenterPlugin.getInvitationData());
        final List<Intent> passedOn = new ArrayList<>();
        // Claims every new intent and records it, so whatever the activity passes on shows up in
        // passedOn.
        controller.get().setPluginCallback(new PluginCallback() {
            @Override
            public int onGetPluginCode() {
                return 9;
            }

            @Override
            public boolean onIsActivityResult(int requestCode, int resultCode, Intent data) {
                return false;
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
            }

            @Override
            public boolean onIsNewIntent(Intent intent) {
                return true;
            }

            @Override
            public void onNewIntent(Intent intent) {
                passedOn.add(intent);
            }
        });

        // The invitation-host URI is expected to be kept as the whole URI string and not passed
        // on; the other host reaches the plugin unchanged.
        controller.newIntent(view("spyce://invitation?code=abc"));
        controller.newIntent(view("spyce://elsewhere?code=def"));

        assertEquals("spyce://invitation?code=abc", GamecenterPlugin.getInvitationData());
        assertEquals(1, passedOn.size());
        assertEquals("spyce://elsewhere?code=def", passedOn.get(0).getDataString());
    }
}
