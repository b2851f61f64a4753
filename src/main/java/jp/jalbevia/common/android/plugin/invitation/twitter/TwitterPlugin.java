/*
 * Static entry points, through BasePlugin, that run the Twitter invitation flow and report its
 * progress as messages to a named game object. setTwitterListenerGameObject records that name, and
 * setBarColor optionally colors the dialog's bar. sendDirectMessageToFollower starts the flow.
 * With a stored token it fetches followers directly; otherwise it signs in first, and
 * onCompleteAuthorize then fetches them. A non-empty follower list opens InvitationDialog, whose
 * choices send a tweet or direct messages with the stored message text.
 */
package jp.jalbevia.common.android.plugin.invitation.twitter;

import android.content.Intent;
import android.graphics.Color;

import java.util.List;

import jp.jalbevia.common.android.plugin.BasePlugin;
import jp.jalbevia.common.android.plugin.PluginCallback;
import jp.jalbevia.common.android.plugin.invitation.InvitationData;
import jp.jalbevia.common.android.plugin.invitation.InvitationDialog;
import jp.jalbevia.common.android.util.LogUtil;
import jp.jalbevia.common.android.util.Util;

/**
 * Twitterのプラグインメインクラス
 * 
 */
public class TwitterPlugin extends BasePlugin {
	private static final String TAG = TwitterPlugin.class.getSimpleName();
	private static TwitterManager sTwitterManager;
	/**
	 * Target game object of every message this class sends.
	 */
	private static String sListenerGameObjectName;
	private static PluginCallback sCallback;
	
	// プラグイン共通
	private static int sBarColor;
	/**
	 * Stays false until setBarColor runs; only then is the dialog given a bar color.
	 */
	private static boolean sIsSelectedColor;
	private static String sInvitationMessage;
	
	/**
	 * ゲームオブジェクト名を登録する
	 * 
	 * @param gameObject ゲームオブジェクト名
	 */
	public static void setTwitterListenerGameObject(String gameObject) {
		LogUtil.d(TAG, "setTwitterListenerGameObject gameObject:" + gameObject);
		sListenerGameObjectName = gameObject;
		initialize();
	}

	
	/**
	 * プラグイン共通
	 * ----------------------------------------
	 */
	
	/**
	 * ActionBarの背景色を指定する
	 * @param r R
	 * @param g G
	 * @param b B
	 */
	public static void setBarColor(String r, String g, String b) {
		LogUtil.d(TAG, "setBarColor red:" + r + " green:" + g + " blue:" + b);
		// Empty parts count as 0, e.g. ("255", "", "128") gives rgb(255, 0, 128).
		sBarColor = Color.rgb(Util.isEmpty(r) ? 0 : Integer.parseInt(r),
				Util.isEmpty(g) ? 0 : Integer.parseInt(g),
				Util.isEmpty(b) ? 0 : Integer.parseInt(b));
		sIsSelectedColor = true;
	}
	
	
	/**
	 * Twitterプラグイン
	 * ----------------------------------------
	 */
	
	/**
	 * DeviceのTwitterアカウントをもとにダイアログを表示する
	 * リクエストなどの操作も同時に行う
	 * @param message 送信するメッセージ
	 */
	public static void sendDirectMessageToFollower(String message) {
		LogUtil.d(TAG, "sendDirectMessageToFollower message:" + message);
		// After the first time, initialize reuses the manager and the intent callback, so repeated
		// calls add no handlers.
		initialize();
		// Stored now because the dialog reads it only later, when the user picks a send option.
		sInvitationMessage = message;
		if (sTwitterManager.hasAccessToken())
			// フォロワーリストを取得
			sTwitterManager.requestTwitterFollowerList();
		else
			// twitterに問い合わせて認証
			sTwitterManager.requestAccessToken();
	}
	
	/**
	 * Twitterに関わる必要な初期化処理を行う
	 */
	private static void initialize() {
		LogUtil.v(TAG, "initialize");
		initManager();
		initPluginCallback();
	}
	
	/**
	 * TwitterManagerの初期化を行う
	 */
	private static void initManager() {
		LogUtil.v(TAG, "initManager sTwitterManager:" + (sTwitterManager == null ? "null" : "initialized"));
		// Only the first call builds the manager and registers these handlers; sTwitterManager is
		// never reset.
		if (sTwitterManager != null) return;
		
		sTwitterManager = TwitterManager.getInstance(getContext());
		sTwitterManager.setTwitterManagerCallback(new TwitterManager.TwitterManagerCallback() {
			@Override
			public void onCompleteAuthorize() {
				sTwitterManager.requestTwitterFollowerList();
			}
			@Override
			public void onCompleteFollowersList(List<InvitationData> list) {
				// リストデータの有効判定
				if (list == null || list.size() == 0) {
					// An empty result, e.g. an empty table plus a failed fetch, is reported as
					// code 4 with this text.
					sendErrorMessage(TwitterManager.TwitterError.ERROR_CODE_CANT_GET_FOLLOWERS_INFO, "It failed to get followers data");
					return;
				}
				
				TwitterPlugin.showInvitationDialog(list);
			}
			
			@Override
			public void onErrorTwitter(int errorCode, String errorMessage) {
				sendErrorMessage(errorCode, errorMessage);
			}
			
			@Override
			public void onStartProgress() {
				sendChangeVisibleProgressMessage(true);
			}
			
			@Override
			public void onFinishProgress() {
				sendChangeVisibleProgressMessage(false);
			}

			@Override
			public void onCompleteSendMessage() {
				sendCompleteMessage();
			}
		});
	}
	
	/**
	 * ダイアログを表示する
	 */
	private static void showInvitationDialog(List<InvitationData> list) {
		LogUtil.v(TAG, "showInvitationDialog list.size():" + (list == null ? "null" : list.size()));
		
		InvitationDialog.InvitationDialogCallback callback = new InvitationDialog.InvitationDialogCallback() {
			@Override
			public void onRequestSendOwnMessage() {
				// A null list makes TwitterManager tweet on the user's own timeline instead of
				// sending direct messages.
				sTwitterManager.sendMessage(null, sInvitationMessage);
			}
			@Override
			public void onRequestSendDirectMessage(List<InvitationData> list) {
				sTwitterManager.sendMessage(list, sInvitationMessage);
			}
		};

		InvitationDialog dialog;

		if (sIsSelectedColor) {
			dialog = new InvitationDialog(getContext(),
				0, list, sBarColor, callback);
		} else {
			dialog = new InvitationDialog(getContext(),
				0, list, callback);
		}
		
		dialog.show();
	}

	/**
	 * 外部からのIntentを受け取るコールバックを登録する
	 */
	private static void initPluginCallback() {
		LogUtil.v(TAG, "initPluginCallback");
		// Registered with the activity only once. onIsNewIntent claims only Intents whose data
		// starts with the Twitter callback URL, and onNewIntent passes them to completeAuthorize.
		if (sCallback != null) return;
		
		sCallback = new PluginCallback() {
			@Override
			public boolean onIsNewIntent(Intent intent) {
				return sTwitterManager != null && sTwitterManager.isTwitterCallbackIntent(intent);
			}
			@Override
			public void onNewIntent(Intent intent) {
				// TwitterManagerにコールバックを通す
				sTwitterManager.completeAuthorize(intent);
			}
			@Override
			public int onGetPluginCode() {
				return 3;
			}
			@Override
			public boolean onIsActivityResult(int requestCode, int resultCode, Intent i) {
				return false;
			}
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent i) {}
		};
		
		getActivity().setPluginCallback(sCallback);
	}
	
	// ------------------------
	// 以下Unity側に送信するメッセージ
	// ------------------------
	
	/**
	 * DMの送信完了を知らせる
	 */
	private static void sendCompleteMessage() {
		sendTwitterMessage("OnCompleteSendDirectMessageToFollower", "");
	}
	
	/**
	 * エラーメッセージを送信する
	 * @param errorCode
	 * @param errorMessage
	 */
	private static void sendErrorMessage(int errorCode, String errorMessage) {
		// Joins code and text with ##TF##, e.g. "1##TF##Please connect to the network".
		sendTwitterMessage("OnErrorSendDirectMessageToFollower", errorCode + "##TF##" + errorMessage);
	}
	
	/**
	 * プログレスの表示/非表示を切り替える
	 * @param isVisible 表示時はtrue
	 */
	private static void sendChangeVisibleProgressMessage(boolean isVisible) {
		// The payload is "1" to show progress and "0" to hide it.
		sendTwitterMessage("OnChangeVisibleProgress", isVisible ? "1" : "0");
	}
	
	/**
	 * Unity側に指定したメッセージを送信する
	 * @param messageID 送信するメッセージID
	 * @param message 送信するメッセージ
	 */
	private static void sendTwitterMessage(String messageID, String message) {
		sendMessage(sListenerGameObjectName, messageID, message);
	}
}
