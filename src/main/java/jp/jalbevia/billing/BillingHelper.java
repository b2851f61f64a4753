/*
 * Drives Google Play in-app purchases through the IInAppBillingService binder, always passing API
 * version 3 and, where a type is needed, the "inapp" item type. The constructor binds to the Play
 * Store service, and billingService is set only once onServiceConnected fires. Until then the
 * service-calling methods return null or report error 100. A purchase starts in requestBuy, which
 * launches Play's purchase screen with request code 10001, and ends in onActivityResult, which the
 * host activity must forward. Owned purchases are read with getPurchases and later consumed by
 * matching the developer payload given at purchase time. Outcomes go through BillingHelperCallback
 * as Play response codes, 100 for an unbound service or 999 when a purchase step fails locally.
 */
package jp.jalbevia.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.jalbevia.billing.callback.BillingHelperCallback;
import jp.jalbevia.billing.data.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper
{
    /* Activity */
    private Activity activity;
    /* Callback */
    private BillingHelperCallback callback;
    /* サービスコネクション */
    private ServiceConnection serviceConnection;

    /* Play情報 */
    private boolean isSupported;
    /**
     * Both flags stay false until onServiceConnected has run, and onServiceDisconnected does not
     * reset them.
     */
    private boolean isPlayApiSupported;

    /**
     * Null until the service connects and again after onServiceDisconnected; the methods below
     * test it to decide whether the binder can be used.
     */
    private IInAppBillingService billingService;

    /**
     * コンストラクタ
     * @param activity Activity
     */
    public BillingHelper(Activity activity, BillingHelperCallback callback)
    {
        this.activity = activity;
        this.callback = callback;

        // Binding starts here but completes asynchronously, so billing calls made right after
        // construction still see billingService as null.
        initialize();
    }

    /**
     * サービス非同期解除
     */
    public void unbindService()
    {
        if (serviceConnection == null)
        {
            return;
        }
        if (activity != null)
        {
            // The fields are not cleared here, so isBindService reflects only the last connection
            // callback.
            activity.unbindService(serviceConnection);
        }
    }

    /**
     * サービス非同期状態取得
     * @return サービス非同期状態
     */
    public boolean isBindService()
    {
        // True once onServiceConnected has stored the binder, false before that and after
        // onServiceDisconnected.
        return billingService != null;
    }

    /**
     * アイテム購入処理のサポート状態取得
     * @return サポート状態（true:サポート，false:サポート外）
     */
    public boolean isSupported()
    {
        return isSupported;
    }

    /**
     * Play情報のサポート状態取得
     * @return サポート状態（true:サポート，false:サポート外）
     */
    public boolean isPlayApiSupported()
    {
        return isPlayApiSupported;
    }

    /**
     * アイテム情報リスト取得
     * @param productIdList プロダクトIDリスト
     * @return アイテム情報リスト
     */
    public List<Map<String, String>> getItemData(List<String> productIdList)
    {
        // Unlike the purchase methods, an unbound service yields null here without calling
        // onError.
        if (billingService == null)
        {
            return null;
        }

        Bundle querySkus = new Bundle();
        // The cast requires callers to pass an ArrayList; any other List implementation throws
        // ClassCastException.
        querySkus.putStringArrayList("ITEM_ID_LIST", (ArrayList<String>)productIdList);

        try
        {
            Bundle skuDetails = billingService.getSkuDetails(3,
                                                             activity.getApplicationContext().getPackageName(),
                                                             "inapp",
                                                             querySkus);
            // Any nonzero response code is passed to onError and the caller gets null.
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response != 0)
            {
                callback.onError(response);
                return null;
            }

            List<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            List<Map<String, String>> returnItemList = new ArrayList<>();

            // Each entry is a JSON string. An entry that is malformed or lacks one of the five
            // fields is logged and left out, so the result can be shorter than productIdList.
            for (String thisResponse : responseList)
            {
                Map<String, String> item = new HashMap<>();
                try
                {
                    JSONObject object = new JSONObject(thisResponse);
                    item.put("productId", object.getString("productId"));
                    item.put("type", object.getString("type"));
                    item.put("price", object.getString("price"));
                    item.put("title", object.getString("title"));
                    item.put("description", object.getString("description"));

                    returnItemList.add(item);
                }
                catch (JSONException exception)
                {
                    exception.printStackTrace();
                }
            }
            return returnItemList;
        }
        catch (RemoteException exception)
        {
            // A failed remote call is only logged; the caller gets null with no callback.
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * アイテム消費変更可能チェック
     * @return 判定（true:可能，false:不可）
     */
    public boolean hasUnConsumeItem()
    {
        // A failed query or an unbound service counts as nothing to consume; getUnConsumeItem has
        // already reported that through onError.
        Bundle ownedItems = getUnConsumeItem();
        if (ownedItems == null)
        {
            return false;
        }

        return hasPurchaseItem(ownedItems);
    }

    /**
     * onActivityResult
     * @param requestCode リクエストコード
     * @param responseCode レスポンスコード
     * @param data インテント
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        // Only request code 10001, the one requestBuy uses, is handled; any other code is ignored.
        switch (requestCode)
        {
            case 10001:
                {
                    // A missing RESPONSE_CODE defaults to 0 and is treated as success. A value of
                    // 1 goes to onUserCaneled and every other nonzero value goes to onError.
                    int responseCodeData = data.getIntExtra("RESPONSE_CODE", 0);
                    if (responseCodeData == 1)
                    {
                        callback.onUserCaneled();
                        break;
                    }
                    if (responseCodeData != 0)
                    {
                        callback.onError(responseCodeData);
                        break;
                    }

                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    try
                    {

                        // If parsing throws, the break below is skipped and the flow falls through
                        // to onError(999).
                        Purchase purchase = new Purchase(purchaseData, signature);
                        callback.onCompleteBuy(purchase.getOriginalJson(),
                                               purchase.getSignature(),
                                               purchase.getDeveloperPayload());
                        break;
                    }
                    catch (JSONException exception)
                    {
                        exception.printStackTrace();
                    }
                    callback.onError(999);
                    break;
                }
        }
    }

    /**
     * 購入リクエスト
     * @param productId プロダクトID
     * @param uuid UUID
     */
    public void requestBuy(String productId, String uuid)
    {
        // Reported as error 100 rather than returning silently, so the caller learns the purchase
        // never started.
        if (billingService == null)
        {
            callback.onError(100);
            return;
        }
        try
        {
            // The uuid is sent as the developer payload, which consumeItem later matches to find
            // this purchase.
            Bundle buyIntentBundle = billingService.getBuyIntent(3,
                                                                 activity.getApplicationContext().getPackageName(),
                                                                 productId,
                                                                 "inapp",
                                                                 uuid);

            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != 0)
            {
                callback.onError(response);
                return;
            }

            // The result comes back with request code 10001, so the host activity must pass it to
            // onActivityResult.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                                10001,
                                                new Intent(),
                                                0,
                                                0,
                                                0);
            // Returning here skips the onError(999) below, which is reached only after one of the
            // exceptions is caught.
            return;
        }
        catch (RemoteException exception)
        {
            exception.printStackTrace();
        }
        catch (IntentSender.SendIntentException exception)
        {
            exception.printStackTrace();
        }
        callback.onError(999);
    }

    /**
     * 購入復元
     */
    public void restorePurchase()
    {
        // Null covers both a failed query, which getUnConsumeItem already reported, and an empty
        // one, which is not reported.
        List<Purchase> purchaseInfoList = getPurchaseList();
        if (purchaseInfoList == null)
        {
            return;
        }

        // Each owned, unconsumed purchase goes to onCompleteBuy, the same callback a fresh
        // purchase uses. A purchase that stays unconsumed is therefore delivered again every time
        // this runs.
        for (Purchase purchaseInfo : purchaseInfoList)
        {
            callback.onCompleteBuy(purchaseInfo.getOriginalJson(),
                                   purchaseInfo.getSignature(),
                                   purchaseInfo.getDeveloperPayload());
        }
    }

    /**
     * 購入リスト取得
     * @return 購入リスト
     */
    public List<Purchase> getPurchaseList()
    {
        // Returns null rather than an empty list when nothing is owned, so callers must check for
        // null.
        Bundle ownedItems = getUnConsumeItem();
        if (ownedItems == null)
        {
            return null;
        }
        if (!hasPurchaseItem(ownedItems))
        {
            return null;
        }

        List<Purchase> purchaseList = new ArrayList<>();

        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

        // Signatures are paired by index, which relies on the two lists having the same order and
        // length. An entry whose JSON fails to parse is skipped.
        for (int i = 0; i < purchaseDataList.size(); ++i)
        {
            try
            {
                purchaseList.add(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
            }
            catch (JSONException exception)
            {
                exception.printStackTrace();
            }
        }
        return purchaseList;
    }

    /**
     * 未消費アイテム取得
     * @return 未消費アイテム
     */
    private Bundle getUnConsumeItem()
    {
        if (billingService == null)
        {
            callback.onError(100);
            return null;
        }
        try
        {
            // A null continuation token requests only the first page of owned items; further pages
            // are not fetched.
            Bundle ownedItems = billingService.getPurchases(3,
                                                            activity.getApplicationContext().getPackageName(),
                                                            "inapp",
                                                            null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            // Only response 0 returns the bundle. Any other code goes to onError, and a
            // RemoteException is only logged; both end in null.
            if (response == 0)
            {
                return ownedItems;
            }

            callback.onError(response);
        }
        catch (RemoteException exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * アイテム消費
     * @param uuid UUID
     */
    public void consumeItem(String uuid)
    {
        // No service, a failed query and no purchases all end here without consuming anything, and
        // the no-purchase case gives no callback.
        List<Purchase> purchaseInfoList = getPurchaseList();

        if (purchaseInfoList == null || purchaseInfoList.size() == 0)
        {
            return;
        }
        for (Purchase purchaseInfo : purchaseInfoList)
        {
            // The payload comes from optString, so a missing payload is an empty string rather
            // than null.
            if (purchaseInfo.getDeveloperPayload().equals(uuid))
            {
                try
                {
                    int response = billingService.consumePurchase(3,
                                                                  activity.getApplicationContext().getPackageName(),
                                                                  purchaseInfo.getToken());
                    // On success the loop stops at this match. On failure the code is reported and
                    // the loop goes on to any later purchase with the same payload.
                    if (response == 0)
                    {
                        callback.onCompleteComsume(uuid);
                        return;
                    }
                    else
                    {
                        callback.onError(response);
                    }
                }
                catch (RemoteException exception)
                {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * 購入アイテム有無判定
     * @param ownedItems 所持アイテム
     * @return 判定（true:有り，false:なし）
     */
    private boolean hasPurchaseItem(Bundle ownedItems)
    {
        // A missing list and an empty list both count as no purchases.
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

        return (purchaseDataList != null) && (purchaseDataList.size() > 0);
    }

    /**
     * 初期化
     */
    private void initialize()
    {
        bindService();
    }

    /**
     * サービス非同期
     */
    private void bindService()
    {
        // Skips binding when a binder is already held.
        if (billingService != null)
        {
            return;
        }

        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Only the binder is cleared; the support flags keep their last values.
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                billingService = IInAppBillingService.Stub.asInterface(service);
                try
                {
                    int response =
                        billingService.isBillingSupported(3,
                                                          activity.getApplicationContext().getPackageName(),
                                                          "inapp");
                    // Response 3 alone clears isPlayApiSupported, while isSupported needs exactly
                    // 0. For example, 0 gives true and true, 3 gives false and false, and any
                    // other code gives true for Play API support but false for item purchases.
                    if (response == 3)
                    {
                        isPlayApiSupported = false;
                    }
                    else
                    {
                        isPlayApiSupported = true;
                    }
                    isSupported = response == 0;
                }
                catch (RemoteException exception)
                {
                    // If the support query throws, billingService is still set but both flags stay
                    // false.
                    exception.printStackTrace();
                }
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the intent explicit, so it binds only to the Play Store's
        // billing service.
        serviceIntent.setPackage("com.android.vending");

        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected later runs on the main
        // thread.
        activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
