package jp.jalbevia.billing.callback;

/**
 * BillingHelper calls these synchronously from its own methods and from onActivityResult.
 */
public abstract interface BillingHelperCallback
{
    public abstract void onUserCaneled();

    public abstract void onError(int errorCode);

    public abstract void onCompleteBuy(String purchaseData, String signature, String developerPayload);

    public abstract void onCompleteComsume(String developerPayload);
}
