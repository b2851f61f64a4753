/*
 * Drives TwitterPlugin's follower invitation end to end under Robolectric against a
 * LocalTwitterServer on a local port. sendDirectMessageToFollower starts authorization, and
 * authorizeInBrowser plays the browser by fetching the authorize URL and handing its redirect back
 * to the activity. The tests then work the InvitationDialog's rows, search box and send button,
 * and check the direct messages and tweets the server got and the strings the plugin reported per
 * callback. setUp must run first: it starts the server, registers the endpoint once, clears the
 * twitter4j singleton's authorization and names the listener object. Errors come as a code, then
 * ##TF##, then a text.
 */
package jp.jalbevia.common.android.plugin.invitation.twitter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingService;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import jp.jalbevia.common.android.activity.GameActivity;
import jp.jalbevia.common.android.plugin.R;
import jp.jalbevia.common.android.plugin.invitation.InvitationData;
import jp.jalbevia.common.android.plugin.invitation.InvitationDialog;
import local.twitter.LocalTwitterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import twitter4j.TwitterFactory;
import twitter4j.auth.NullAuthorization;

import static jp.jalbevia.common.android.PluginTestSupport.idle;
import static jp.jalbevia.common.android.PluginTestSupport.launch;
import static jp.jalbevia.common.android.PluginTestSupport.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwitterPluginTest {

    /** twitter4j はエンドポイント設定をクラスローダーごとに一度だけ読むので, ポートを保つ. */
    private static int port;

    private LocalTwitterServer twitter;
    private ActivityController<GameActivity> controller;
    private GameActivity activity;

    @Before
    public void setUp() throws Exception {
        // The first test passes port 0, then stores the port the server reports and registers it
        // as twitter4j's endpoint. Every later test starts its server on that stored port, so the
        // endpoint registered once still reaches it.
        twitter = new LocalTwitterServer(port, "local-consumer-key", 100L, "player");
        if (port == 0) {
            port = twitter.getPort();
            twitter.useAsTwitter4jEndpoint();
        }
        controller = launch(new Intent(), new PlayStoreBillingService(RuntimeEnvironment.getApplication()));
        activity = controller.get();
        // twitter4j のシングルトンは前のテストのコンシューマーを持っている
        Field auth = Class.forName("twitter4j.TwitterBaseImpl").getDeclaredField("auth");
        auth.setAccessible(true);
        auth.set(TwitterFactory.getSingleton(), NullAuthorization.getInstance());
        TwitterPlugin.setTwitterListenerGameObject("Twitter");
    }

    @After
    public void tearDown() {
        // Only the server stops; port keeps its value for the next test's server.
        twitter.stop();
    }

    /**
     * Polls condition every 10 ms and calls idle() between polls so work posted to the main looper
     * gets run. It fails with "timed out" once 10 s have passed, and a condition already true
     * returns at once without idling.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** ブラウザの役: 認証ページを開き, コールバック URL へ戻る. */
    private void authorizeInBrowser() throws Exception {
        // peek leaves the intent queued for the next line to take. Taking it means a later call to
        // this method waits for a newly started activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are off so the connection stops at the 302, whose Location is the callback
        // URL. That URL is then delivered to the activity as a new VIEW intent, as a browser
        // returning to the app would.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
    }

    private static InvitationDialog awaitDialog() throws Exception {
        // Both checks are needed, since the latest dialog may be another kind of dialog, or an
        // invitation dialog that is no longer showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof InvitationDialog && ShadowDialog.getLatestDialog().isShowing());
        return (InvitationDialog) ShadowDialog.getLatestDialog();
    }

    private static InvitationData savedFollower(long id, String name) {
        InvitationData data = new InvitationData();
        data.setID(id);
        data.setName(name);
        data.setUserIconURL("http://127.0.0.1:" + port + "/profile_images/" + id + ".png");
        return data;
    }

    private static View row(InvitationDialog dialog, int position) {
        // getView with a null convertView inflates a fresh row from the adapter's current data, so
        // its texts and visibility reflect the latest search and selection.
        ListView list = dialog.findViewById(R.id.invitation_list_view);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void send(InvitationDialog dialog) {
        dialog.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void followersAreInvitedByDirectMessageAfterAuthorization() throws Exception {
        twitter.addFollower(1, "Alice", "likes puzzles");
        twitter.addFollower(2, "Bob", "");
        twitter.addFollower(3, "Carol", "plays daily");
        // Channels are decimal strings and the empty green counts as 0, so 255, 0, 0 gives
        // Color.RED (0xFFFF0000), checked on the header below.
        TwitterPlugin.setBarColor("255", "", "0");
        TwitterPlugin.sendDirectMessageToFollower("Join me!");
        // Progress is reported as shown ("1") before any browser step.
        assertEquals("1", messages("OnChangeVisibleProgress").get(0));

        authorizeInBrowser();
        InvitationDialog dialog = awaitDialog();
        // By the time the dialog shows, progress has gone shown, shown again, then hidden.
        assertEquals(Arrays.asList("1", "1", "0"), messages("OnChangeVisibleProgress"));
        assertEquals(Color.RED, ((ColorDrawable) dialog.findViewById(R.id.header_title).getBackground()).getColor());
        assertEquals("Alice", text(row(dialog, 0), R.id.name_text_view));
        assertEquals("likes puzzles", text(row(dialog, 0), R.id.description_text_view));
        assertEquals(View.GONE, row(dialog, 1).findViewById(R.id.description_text_view).getVisibility());

        // Selecting Alice and Carol puts two entries in the selected strip and makes the button
        // read "2人に送信" (send to 2 people).
        row(dialog, 0).performClick();
        row(dialog, 2).performClick();
        RecyclerView strip = dialog.findViewById(R.id.selected_ivitation_rexycler_view);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals("2人に送信", ((Button) dialog.findViewById(R.id.send_button)).getText().toString());
        send(dialog);

        // One direct message goes to each selected follower in selection order, each as [recipient
        // id, text]. Success reports an empty string and posts no tweet.
        List<String[]> sent = twitter.getDirectMessages();
        assertEquals(2, sent.size());
        assertEquals(Arrays.asList("1", "Join me!", "3", "Join me!"), Arrays.asList(sent.get(0)[0], sent.get(0)[1], sent.get(1)[0], sent.get(1)[1]));
        assertEquals(Collections.singletonList(""), messages("OnCompleteSendDirectMessageToFollower"));
        assertTrue(twitter.getTweets().isEmpty());
    }

    @Test
    public void followersArePagedAndMergedWithTheDatabaseWithoutDuplicates() throws Exception {
        // With two followers per page, the five followers arrive in three pages (2, 2, 1), so
        // every page has to be fetched.
        twitter.setPageSize(2);
        for (int id = 1; id <= 5; id++) {
            twitter.addFollower(id, "Follower" + id, "");
        }
        // Follower2 is both stored and on the server; Former (id 99) is stored only.
        TwitterDBUtil.insertFollowersRecord(Arrays.asList(savedFollower(2, "Follower2"), savedFollower(99, "Former")));

        TwitterPlugin.sendDirectMessageToFollower("Join me!");
        authorizeInBrowser();
        InvitationDialog dialog = awaitDialog();

        List<String> names = new ArrayList<>();
        ListView list = dialog.findViewById(R.id.invitation_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(row(dialog, i), R.id.name_text_view));
        }
        // Stored rows come first in stored order, then the server followers not already present.
        // Id 2 appears once, and the stored id 99 stays listed though the server lacks it.
        assertEquals(Arrays.asList("Follower2", "Former", "Follower1", "Follower3", "Follower4", "Follower5"), names);
        List<InvitationData> stored = new ArrayList<>();
        TwitterDBUtil.loadAllData(stored);
        // Six rows: the two stored ones plus new followers 1, 3, 4 and 5, so a follower already
        // stored is not inserted again.
        assertEquals(6, stored.size());
    }

    @Test
    public void searchHidesRowsAndNoSelectionTweetsOnceWithAStoredToken() throws Exception {
        twitter.addFollower(1, "Alice", "");
        twitter.addFollower(2, "Bob", "");
        TwitterPlugin.sendDirectMessageToFollower("Play with me");
        authorizeInBrowser();
        InvitationDialog dialog = awaitDialog();

        ((EditText) dialog.findViewById(R.id.search_edit_text)).setText("Bo");
        // Filtering runs on text change alone and hides rows with GONE rather than removing them,
        // so position 1 is still Bob.
        assertEquals(View.GONE, row(dialog, 0).getVisibility());
        assertEquals(View.VISIBLE, row(dialog, 1).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.search_delete_image_view).getVisibility());
        row(dialog, 1).performClick();
        assertEquals("1人に送信", ((Button) dialog.findViewById(R.id.send_button)).getText().toString());
        // A second click deselects. With nothing selected the button reads "ツイートする" (tweet), and
        // sending posts the text as a tweet instead of direct messages.
        row(dialog, 1).performClick();
        assertEquals("ツイートする", ((Button) dialog.findViewById(R.id.send_button)).getText().toString());
        send(dialog);
        assertEquals(Collections.singletonList("Play with me"), twitter.getTweets());
        assertTrue(twitter.getDirectMessages().isEmpty());

        // 保存済みのトークンがあればブラウザを開かずにフォロワーを読む; 同じツイートは断られる
        TwitterPlugin.sendDirectMessageToFollower("Play with me");
        InvitationDialog again = awaitDialog();
        assertTrue(again != dialog);
        // No browser intent was started, because the token saved by the first authorization is
        // reused.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Nothing is selected again, so the same tweet is tried twice. The refusal is reported as
        // code 5, while the complete list still holds only the first send's empty string.
        send(again);
        assertEquals(Collections.singletonList(""), messages("OnCompleteSendDirectMessageToFollower"));
        assertEquals(Collections.singletonList("5##TF##It failed to send own message"), messages("OnErrorSendDirectMessageToFollower"));
    }

    @Test
    public void authorizationStartedAgainAfterItsRequestTokenExpiredAsksForANewOne() throws Exception {
        twitter.addFollower(1, "Alice", "");
        TwitterPlugin.sendDirectMessageToFollower("Join me!");
        // ブラウザで認証しないまま時間が経ち, リクエストトークンが切れる
        waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);
        twitter.expireRequestTokens();

        // The second call reaches Alice's row only with a request token the server still accepts.
        TwitterPlugin.sendDirectMessageToFollower("Join me!");
        authorizeInBrowser();
        assertEquals("Alice", text(row(awaitDialog(), 0), R.id.name_text_view));
    }

    @Test
    public void noNetworkNoFollowersAndAFailedDirectMessageAreReported() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original NetworkInfo is kept so connectivity can be restored after the offline
        // check.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TwitterPlugin.sendDirectMessageToFollower("Join me!");
        // Without an active network, code 1 is reported during the call itself, before any browser
        // step.
        assertEquals(Collections.singletonList("1##TF##Please connect to the network"), messages("OnErrorSendDirectMessageToFollower"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        TwitterPlugin.sendDirectMessageToFollower("Join me!");
        authorizeInBrowser();
        // A server with no followers makes the fetch after authorization report code 4.
        waitFor(() -> messages("OnErrorSendDirectMessageToFollower").size() == 2);
        assertEquals("4##TF##It failed to get followers data", messages("OnErrorSendDirectMessageToFollower").get(1));

        // データベースに残っているがもうフォローしていない相手への DM は断られる
        TwitterDBUtil.insertFollowersRecord(Collections.singletonList(savedFollower(99, "Former")));
        // The stored token means no browser step. Row 0 is the stored former follower, and the
        // server refuses a direct message to it with code 6 and no complete callback.
        TwitterPlugin.sendDirectMessageToFollower("Join me!");
        InvitationDialog dialog = awaitDialog();
        row(dialog, 0).performClick();
        send(dialog);
        assertEquals("6##TF##It failed to send direct message", messages("OnErrorSendDirectMessageToFollower").get(2));
        assertTrue(messages("OnCompleteSendDirectMessageToFollower").isEmpty());
    }
}
