/*
 * Tests GamecenterPlugin's sign-in, achievement and leaderboard calls as Unity makes them, reading
 * per-account results through static getters on the Games clients. setUp starts GameActivity and
 * names the listener object Gamecenter. signIn checks the started sign-in screen and feeds its
 * result back with request code 9001. The achievement and leaderboard screens use 9003 and 9004.
 * Errors reach OnErrorGamecenter as code##TF##text, and a successful sign-in sends the player id
 * on OnSignIn.
 */
package jp.jalbevia.common.android.plugin.gamecenter;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;

import java.util.Arrays;
import java.util.Collections;

import jp.jalbevia.common.android.activity.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static jp.jalbevia.common.android.PluginTestSupport.messages;
import static jp.jalbevia.common.android.PluginTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GamecenterPluginTest {

    private GameActivity activity;

    @Before
    public void setUp() {
        activity = startGame();
        // Named after startGame, whose reset of static plugin fields could clear it.
        GamecenterPlugin.setGamecenterListenerGameObject("Gamecenter");
    }

    /** サインイン画面の役: 画面が開かれたことを確かめ, その結果を返す. */
    private void signIn(int resultCode, Intent result) {
        GamecenterPlugin.signInGamecenter();
        // Checks the request itself, its code and server client id, before any result is fed back.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, screen.requestCode);
        assertEquals("local-web-client-id", screen.intent.getStringExtra("serverClientId"));
        // Delivered through the activity, as the sign-in screen's result would arrive.
        activity.onActivityResult(9001, resultCode, result);
    }

    private void signInAs(String accountId, String serverAuthCode) {
        // A success result carries an account with an id and a server auth code.
        signIn(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, new GoogleSignInAccount(accountId, serverAuthCode)));
    }

    @Test
    public void signInGivesThePlayerIdAndSignOutForgetsIt() {
        signInAs("account-1", "auth-code-1");
        // The player id is the account id with a g in front: account-1 becomes gaccount-1.
        assertEquals(Collections.singletonList("gaccount-1"), messages("OnSignIn"));
        assertTrue(GamecenterPlugin.isSignedIn());
        assertEquals("gaccount-1", GamecenterPlugin.getGamecenterPlayerID());

        // Sign-out sends the fixed text sign out and leaves the player id as the empty string, not
        // null.
        GamecenterPlugin.signOutGamecenter();
        assertEquals(Collections.singletonList("sign out"), messages("OnSignOut"));
        assertFalse(GamecenterPlugin.isSignedIn());
        assertEquals("", GamecenterPlugin.getGamecenterPlayerID());
    }

    @Test
    public void achievementsReachTheGamesServiceAndTheirScreenStarts() {
        signInAs("account-2", "auth-code-2");
        GamecenterPlugin.unlockAchievement("first_win");
        GamecenterPlugin.incrementAchievement("ten_wins", 3);
        // Steps add up per account and achievement: 3 then 2 gives 5.
        GamecenterPlugin.incrementAchievement("ten_wins", 2);
        assertTrue(AchievementsClient.isUnlocked("account-2", "first_win"));
        assertEquals(5, AchievementsClient.getSteps("account-2", "ten_wins"));

        // Expected to start the achievements screen with request code 9003.
        GamecenterPlugin.showAchivements();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9003, screen.requestCode);
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, screen.intent.getAction());
    }

    @Test
    public void scoresReachTheLeaderboardAndItsScreenStarts() {
        signInAs("account-3", "auth-code-3");
        // Stored under the signed-in account and the leaderboard id.
        GamecenterPlugin.submitScore("high_score", 1200L);
        assertEquals(Long.valueOf(1200L), LeaderboardsClient.getScore("account-3", "high_score"));

        GamecenterPlugin.showLeaderBoards("high_score");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9004, screen.requestCode);
        // The board id travels as an extra on the screen's intent.
        assertEquals("high_score", screen.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
    }

    @Test
    public void anAccountRememberedFromAnEarlierRunReachesTheGamesService() {
        // 前回の起動でサインインしたアカウントを Google Sign-In が覚えている (このプロセスではまだサインインしていない)
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, new GoogleSignInAccount("account-5", "auth-code-5")));
        // Nothing signed in through the plugin here, yet every call is expected to use account-5,
        // which Google Sign-In already holds.
        GamecenterPlugin.unlockAchievement("first_win");
        GamecenterPlugin.incrementAchievement("ten_wins", 2);
        GamecenterPlugin.submitScore("high_score", 800L);
        assertTrue(AchievementsClient.isUnlocked("account-5", "first_win"));
        assertEquals(2, AchievementsClient.getSteps("account-5", "ten_wins"));
        assertEquals(Long.valueOf(800L), LeaderboardsClient.getScore("account-5", "high_score"));

        GamecenterPlugin.showAchivements();
        assertEquals(9003, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        GamecenterPlugin.showLeaderBoards("high_score");
        assertEquals(9004, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void failedSignInsAndCallsBeforeSignInReportErrors() {
        // A cancel gives 1003 and an OK result without an account gives 1000; neither sends
        // OnSignIn.
        signIn(Activity.RESULT_CANCELED, null);
        signIn(Activity.RESULT_OK, new Intent());
        // Before sign-in both screens are refused with 1001 and 1002 instead of being started.
        GamecenterPlugin.showAchivements();
        GamecenterPlugin.showLeaderBoards("high_score");
        // サーバー認証コードの無いアカウントは Firebase に入れない
        signInAs("account-4", "");

        // Five errors in call order; the authentication failure shares code 1000 with the failed
        // sign-in and differs only in text.
        assertEquals(Arrays.asList(
                "1003##TF##User canceled.",
                "1000##TF##Sign in failed.",
                "1001##TF##You mast request show achivements after sign-in.",
                "1002##TF##You mast request show leaderboards after sign-in.",
                "1000##TF##Authentication failed."), messages("OnErrorGamecenter"));
        // The leaderboard refusal also shows a dialog asking the user to log in, and it is the
        // latest one shown.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("リーダーボードを表示するにはログインしてください。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Even the account-4 result sends no player id, since its sign-in failed authentication.
        assertTrue(messages("OnSignIn").isEmpty());
    }
}
