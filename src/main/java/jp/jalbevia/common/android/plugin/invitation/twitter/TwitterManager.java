/*
 * Runs the Twitter side of the invitation flow through twitter4j: OAuth sign-in, fetching the
 * signed-in user's followers, and posting a tweet or direct messages. One shared instance caches
 * the Twitter client, the access token read from preferences, the pending request token and the
 * signed-in user. Sign-in takes two steps. requestAccessToken gets a request token and opens its
 * authorization URL in a browser. completeAuthorize then trades the verifier from the callback
 * Intent, using that same request token, for an access token and saves it. Results and errors are
 * reported through the TwitterManagerCallback given to setTwitterManagerCallback.
 */
package jp.jalbevia.common.android.plugin.invitation.twitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.jalbevia.common.android.plugin.invitation.InvitationData;
import jp.jalbevia.common.android.util.LogUtil;
import jp.jalbevia.common.android.util.NetworkUtil;
import jp.jalbevia.common.android.util.ResourceUtil;
import jp.jalbevia.common.android.util.Util;
import jp.jalbevia.common.android.util.pref.PreferencesUtil;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitterの管理クラス
 * 
 */
public class TwitterManager {
	private static final String TAG = TwitterManager.class.getSimpleName();
	private final static String PREF_KEY_TWITTER_FOLLOWERS_CURSOR = "PREF_KEY_TWITTER_FOLLOWERS_CURSOR";
	private final static String PREF_KEY_ACCESS_TOKEN = "TWITTER_PREF_KEY_ACCESS_TOKEN";
	private final static String PREF_KEY_ACCESS_TOKEN_SECRET = "TWITTER_PREF_KEY_ACCESS_TOKEN_SECRET";
	
	/**
	 * The progress calls bracket network work. sendErrorMessage calls onFinishProgress before
	 * onErrorTwitter, so a failure also hides the progress.
	 */
	public interface TwitterManagerCallback {
		public void onErrorTwitter(int errorCode, String errorMessage);
		public void onCompleteFollowersList(List<InvitationData> list);
		public void onCompleteSendMessage();
		public void onCompleteAuthorize();
		public void onStartProgress();
		public void onFinishProgress();
	}
	
	private Twitter twitter;
	private AccessToken accessToken;
	private static Context sContext;
	private RequestToken requestToken;
	private static TwitterManager instance;
	private TwitterManagerCallback callback;
	private User myUser;
	
	/**
	 * コンストラクタ
	 */
	private TwitterManager(Context context) {
		sContext = context;
	}
	
	/**
	 * インスタンスを取得する
	 * @return TwitterManagerインスタンス
	 */
	public static TwitterManager getInstance(Context context) {
		// The Context counts only on the first call; later calls return the existing instance
		// whatever they pass.
		if (instance == null) {
			instance = new TwitterManager(context);
		}
		return instance;
	}
	
	/**
	 * コールバックをセットする
	 * @param callback
	 */
	public void setTwitterManagerCallback(TwitterManagerCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Twitterのインスタンスを取得する
	 * @return Twitterインスタンス
	 */
	private Twitter getTwitterInstance() {
		// Built once. The consumer key and secret come from string resources, and a token already
		// stored in preferences is applied at once, so an earlier sign-in is reused.
		if (twitter == null) {
			twitter = TwitterFactory.getSingleton();
			twitter.setOAuthConsumer(getConsumerKey(), getConsumerSecret());
			if (hasAccessToken())
				setAccessToken();
		}
		return twitter;
	}
	
	/**
	 * ユーザーアクセストークンをTwitterインスタンスに設定する
	 */
	private void setAccessToken() {
		twitter.setOAuthAccessToken(getAccessToken());
	}
	
	/**
	 * ユーザーアクセストークンを持っているか
	 * @return 持っている場合はtrue
	 */
	public boolean hasAccessToken() {
		return getAccessToken() != null;
	}
	
	/**
	 * ユーザーアクセストークンを取り出す
	 * @return ユーザーアクセストークン
	 */
	private AccessToken getAccessToken() {
		// Reads the token pair from preferences only while nothing is cached. If either part is
		// empty it returns null without caching, so later calls look again, e.g. after
		// saveAccessToken has run.
		if (accessToken == null) {
			String token = PreferencesUtil.loadPreferences(PREF_KEY_ACCESS_TOKEN, "");
			String tokenSecret = PreferencesUtil.loadPreferences(PREF_KEY_ACCESS_TOKEN_SECRET, "");
			if (Util.isEmpty(token) || Util.isEmpty(tokenSecret)) return null;
			accessToken = new AccessToken(token, tokenSecret);
		}
		return accessToken;
	}

	/**
	 * ユーザーアクセストークンを保存する
	 */
	private void saveAccessToken () {
		PreferencesUtil.savePreferences(new String[]{PREF_KEY_ACCESS_TOKEN, PREF_KEY_ACCESS_TOKEN_SECRET}, new String[]{accessToken.getToken(), accessToken.getTokenSecret()});
	}
	
	// ------------------------
	// 認証周りの処理
	// ------------------------
	
	/**
	 * Twitterのコンシューマーキーを取得する
	 * @return コンシューマーキー
	 */
	private static String getConsumerKey() {
		return ResourceUtil.getString("twitter_consumer_key");
	}
	
	/**
	 * Twitterのコンシューマーシークレットを取得する
	 * @return コンシューマーシークレット
	 */
	private static String getConsumerSecret() {
		return ResourceUtil.getString("twitter_consumer_secret");
	}
	
	/**
	 * Twitterのコールバックを取得する
	 * @return コールバック
	 */
	private static String getCallbackURL() {
		return ResourceUtil.getString("twitter_callback_url");
	}
	
	/**
	 * ユーザーアクセストークンをリクエストする
	 */
	public void requestAccessToken() {
		// ネットワークが接続されているか
		if (!NetworkUtil.isConnectNetwork()) {
			sendErrorMessage(TwitterError.ERROR_CODE_NETWORK);
			return;
		}
		// 前回のリクエストトークンは交換済みか期限切れかもしれないので取り直す
		requestToken = null;
		
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String authorizationURL = null;
				try {
					authorizationURL = getRequestToken().getAuthorizationURL();
				} catch (TwitterException e) {
					e.printStackTrace();
					// HTTP 401 is reported as code 2, which getErrorMessage turns into the request
					// to synchronize the time. Any other status becomes code 99, which has no case
					// there and gets the default text.
					if (e.getStatusCode() == 401) {
						sendErrorMessage(TwitterError.ERROR_CODE_TIME_STAMP);
						LogUtil.e(TAG, e.getMessage());
					} else {
						sendErrorMessage(TwitterError.ERROR_CODE_FAILED);
					}
				}
				return authorizationURL;
			}
			
			@Override
			protected void onPostExecute(String result) {
				if (result == null) return;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
				// Opens the authorization page. An Intent whose data starts with the callback URL
				// is then what isTwitterCallbackIntent accepts and completeAuthorize consumes.
				sContext.startActivity(intent);
			}
		}.execute();
		
		callback.onStartProgress();
	}
	
	/**
	 * ユーザーアクセストークンの取得を完了する
	 * @param intent
	 */
	public void completeAuthorize(Intent intent) {
		// The verifier is the oauth_verifier query parameter of the callback URL.
		final String verifier = intent.getData().getQueryParameter("oauth_verifier");
		
		new AsyncTask<String, Void, AccessToken>() {
			
			@Override
			protected AccessToken doInBackground(String... params) {
				AccessToken result = null;
				try {
					result = getOAuthAccessToken(verifier);
				} catch (TwitterException e) {
					result = null;
					LogUtil.e(TAG, e.getMessage());
				} catch (Exception e) {
					result = null;
					LogUtil.e(TAG, e.getMessage());
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(AccessToken result) {

				// Every exception from the background step, of any type, ends here as error code
				// 3.
				if (result == null) {
					sendErrorMessage(TwitterError.ERROR_CODE_CANT_AUTUORIZATION);
				} else {
					// The new token replaces any cached one before it is saved and applied.
					accessToken = result;
					// アクセストークン保存
					saveAccessToken();
					setAccessToken();
					
					if (callback == null) return;
					callback.onCompleteAuthorize();
				}
			}
		}.execute();
	}
	
	/**
	 * Twitter認証のコールバックIntentかどうかを判断する
	 * @param intent 調べるIntent
	 * @return true=コールバックURLで始まるデータを持つintent
	 */
	public boolean isTwitterCallbackIntent(Intent intent) {
		// False for a null Intent or one without data; otherwise true only when the data's text
		// starts with the callback URL resource.
		return (intent != null && intent.getData() != null && intent.getData().toString().startsWith(getCallbackURL()));
	}

	/**
	 * OAuth認証からユーザーアクセストークンを取得する
	 * @param oauthCode
	 * @return userAccessToken
	 * @throws TwitterException
	 */
	private AccessToken getOAuthAccessToken (String oauthCode) throws TwitterException {
		return getTwitterInstance().getOAuthAccessToken(getRequestToken(), oauthCode);
	}
	
	/**
	 * OAuth認証のリクエストトークンを取得する
	 * @return
	 * @throws twitter4j.TwitterException
	 */
	private RequestToken getRequestToken() throws TwitterException {
		// Kept until requestAccessToken asks for a new one, so the same request token serves both the
		// authorization URL and the verifier exchange.
		if (requestToken == null) {
			requestToken = getTwitterInstance().getOAuthRequestToken(getCallbackURL());
		}
		return requestToken;
	}
	
	// ------------------------
	// フォロワーリスト取得周りの処理
	// ------------------------
	
	/**
	 * ユーザーのフォロワーリストを取得する
	 */
	public void requestTwitterFollowerList() {
		LogUtil.d(TAG, "requestTwitterFollowerList");
		final List<InvitationData> list = new ArrayList<InvitationData>();
		
		// Loads the stored followers first, so getFollowersList can skip their IDs and fetch only
		// users missing from the list. The list reaches the callback only in onPostExecute, after
		// both steps.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// DBから取得
				TwitterDBUtil.loadAllData(list);
				// 残りのフォロワーデータをTwitterから取得
				getFollowersList(list);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Called even with an empty list; TwitterPlugin treats an empty list as a failure.
				callback.onCompleteFollowersList(list);
				callback.onFinishProgress();
			}
		}.execute();
		
		callback.onStartProgress();
	}
	
	
	/**
	 * ユーザーのフォロワー情報を取得する
	 * @param list リスト
	 */
	public void getFollowersList(List<InvitationData> list) {
		LogUtil.d(TAG, "getFollowersList list.size():" + list.size());
		
		// If verifyCredentials failed there is no signed-in user, so nothing is fetched and the
		// list keeps only the stored records.
		if (getMyUserData() == null) return;
		
		// Resumes from the cursor saved last time; -1 asks for the first page, and getNextCursor
		// returns 0 after the last page.
		long cursor = PreferencesUtil.loadPreferences(PREF_KEY_TWITTER_FOLLOWERS_CURSOR, -1l);
		// Cursor of the last page fetched; -1 means none yet. The loop also stops when a page's
		// next cursor equals the one just fetched, so the same page is not requested over and
		// over.
		long tempCursor = -1;
		List<InvitationData> dbInsertList = new ArrayList<InvitationData>();
		// Starts with the IDs loaded from the database and grows as new users arrive, so a user
		// seen on several pages is added once.
		List<Long> idList = getIDList(list);
		
		while(true) {
			LogUtil.d(TAG, "getFollowersList tempCursor:" + tempCursor + " cursor:" + cursor);
			if (tempCursor != -1 && tempCursor == cursor)
				break;

			// フォロワーリストタイムライン取得
			PagableResponseList<User> followers = null;
			try {
				// Asks for pages of up to 200 followers. On an exception the loop stops, and the
				// pages already read are still saved below.
				followers = getTwitterInstance().getFollowersList(getMyUserData().getId(), cursor, 200);
			} catch (TwitterException te) {
				LogUtil.e(TAG, te.getMessage());
				break;
			}
			
			for (User user : followers) {
				InvitationData data = new InvitationData(user);
				if (idList.indexOf(data.getID()) == -1) {
					list.add(data);
					dbInsertList.add(data);
					idList.add(data.getID());
				}
			}

			// Example: starting from -1 with pages -1, A and B, where B's next cursor is 0,
			// tempCursor ends as B and B is saved. The next run fetches B again and skips its
			// known IDs. If the first page is also the last, tempCursor stays -1 and nothing is
			// saved.
			tempCursor = cursor;
			cursor = followers.getNextCursor();
			if (cursor == 0)
				break;
		}
		
		// 最後に読み込んだカーソルを保存し、次回はそこから取得する
		if (tempCursor != -1)
			PreferencesUtil.savePreferences(PREF_KEY_TWITTER_FOLLOWERS_CURSOR, tempCursor);
		
		// DBに保存
		LogUtil.d(TAG, "getFollowersList dbInsertList.size():" + dbInsertList.size());
		if (dbInsertList.size() == 0)
			return;
		TwitterDBUtil.insertFollowersRecord(dbInsertList);
	}
	
	/**
	 * ユーザーのIDリストを取得する
	 * @param list 最初に生成されたリスト
	 * @return IDリスト
	 */
	private List<Long> getIDList(List<InvitationData> list) {
		List<Long> idList = new ArrayList<Long>();
		for (InvitationData invitationData : list) {
			idList.add(invitationData.getID());
		}
		return idList;
	}
	
	/**
	 * 保存されているユーザーINFOを取得する
	 * @return userInfo
	 */
	private User getMyUserData () {
		// 取得されていなければ取得する
		if (myUser == null) {
			try {
				// Cached after the first success. A failure returns null without caching, so the
				// next call tries again.
				myUser = getTwitterInstance().verifyCredentials();
			} catch (TwitterException e) {
				LogUtil.e(TAG, "getMyUserData " + e.getMessage());
				return null;
			}
		}
		LogUtil.d(TAG, "getMyUserData myUser:"+ myUser);
		return myUser;
	}
	
	/**
	 * 処理失敗時のメッセージを送信する
	 * @param errorCode 時点での状態を表すコード
	 */
	private void sendErrorMessage(int errorCode) {
		if (callback == null) return;
		callback.onFinishProgress();
		callback.onErrorTwitter(errorCode, getErrorMessage(errorCode));
	}
	
	// ------------------------
	// メッセージの送信
	// ------------------------
	
	/**
	 * メッセージを送信する
	 * @param list ユーザーリスト、nullや無い場合は自分のタイムラインに送信する
	 * @param message メッセージ
	 */
	public void sendMessage(List<InvitationData> list, String message) {
		if (list == null || list.size() == 0) {
			// タイムラインに投稿
			sendOwnMessage(message);
		} else {
			// DMを一人ずつ送信する
			sendDirectMessage(list, message);
		}
	}
	
	/**
	 * 自分のタイムラインにメッセージを送信する
	 * @param message メッセージ
	 */
	private void sendOwnMessage(String message) {
		try {
			Twitter twitter = getTwitterInstance();
			twitter.updateStatus(message);
			// Completion is reported only if updateStatus did not throw. Both send paths run on
			// the caller's thread.
			callback.onCompleteSendMessage();
		} catch (TwitterException e) {
			sendErrorMessage(TwitterError.ERROR_CODE_FAILED_OWN_MESSAGE);
		}
	}

	/**
	 * DMを送信する
	 * @param list 送信先のユーザーリスト
	 * @param message メッセージ
	 */
	private void sendDirectMessage(List<InvitationData> list, String message) {
		boolean isFailed = false;
		for (InvitationData data : list) {
			try {
				Twitter twitter = getTwitterInstance();
				twitter.sendDirectMessage(data.getID(), message);
			} catch (TwitterException e) {
				// A failed DM does not stop the loop; the failure is reported once all users are done.
				e.printStackTrace();
				isFailed = true;
			}
		}
		// Example: with three recipients where only the second fails, the first and third still
		// get the message and the caller sees error code 6, not completion.
		if (isFailed) {
			sendErrorMessage(TwitterError.ERROR_CODE_FAILED_DIRECT_MESSAGE);
		} else {
			callback.onCompleteSendMessage();
		}
	}
	
	// ------------------------
	// Twitterで発生したエラーのエラーメッセージを返す
	// ------------------------
	
	/**
	 * Twitterで発生したエラー
	 *
	 */
	static class TwitterError {
		public static final int ERROR_CODE_NETWORK					= 1;
		public static final int ERROR_CODE_TIME_STAMP				= 2;
		public static final int ERROR_CODE_CANT_AUTUORIZATION		= 3;
		public static final int ERROR_CODE_CANT_GET_FOLLOWERS_INFO	= 4;
		public static final int ERROR_CODE_FAILED_OWN_MESSAGE		= 5;
		public static final int ERROR_CODE_FAILED_DIRECT_MESSAGE	= 6;
		public static final int ERROR_CODE_FAILED					= 99;
	}
	
	/**
	 * Codes 4 and 99 have no case here and get the default text; TwitterPlugin supplies its own
	 * text for code 4.
	 */
	private String getErrorMessage(int errorCode) {
		String result = "Unkown Error";
		switch (errorCode) {
		case TwitterError.ERROR_CODE_NETWORK:
			result = "Please connect to the network";
			break;
		case TwitterError.ERROR_CODE_TIME_STAMP:
			result = "Please synchronize the time";
			break;
		case TwitterError.ERROR_CODE_CANT_AUTUORIZATION:
			result = "We failed authentication";
			break;
		case TwitterError.ERROR_CODE_FAILED_OWN_MESSAGE:
			result = "It failed to send own message";
			break;
		case TwitterError.ERROR_CODE_FAILED_DIRECT_MESSAGE:
			result = "It failed to send direct message";
			break;
		default:
			break;
		}
		return result;
	}
	
}
