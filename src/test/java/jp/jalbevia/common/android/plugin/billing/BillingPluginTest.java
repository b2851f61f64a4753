/*
 * Tests BillingPlugin's Unity-facing purchase flow against the in-process billing service: buying,
 * cancelling, errors, restoring and consuming owned purchases, and calls after the activity is
 * destroyed. setUp registers coin_100, start() launches GameActivity bound to that service and
 * names the listener object Billing, and each test reads the messages Unity would receive by
 * method name. Messages join their fields with ##TF##, beginning with an error code or a history
 * id. A purchase opens with request code 10001, and tests feed the screen's result back through
 * onActivityResult.
 */
package jp.jalbevia.common.android.plugin.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.jalbevia.common.android.activity.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static jp.jalbevia.common.android.PluginTestSupport.launch;
import static jp.jalbevia.common.android.PluginTestSupport.messages;
import static jp.jalbevia.common.android.PluginTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingPluginTest {

    private PlayStoreBillingService store;

    @Before
    public void setUp() throws Exception {
        // Rebuilt before each test, so products and owned purchases never carry over.
        store = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
        store.addProduct("{\"productId\":\"coin_100\",\"type\":\"inapp\",\"price\":\"¥120\",\"title\":\"Coins\",\"description\":\"100 coins\"}");
    }

    private GameActivity start() {
        GameActivity activity = startGame(new Intent(), store);
        // Named after the launch, because launch resets BillingPlugin's static fields and could
        // clear a name set earlier.
        BillingPlugin.setListenerGameObject("Billing");
        return activity;
    }

    @Test
    public void buyCompletesWithHistoryPurchaseAndSignature() throws Exception {
        GameActivity activity = start();
        BillingPlugin.startBuy("coin_100", "history-1");
        // The purchase screen is started as an intent sender with request code 10001.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // Gives the screen result, with the purchase JSON under INAPP_PURCHASE_DATA and its
        // signature under INAPP_DATA_SIGNATURE.
        Intent screenResult = store.confirmPurchase();
        activity.onActivityResult(10001, Activity.RESULT_OK, screenResult);

        String purchase = screenResult.getStringExtra("INAPP_PURCHASE_DATA");
        assertTrue(purchase.contains("\"developerPayload\":\"history-1\""));
        // The completion message is history id, purchase JSON and signature, in that order.
        assertEquals(Collections.singletonList("history-1##TF##" + purchase + "##TF##" + screenResult.getStringExtra("INAPP_DATA_SIGNATURE")),
                messages("OnCompletePurchase"));
        // The item stays owned after the purchase completes; clearTransaction is what removes
        // ownership.
        assertTrue(store.isOwned("coin_100"));
    }

    @Test
    public void purchaseScreenCancelAndFailuresReachTheListener() {
        GameActivity activity = start();
        BillingPlugin.startBuy("coin_100", "history-2");
        // A cancel with RESPONSE_CODE 1 reports only the history id on OnCancelPurchase.
        activity.onActivityResult(10001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(Collections.singletonList("history-2"), messages("OnCancelPurchase"));

        // 購入データが JSON でない, 店が知らない商品
        activity.onActivityResult(10001, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "not json").putExtra("INAPP_DATA_SIGNATURE", "x"));
        BillingPlugin.startBuy("unknown", "history-3");
        // Both failures share code 1099 and differ only in their text; neither produces a
        // completion message.
        assertEquals(Arrays.asList("1099##TF##Unkown Error", "1099##TF##Request Item Can not buy"), messages("OnErrorPurchase"));
        assertTrue(messages("OnCompletePurchase").isEmpty());
    }

    @Test
    public void unsupportedPlayApiAndBillingGiveTheirCodes() {
        // Response 3 maps to error 1002 and response 2 to 1001; the second start() rebinds and
        // clears the earlier messages, so each list holds one entry.
        store.setBillingResponse(3);
        start();
        BillingPlugin.startBuy("coin_100", "history-4");
        assertEquals(Collections.singletonList("1002##TF##No Supported Play API Version"), messages("OnErrorPurchase"));

        store.setBillingResponse(2);
        start();
        BillingPlugin.startBuy("coin_100", "history-5");
        assertEquals(Collections.singletonList("1001##TF##No Supported In App Billing"), messages("OnErrorPurchase"));
    }

    @Test
    public void ownedPurchasesAreRestoredAndConsumedByHistory() throws Exception {
        // Returns the purchase JSON the service reports for that owned item; gem_1 was never added
        // as a product.
        String first = store.addOwnedPurchase("coin_100", "history-6");
        String second = store.addOwnedPurchase("gem_1", "history-7");
        start();
        // True while any purchase is owned.
        assertTrue(BillingPlugin.checkTransaction());

        // Sends one OnCompletePurchase per owned purchase, in the order added, each beginning with
        // its history id and purchase JSON.
        BillingPlugin.restoreTransaction();
        List<String> restored = messages("OnCompletePurchase");
        assertEquals(2, restored.size());
        assertTrue(restored.get(0).startsWith("history-6##TF##" + first + "##TF##"));
        assertTrue(restored.get(1).startsWith("history-7##TF##" + second + "##TF##"));

        // Found by history id; with history-7 still owned, checkTransaction stays true until that
        // one is cleared as well.
        BillingPlugin.clearTransaction("history-6");
        assertFalse(store.isOwned("coin_100"));
        assertTrue(BillingPlugin.checkTransaction());
        BillingPlugin.clearTransaction("history-7");
        assertFalse(BillingPlugin.checkTransaction());
    }

    @Test
    public void everyCallAfterDestroyAnswersNoInitialize() {
        ActivityController<GameActivity> controller = launch(new Intent(), store);
        BillingPlugin.setListenerGameObject("Billing");
        // After destroy, each of the four calls below is expected to send error 1000, and
        // checkTransaction also returns false.
        controller.pause().stop().destroy();
        BillingPlugin.startBuy("coin_100", "history-8");
        assertFalse(BillingPlugin.checkTransaction());
        BillingPlugin.restoreTransaction();
        BillingPlugin.clearTransaction("history-8");
        assertEquals(Collections.nCopies(4, "1000##TF##No Initialize BillingWarraper"), messages("OnErrorPurchase"));
    }
}
