// Stand-in for the Play Store's billing service (the store is not rebuilt). It answers unpaid: it
// owns no purchase and knows no product until a test's own call adds one. Bind it in the Play
// Store's place, e.g. with Robolectric's setComponentNameAndServiceForBindService.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreBillingService extends IInAppBillingService.Stub {

    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    /** productId -> SKU details JSON. */
    private final Map<String, String> products = new LinkedHashMap<>();
    /** purchaseToken -> purchase JSON, and purchaseToken -> productId. */
    private final Map<String, String> owned = new LinkedHashMap<>();
    private final Map<String, String> ownedSkus = new LinkedHashMap<>();
    private int billingResponse = RESULT_OK;
    private String pendingSku;
    private String pendingPayload;
    private int orders;

    public PlayStoreBillingService(Context context) {
        this.context = context;
    }

    /** Makes every call answer this code (3: billing unavailable, 2: service unavailable). */
    public void setBillingResponse(int responseCode) {
        billingResponse = responseCode;
    }

    /** Adds a product the store knows, given as its SKU details JSON. */
    public void addProduct(String skuDetailsJson) throws JSONException {
        products.put(new JSONObject(skuDetailsJson).getString("productId"), skuDetailsJson);
    }

    /** Adds an owned purchase, as if it had been bought earlier; returns its purchase JSON. */
    public String addOwnedPurchase(String sku, String developerPayload) throws JSONException {
        orders++;
        String token = "token-" + orders;
        String json = new JSONObject()
                .put("orderId", "order-" + orders)
                .put("packageName", context.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", developerPayload)
                .put("purchaseToken", token)
                .toString();
        owned.put(token, json);
        ownedSkus.put(token, sku);
        return json;
    }

    /** The purchase screen's OK answer for the last buy intent; the purchase becomes owned. */
    public Intent confirmPurchase() throws JSONException {
        String json = addOwnedPurchase(pendingSku, pendingPayload);
        return new Intent()
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", sign(json));
    }

    public boolean isOwned(String sku) {
        return ownedSkus.containsValue(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 ? billingResponse : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (billingResponse != RESULT_OK || ids == null) {
            answer.putInt("RESPONSE_CODE", ids == null ? RESULT_DEVELOPER_ERROR : billingResponse);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String id : ids) {
            if (products.containsKey(id)) {
                details.add(products.get(id));
            }
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        int response = billingResponse;
        if (response == RESULT_OK && !products.containsKey(sku)) {
            response = RESULT_ITEM_UNAVAILABLE;
        } else if (response == RESULT_OK && isOwned(sku)) {
            response = RESULT_ITEM_ALREADY_OWNED;
        }
        answer.putInt("RESPONSE_CODE", response);
        if (response == RESULT_OK) {
            pendingSku = sku;
            pendingPayload = developerPayload;
            Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage("com.android.vending")
                    .putExtra("productId", sku)
                    .putExtra("developerPayload", developerPayload);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return answer;
    }

    /**
     * Ignores type and continuationToken and returns every owned purchase in one answer, with no
     * INAPP_PURCHASE_ITEM_LIST or INAPP_CONTINUATION_TOKEN. The Play Store keeps in-app items and
     * subscriptions apart, also lists the SKUs, and may page with a continuation token.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", billingResponse);
        if (billingResponse == RESULT_OK) {
            ArrayList<String> data = new ArrayList<>(owned.values());
            ArrayList<String> signatures = new ArrayList<>();
            for (String json : data) {
                signatures.add(sign(json));
            }
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        }
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (billingResponse != RESULT_OK) {
            return billingResponse;
        }
        ownedSkus.remove(purchaseToken);
        return owned.remove(purchaseToken) == null ? RESULT_ITEM_NOT_OWNED : RESULT_OK;
    }

    /** The store's signature of the purchase data: here a SHA-256 digest in Base64. */
    private static String sign(String json) {
        try {
            // Unlike the Play Store's RSA signature made with the app's key, this digest would not
            // verify against the app's public key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
