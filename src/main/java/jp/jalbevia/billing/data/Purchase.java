/*
 * Holds one Play purchase record. The raw JSON and its signature are kept as given, and the
 * constructor parses the JSON once into the fields the getters return. Only JSON that cannot be
 * parsed as an object throws; missing fields become empty strings or zero.
 */
package jp.jalbevia.billing.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
    private String orderId; // オーダーID
    private String packageName; // パッケージ名
    private String productID;// プロダクトID
    /**
     * purchaseTime and purchaseState have package access, so classes in this package can change
     * them after parsing.
     */
    long purchaseTime; // 購入時間
    int purchaseState; // 購入状態
    private String developerPayload; // 購入ペイロード
    private String purchaseToken; // 購入トークン

    private String signature; // サイン
    private String purchaseJSON; // 取得JSON

    /**
     * コンストラクタ
     * @param purchaseJSON JSON文字列
     * @param signature 購入データ署名
     */
    public Purchase(String purchaseJSON, String signature)
        throws JSONException
    {
        // Both raw values are set before parseJSON runs, because it reads purchaseJSON.
        this.purchaseJSON = purchaseJSON;
        this.signature = signature;
        parseJSON();
    }

    /**
     * JSONパース
     */
    private void parseJSON()
        throws JSONException
    {
        JSONObject jsonObject = new JSONObject(this.purchaseJSON);
        this.orderId = jsonObject.optString("orderId");
        this.packageName = jsonObject.optString("packageName");
        this.productID = jsonObject.optString("productId");
        // optLong and optInt give 0 when the key is absent or not numeric.
        this.purchaseTime = jsonObject.optLong("purchaseTime");
        this.purchaseState = jsonObject.optInt("purchaseState");
        this.developerPayload = jsonObject.optString("developerPayload");
        // The token key wins over purchaseToken; with neither present, the token is an empty
        // string.
        this.purchaseToken = jsonObject.optString("token",
                                                  jsonObject.optString("purchaseToken"));
    }

    /**
     * オーダーID取得
     * @return オーダーID
     */
    public String getOrderId()
    {
        return this.orderId;
    }

    /**
     * パッケージ名取得
     * @return パッケージ名
     */
    public String getPackageName()
    {
        return this.packageName;
    }

    /**
     * プロダクトID取得
     * @return プロダクトID
     */
    public String getSku()
    {
        return this.productID;
    }

    /**
     * 購入時間取得
     * @return 購入時間
     */
    public long getPurchaseTime()
    {
        return this.purchaseTime;
    }

    /**
     * 購入状態取得
     * @return 購入状態
     */
    public int getPurchaseState()
    {
        return this.purchaseState;
    }

    /**
     * 購入ペイロード取得
     * @return 購入ペイロード
     */
    public String getDeveloperPayload()
    {
        return this.developerPayload;
    }

    /**
     * 購入トークン取得
     * @return 購入トークン
     */
    public String getToken()
    {
        return this.purchaseToken;
    }

    /**
     * JSON取得
     * @return JSON
     */
    public String getOriginalJson()
    {
        return this.purchaseJSON;
    }

    /**
     * 署名文字列取得
     * @return 署名
     */
    public String getSignature()
    {
        return this.signature;
    }

    /**
     * 文字列表現取得
     * @return 文字列表現
     */
    @Override
    public String toString()
    {
        // Only the raw JSON follows the fixed prefix; the signature is not included.
        return "PurchaseInfo:" + this.purchaseJSON;
    }
}
