/*
 * Drives the Unity-facing plugin API end to end under Robolectric, with one test method playing
 * the game engine's part. It registers a billing service as the Play Store bind target, launches
 * GameActivity with a custom-scheme view intent, then calls the static plugin entry points in the
 * order a game might and prints each return value. The plugin calls come after the activity has
 * been set up and the main looper drained. Nothing is asserted, so the output has to be read.
 */
package jp.jalbevia.common.android.example;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;

import jp.jalbevia.common.android.activity.GameActivity;
import jp.jalbevia.common.android.plugin.app_existence.AppCheckExistence;
import jp.jalbevia.common.android.plugin.billing.BillingPlugin;
import jp.jalbevia.common.android.plugin.gamecenter.GamecenterPlugin;
import jp.jalbevia.common.android.plugin.localpush.LocalPushNotificationPlugin;
import jp.jalbevia.common.android.plugin.referrer.ReferrerReceiver;
import jp.jalbevia.common.android.plugin.storage.StorageCheckPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * 起動例: Unity の役をして GameActivity を起動し, C# スクリプトのようにプラグインを呼ぶ.
 * 戻り値と UnitySendMessage の各行を表示するだけで, 何も検証しない.
 * mvn -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void playUnitysPart() throws Exception {
        // Play Store アプリの役: 課金サービスの代役をバインド先にする (購入済みのものは無い)
        PlayStoreBillingService store = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
        // Carries the five keys BillingHelperTest reads back from getItemData; coin_100 is the id
        // bought below.
        store.addProduct("{\"productId\":\"coin_100\",\"type\":\"inapp\",\"price\":\"¥120\",\"title\":\"100 coins\",\"description\":\"A bag of coins\"}");
        // Registered before the activity is built, because setup() creates the activity that binds
        // to this component.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);

        // The query stage=3&from=mail is what getUrlSchemeParam later returns as a JSON object, as
        // LaunchDataTest checks.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("spyce://launch?stage=3&from=mail"));
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
        // Runs queued main-looper work, such as the service connection, before the first plugin
        // call.
        idle();

        print("getUrlSchemeParam()", activity.getUrlSchemeParam());
        // Calls the receiver directly instead of broadcasting, so the referrer can be read on the
        // next line without draining the looper.
        new ReferrerReceiver().onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=mail&utm_medium=banner"));
        print("getReferrerParam()", activity.getReferrerParam());

        // An invitation-host URI arriving as a new intent is kept and handed back by
        // getInvitationData, as LaunchDataTest checks.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("spyce://invitation?from=friend")));
        print("GamecenterPlugin.getInvitationData()", GamecenterPlugin.getInvitationData());

        BillingPlugin.setListenerGameObject("BillingListener");
        // No owned purchase was added to the service, so this prints false.
        print("BillingPlugin.checkTransaction()", BillingPlugin.checkTransaction());
        // Starts a purchase with request code 10001; the history id travels as developer payload
        // and comes back first in the listener message.
        BillingPlugin.startBuy("coin_100", "history-1");
        // 購入画面の役: ユーザーがキャンセルした
        activity.onActivityResult(10001, 0, new Intent().putExtra("RESPONSE_CODE", 1));
        // The service knows no such product, so the listener gets an OnErrorPurchase message with
        // code 1099, as in BillingPluginTest.
        BillingPlugin.startBuy("unknown_item", "history-2");

        GamecenterPlugin.setGamecenterListenerGameObject("GamecenterListener");
        print("GamecenterPlugin.isSignedIn()", GamecenterPlugin.isSignedIn());
        // Nothing signs in during this run; GamecenterPluginTest expects such a call to report
        // code 1001 on OnErrorGamecenter.
        GamecenterPlugin.showAchivements();

        // The delay goes in as the string 3600 and the last argument is left empty.
        LocalPushNotificationPlugin.setPushNotificationOnce("daily", "Come back!", "Game", "3600", "");
        print("LocalPushNotificationPlugin.getAllRegisteredLocalPushNotification()",
                LocalPushNotificationPlugin.getAllRegisteredLocalPushNotification());

        print("AppCheckExistence.isAppExist(\"" + activity.getPackageName() + "\")", AppCheckExistence.isAppExist(activity.getPackageName()));
        // This package is never installed; DeviceCheckPluginTest expects false for it.
        print("AppCheckExistence.isAppExist(\"com.example.none\")", AppCheckExistence.isAppExist("com.example.none"));
        // DeviceCheckPluginTest shows this is the data partition's available blocks times the
        // block size.
        print("StorageCheckPlugin.freeStorageAvailable()", StorageCheckPlugin.freeStorageAvailable());
    }

    private static void print(String call, Object value) {
        // String concatenation prints a null value as null.
        System.out.println(call + " -> " + value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
