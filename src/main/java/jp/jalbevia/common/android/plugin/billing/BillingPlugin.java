/*
 * Exposes static billing entry points and passes them to the shared BillingManager. Results go
 * back to a named game object as messages. On first use the manager gets a callback that turns
 * purchase, error and cancel events into OnCompletePurchase, OnErrorPurchase and OnCancelPurchase
 * messages whose fields are joined by "##TF##". A PluginCallback is also registered with the game
 * activity so that results for request code 10001 reach the manager. setListenerGameObject should
 * come first, since every message is addressed to the stored object name.
 */
package jp.jalbevia.common.android.plugin.billing;

import android.content.Intent;

import jp.jalbevia.common.android.plugin.BasePlugin;
import jp.jalbevia.common.android.plugin.PluginCallback;
import jp.jalbevia.common.android.plugin.gamecenter.GamecenterPlugin;
import jp.jalbevia.common.android.util.LogUtil;

public class BillingPlugin extends BasePlugin {
	
	private static final String TAG = GamecenterPlugin.class.getSimpleName();

	private static BillingManager sBillingManager;
	
	private static PluginCallback sCallback;
	
	/**
	 * Target of every message; restoreTransaction refuses to run while it is null.
	 */
	private static String sListenerGameObjectName;
	
	/** 購入時に利用した注文履歴ID. */
	private static String sLastOrderHistoryId;
	
	/**
	 * Besides storing the target, this registers the activity callback even if the manager has not
	 * been created yet.
	 */
	public static void setListenerGameObject(String gameObject) {
        LogUtil.v(TAG, "BillingUnityPlayerActivity setListenerGameObject gameObject:" + gameObject);

		sListenerGameObjectName = gameObject;
		initPluginCallback();
	}
	
	public static void clearTransaction(String history) {
        LogUtil.v(TAG, "BillingUnityPlayerActivity clearTransaction historyId:" + history);

		// Once the manager has been unbound, every entry point reports NO_INITIALIZE instead of
		// calling it.
		if (getBillingManagerInstance().isStop()) {
			sendErrorMessage(ErrorType.NO_INITIALIZE);
			return;
		}
		
		getBillingManagerInstance().consumePurchase(history);
	}
	
	public static boolean checkTransaction() {
        LogUtil.v(TAG, "BillingUnityPlayerActivity checkTransaction");

		if (getBillingManagerInstance().isStop()) {
			sendErrorMessage(ErrorType.NO_INITIALIZE);
			return false;
		}
		
		// True when an unconsumed purchase exists; false is also returned after the NO_INITIALIZE
		// error.
		return getBillingManagerInstance().getPurchasesCheck();
	}
	
	public static void restoreTransaction() {
        LogUtil.v(TAG, "BillingUnityPlayerActivity restoreTransaction");

		// Restore also needs a listener, because restored purchases are reported only as messages
		// to it.
		if (getBillingManagerInstance().isStop() || sListenerGameObjectName == null) {
			sendErrorMessage(ErrorType.NO_INITIALIZE);
			return;
		}
		
		getBillingManagerInstance().getPurchases();
	}
	
	public static void startBuy(String productId, String history) {
        LogUtil.v(TAG, "BillingUnityPlayerActivity startBuy productId:" + productId + " historyId:" + history);

		if (getBillingManagerInstance().isStop()) {
			sendErrorMessage(ErrorType.NO_INITIALIZE);
			return;
		}
		
		
		// Checks run in order: stopped, then Play API support, then billing support, so the first
		// failure decides the error code (1000, 1002, then 1001).
		if (!getBillingManagerInstance().isPlayApiSupported()) {
			sendErrorMessage(ErrorType.NO_SUPPORTED_PLAY_API);
			return;
		}
		
		if (!getBillingManagerInstance().isSupported()) {
			sendErrorMessage(ErrorType.NO_SUPPORTED_BILLING);
			return;
		}
		
		/* キャンセル通知用に直前の注文IDを控える. */
		sLastOrderHistoryId = history;
		// Completion comes back later through the manager callback set in
		// getBillingManagerInstance.
		getBillingManagerInstance().buy(productId, history);
	}

	/**
	 * The first call creates the manager, attaches the message-forwarding callback and registers
	 * the activity callback; later calls return the stored instance.
	 */
	private static BillingManager getBillingManagerInstance() {
		if (sBillingManager == null) {
		    sBillingManager = BillingManager.getInstance();
		    sBillingManager.setCallback(new BillingManager.BillingManagerCallback() {
				
				@Override
				public void onPurchase(String product, String receipt, String history) {
					// Purchases are dropped while no listener is set, so restoreTransaction is the
					// way to pick them up later.
					if (sListenerGameObjectName == null) return;

					// Example: history "h1", product "p1" and receipt "{}" give
					// "h1##TF##p1##TF##{}".
					sendBillingMessage(CompleteCallback.COMPLETE_PURCHASE, history + "##TF##" + product + "##TF##" + receipt);
				}
				
				@Override
				public void onError(String error) {
					
					// The error type is chosen again from the current support state: Play API
					// first, then billing, else UNKNOWK (1099), always keeping the manager's text.
					if (!sBillingManager.isPlayApiSupported()) {
						sendErrorMessage(ErrorType.NO_SUPPORTED_PLAY_API, error);
					} else if (!sBillingManager.isSupported()) {
						sendErrorMessage(ErrorType.NO_SUPPORTED_BILLING, error);
					} else {
						sendErrorMessage(ErrorType.UNKNOWK, error);
					}
				}
				
				@Override
				public void onCancel() {
					// The manager's cancel event carries no ID, so the history saved by the last
					// startBuy is sent.
					sendBillingMessage(CompleteCallback.CANCEL_PURCHASE, sLastOrderHistoryId);
				}
			});
			
			initPluginCallback();
		}
		
		return sBillingManager;
	}

	private static void initPluginCallback() {
		// Registration happens only once, whichever of the two callers gets there first.
		if (sCallback != null) return;
		
		sCallback = new PluginCallback() {
			
			@Override
			public boolean onIsActivityResult(int requestCode, int resultCode, Intent data) {
				// Only request code 10001 is claimed as a billing result.
				return requestCode == 10001;
			}
			
			@Override
			public int onGetPluginCode() {
				// Plugin code 1 identifies this plugin to the activity.
				return 1;
			}
			
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				// Going through getBillingManagerInstance makes sure the manager exists before the
				// result is passed on.
				getBillingManagerInstance().setActivityResult(requestCode, resultCode, data);
			}

			@Override
			public void onNewIntent(Intent data) {
				// NO OPERATION
			}

			@Override
			public boolean onIsNewIntent(Intent intent) {
				// NO OPERATION
				return false;
			}
		};
		
		// Hands the callback to the game activity, which then routes results for code 10001 here.
		getActivity().setPluginCallback(sCallback);
	}
	
	/**
	 * エラーメッセージを送信.
	 * @param type エラータイプ.
	 */
	private static void sendErrorMessage(ErrorType type) {
		// Uses the built-in text for the type, which is empty for UNKNOWK.
		sendErrorMessage(type, getErrorMessage(type));
	}

	/**
	 * エラー時のメッセージを送信.
	 * @param type エラータイプ
	 * @param error エラー文言
	 */
	private static void sendErrorMessage(ErrorType type, String error) {
		// Example: NO_INITIALIZE gives "1000##TF##No Initialize BillingWarraper" to
		// OnErrorPurchase.
		sendBillingMessage(CompleteCallback.ERROR_PURCHASE, type.getCode() + "##TF##" + error);
	}
	
	/**
	 * 非同期でのコールバックをUnityのリスナーオブジェクトに送信.
	 * @param method メソッド名.
	 * @param message コールバック本文.
	 */
	private static void sendBillingMessage(String method, String message) {
		sendMessage(sListenerGameObjectName, method, message);
	}

	private static String getErrorMessage(ErrorType type) {
        LogUtil.v(TAG, "BillingUnityPlayerActivity getErrorMessage errorCode:" + type.getCode());
		String errorMessage = "";
		
		switch (type) {
			case NO_INITIALIZE:
				errorMessage = "No Initialize BillingWarraper";
				break;
				
			case NO_SUPPORTED_BILLING:
				errorMessage = "No Supported In App Billing";
				break;
				
			case NO_SUPPORTED_PLAY_API:
				errorMessage = "No Supported Play API Version";
				break;
			
			default:
				// UNKNOWK ends up here, but its only sender passes its own text instead.
				errorMessage = "";
				break;
		}
		
		return errorMessage;
	}

	/** 非同期コールバックのメソッド名. */
	private static class CompleteCallback {
		/** 購入完了メソッド名. */
		public static final String COMPLETE_PURCHASE = "OnCompletePurchase";
		/** 購入エラーメソッド名. */
		public static final String ERROR_PURCHASE = "OnErrorPurchase";
		/** 購入キャンセルメソッド名. */
		public static final String CANCEL_PURCHASE = "OnCancelPurchase";
	}
	
	/** 定義済みの購入エラーを定義. */
	private enum ErrorType {
		
		/** 未定義エラー. */
		UNKNOWK(1099),
		/** 課金処理初期化失敗. */
		NO_INITIALIZE(1000),
		/** アプリ内課金非サポート. */
		NO_SUPPORTED_BILLING(1001),
		/** BillingApiバージョン非サポート. */
		NO_SUPPORTED_PLAY_API(1002);
		
		/**
		 * Numeric code sent ahead of the text in error messages: 1000 to 1002, or 1099 for unknown
		 * errors.
		 */
		private int code;
		private ErrorType(int coode) {
			this.code = coode;
		}
		
		public int getCode() {
			return code;
		}
	}
}
