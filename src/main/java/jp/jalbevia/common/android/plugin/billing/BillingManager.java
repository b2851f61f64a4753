/*
 * Wraps one lazily created BillingHelper behind a process-wide singleton. It passes buy, restore,
 * consume and support checks to the helper. The helper's error, cancel and purchase events are
 * forwarded to one BillingManagerCallback, with error codes turned into text. unbindService marks
 * the manager stopped, and callers check isStop before making further requests.
 */
package jp.jalbevia.common.android.plugin.billing;

import android.content.Intent;

import jp.jalbevia.billing.BillingHelper;
import jp.jalbevia.billing.callback.BillingHelperCallback;
import jp.jalbevia.common.android.util.Util;

public class BillingManager {
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static BillingManager instance;
	
    private BillingHelper billingHelper;
    /**
     * Set by setCallback; until then every helper event is dropped.
     */
    private BillingManagerCallback callback;
    /**
     * Becomes true only in unbindService, and nothing here sets it back to false.
     */
    private boolean isStop;
    
	/** コンストラクタ. */
	private BillingManager() {
		// The helper is bound to the activity current at this first construction, and later calls
		// reuse it.
		initialize();
	}
	
	/**
	 * Lazy creation with no locking, so the first call decides which activity the helper uses.
	 */
	public static BillingManager getInstance() {
		if (instance == null) {
			instance = new BillingManager();
		}
		
		return instance;
	}
	
	/** 初期化処理.. */
	private void initialize() {
		billingHelper = new BillingHelper(Util.getActivity(), new BillingHelperCallback() {
			
			/**
			 * Billing 購入処理エラー時コールバックメソッド.
			 * @param errorCode エラーコード
			 */
			@Override
			public void onError(int errorCode) {
		
				// Each forwarding method returns early while no callback is set, so events
				// arriving before setCallback are lost.
				if (callback == null) return;
				callback.onError(getErrorMessage(errorCode));
			}
		
			/**
			 * Billing 購入処理キャンセル時コールバックメソッド.
			 */
			@Override
			public void onUserCaneled() {

				if (callback == null) return;
				callback.onCancel();
			}
		
			/**
			 * Biling 購入完了時コールバックメソッド.
			 * @param productId 商品ID
			 * @param receipt レシート(JSON)
			 * @param history 注文履歴ID
			 */
			@Override
			public void onCompleteBuy(String productId, String receipt, String history) {
				if (callback == null) return;
				callback.onPurchase(productId, receipt, history);
			}

			/**
			 * Billing 消費完了時コールバックメソッド.
			 * @param productId 消費完了商品ID
			 */
			@Override
			public void onCompleteComsume(String productId) {}
		});
	}
	
	/**
	 * コールバックオブジェクトセット.
	 * @param callback コールバックオブジェクト.
	 */
	public void setCallback(BillingManagerCallback callback) {
		this.callback = callback;
	}
	
	/** 課金サーバとの接続を切断する. */
	public void unbindService() {
		// The flag is set before unbinding, so isStop reports true even if the unbind call throws.
		isStop = true;
		billingHelper.unbindService();
	}
	
	/** 課金サーバとの接続が切断されている */
	public boolean isStop() {
		return isStop;
	}
	
	public boolean getPurchasesCheck() {
		// Asks the helper whether any purchased item has not been consumed yet.
		return billingHelper.hasUnConsumeItem();
	}
	
	public void getPurchases() {
		// Starts a restore; any restored purchases are expected to arrive through the
		// onCompleteBuy path as purchases.
		billingHelper.restorePurchase();
	}

	/**
	 * アプリ内支払いが利用可能かチェックする
	 * @return true: サポートされている, false サポートされていない
	 */
	public boolean isSupported() {
		return billingHelper.isSupported();
	}

	/**
	 * アプリ内支払い（BillingAPIが利用可能かチェックする)
	 * @return true: サポートされている, false サポートされていない
	 */
	public boolean isPlayApiSupported() {
		return billingHelper.isPlayApiSupported();
	}
	
	/**
	 * 課金処理開始.
	 * @param productId 商品ID
	 * @param history 注文履歴ID
	 */
	public void buy(final String productId, final String history) {
		billingHelper.requestBuy(productId, history);
	}
	
	/**
	 * 購入完了をセット.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void setActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Passes the activity result on to the helper, which completes the pending purchase and
		// fires one of the callbacks above.
		billingHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	public void consumePurchase(String history) {
		// The history value names the purchase to consume, the same order history ID given to buy.
		billingHelper.consumeItem(history);
	}
	
	public interface BillingManagerCallback {
		public void onCancel();
		public void onError(String error);
		/**
		 * The second argument carries the receipt JSON from onCompleteBuy.
		 */
		public void onPurchase(String productId, String state, String history);
	}

	/**
	 * Maps helper error codes to fixed English text: for example 5 gives "Application Error", 100
	 * gives "No Initialize BillingWarraper", and any unlisted code such as 2 gives "Unkown Error".
	 */
	private String getErrorMessage(int errorCode) {

		switch (errorCode) {
			case 100: return "No Initialize BillingWarraper";
			case 3: return "No Supported In App Billing";
			case 1: return "User Cancel";
			case 5: return "Application Error";
			case 6: return "Request Buy Error";
			case 4: return "Request Item Can not buy";
			case 7: return "No Consumed Item";
			case 8: return "Consume Error";
			default: return "Unkown Error";
		}
	}
}
