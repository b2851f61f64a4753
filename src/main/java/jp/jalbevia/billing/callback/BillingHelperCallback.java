/*
 * Receives BillingHelper outcomes: user cancellation, numeric error codes, completed purchases and
 * completed consumptions.
 */
package jp.jalbevia.billing.callback;

public interface BillingHelperCallback
{
    public void onUserCaneled();

    public void onError(int errorCode);

    public void onCompleteBuy(String purchaseData, String signature, String developerPayload);

    public void onCompleteComsume(String developerPayload);
}
