/*
 * Tests BillingHelper.getItemData against the in-process billing service bound through
 * PluginTestSupport.startGame. bind launches GameActivity with the given service, builds a helper
 * whose callback records only error codes, then drains the main looper before any query. One test
 * checks which products make it into the result list; the other checks that a non-zero billing
 * response gives null and reaches onError.
 */
package jp.jalbevia.billing;

import com.android.vending.billing.PlayStoreBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.jalbevia.billing.callback.BillingHelperCallback;
import jp.jalbevia.common.android.activity.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static jp.jalbevia.common.android.PluginTestSupport.idle;
import static jp.jalbevia.common.android.PluginTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    /**
     * Codes passed to onError, in call order.
     */
    private final List<Integer> errors = new ArrayList<>();

    private BillingHelper bind(PlayStoreBillingService store) {
        GameActivity activity = startGame(new android.content.Intent(), store);
        BillingHelper helper = new BillingHelper(activity, new BillingHelperCallback() {
            @Override
            public void onUserCaneled() {
            }

            @Override
            public void onError(int errorCode) {
                errors.add(errorCode);
            }

            @Override
            public void onCompleteBuy(String purchaseData, String signature, String developerPayload) {
            }

            @Override
            public void onCompleteComsume(String developerPayload) {
            }
        });
        // Lets queued main-looper work, such as the service connection, run before the helper is
        // used.
        idle();
        return helper;
    }

    @Test
    public void itemDataHasOneMapPerKnownCompleteProduct() throws Exception {
        PlayStoreBillingService store = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
        store.addProduct("{\"productId\":\"coin_100\",\"type\":\"inapp\",\"price\":\"¥120\",\"title\":\"Coins\",\"description\":\"100 coins\"}");
        // This product has no price key, and the assertions expect it to be left out.
        store.addProduct("{\"productId\":\"no_price\",\"type\":\"inapp\",\"title\":\"Broken\",\"description\":\"lacks a price\"}");
        BillingHelper helper = bind(store);

        // Asks for a complete product, one without a price and one the service never heard of;
        // only coin_100 is expected, as a map of all five fields.
        List<Map<String, String>> items = helper.getItemData(new ArrayList<>(Arrays.asList("coin_100", "no_price", "unknown")));

        assertEquals(1, items.size());
        assertEquals("coin_100", items.get(0).get("productId"));
        assertEquals("inapp", items.get(0).get("type"));
        assertEquals("¥120", items.get(0).get("price"));
        assertEquals("Coins", items.get(0).get("title"));
        assertEquals("100 coins", items.get(0).get("description"));
    }

    @Test
    public void itemDataReportsANonZeroResponseAndGivesNull() {
        PlayStoreBillingService store = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
        // With the billing response set to 6, the test expects getItemData to give null and pass
        // that same 6 to onError.
        store.setBillingResponse(6);
        BillingHelper helper = bind(store);

        assertNull(helper.getItemData(new ArrayList<>(Arrays.asList("coin_100"))));
        assertEquals(Arrays.asList(6), errors);
    }
}
