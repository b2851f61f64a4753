/*
 * Routes activity results and new intents to registered plugins, keeps the latest install
 * referrer, and holds the shared billing manager for a game activity. initialize() creates the
 * plugin list, fetches the BillingManager singleton and subscribes to referrer notifications. It
 * must run before setPluginCallback, onActivityResult or onNewIntent, because they iterate that
 * list. Plugins are kept in registration order, and the first one that claims an event handles it
 * alone; unclaimed events go to the superclass. Referrer data arrives through notifyListener, is
 * stored as JSON in shared preferences and is read back by getReferrerParam.
 */
package jp.jalbevia.common.android.activity;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.jalbevia.common.android.plugin.PluginCallback;
import jp.jalbevia.common.android.plugin.billing.BillingManager;
import jp.jalbevia.common.android.plugin.referrer.ReferrerReceiver;
import jp.jalbevia.common.android.plugin.url_scheme.SchemeParser;
import jp.jalbevia.common.android.util.LogUtil;
import jp.jalbevia.common.android.util.ResourceUtil;
import jp.jalbevia.common.android.util.pref.PreferencesUtil;
import jp.jalbevia.common.android.util.pref.SharedPreferencesUtil;

import org.json.JSONObject;

class GameCoreActivity extends BaseActivity {
    // TAG
    private static final String TAG = GameActivity.class.getSimpleName();

    /**
     * Written by notifyListener and read by getReferrerParam; both depend on this one key.
     */
    private static final String REF_KEY = "referrer_key";

    // Plugin callback listener
    private List<PluginCallback> pluginCallbackList;

    /* BillingManager */
    private BillingManager billingManager;

    /*
     * Initialize
     */
    protected void initialize() {
        LogUtil.v(TAG, "initialize");
        initVariable();
        initBilling();
        ReferrerReceiver.addObserver(notifyListener);
    }

    /*
     * Initialize Variable
     */
    private void initVariable() {
        LogUtil.v(TAG, "initVariable");
        pluginCallbackList = new ArrayList<>();
    }

    /*
     * Initialize BillingManager
     */
    private void initBilling() {
        LogUtil.v(TAG, "initBilling");
        billingManager = BillingManager.getInstance();
    }

    /**
     * プラグインを追加
     *
     * @param pluginCallback プラグイン
     */
    public void setPluginCallback(PluginCallback pluginCallback) {
        LogUtil.v(TAG, "setPluginCallback");
        int code = pluginCallback.onGetPluginCode();

        // Plugins are unique by code: a later plugin with a code already registered is dropped and
        // the first one stays.
        for (PluginCallback plugin : pluginCallbackList) {
            if (code == plugin.onGetPluginCode()) {
                return;
            }
        }
        pluginCallbackList.add(pluginCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (notifyListener != null) {
            ReferrerReceiver.removeObserver(notifyListener);
        }
    }

    @Override
    protected void onDestroy() {
        // billingManager is null if initialize never ran.
        if (billingManager != null) {
            billingManager.unbindService();
        }
        super.onDestroy();
    }

    /*
     * Activity Result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.v(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        // 登録済みプラグインに処理を渡す
        for (PluginCallback contents : pluginCallbackList) {
            // Registration order sets priority: only the first plugin whose onIsActivityResult
            // returns true sees the result, and super is skipped.
            if (contents.onIsActivityResult(requestCode, resultCode, data)) {
                contents.onActivityResult(requestCode, resultCode, data);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Handle Intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        LogUtil.v(TAG, "onNewIntent intent:" + intent);
        // 招待、リファラルIntentチェック
        if (isInvitationCallbackIntent(intent)) {
            // Invitation links are stored under invitaionDataKey and handled here, so plugins and
            // the superclass never see them.
            PreferencesUtil.savePreferences("invitaionDataKey", intent.getDataString());
            return;
        }

        // 登録済みプラグインに処理を渡す
        for (PluginCallback contents : pluginCallbackList) {
            if (contents.onIsNewIntent(intent)) {
                contents.onNewIntent(intent);
                return;
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * インビテーションを受け付け可能か
     *
     * @param intent インテント
     * @return true: 受け入れ可, false:受け入れ不可
     */
    private boolean isInvitationCallbackIntent(Intent intent) {
        // A null intent or one without data is never an invitation; otherwise the data URI must
        // start with the invitation_callback_url string resource.
        if (intent == null || intent.getData() == null || !intent.getData().toString().startsWith(ResourceUtil.getString("invitation_callback_url"))) {
            LogUtil.d(TAG, "isInvitationCallbackIntent:false");
            return false;
        } else {
            LogUtil.d(TAG, "isInvitationCallbackIntent:true");
            return true;
        }
    }

    /**
     * 続きから起動のカスタムパラメータ取得
     */
    public String getUrlSchemeParam() {
        return SchemeParser.parser(getIntent());
    }

    /**
     * リファラーを取得
     *
     * @return リファラー文字列
     */
    public String getReferrerParam() {
        // The empty check also turns a null stored value into an empty string, so callers always
        // get a non-null result.
        String mRefStr = SharedPreferencesUtil.getString(this, REF_KEY, "");
        if (TextUtils.isEmpty(mRefStr)) {
            return "";
        }
        return mRefStr;
    }

    /*
     * Notification
     */
    private ReferrerReceiver.onReceiveNotification notifyListener = new ReferrerReceiver.onReceiveNotification() {
        @Override
        public void onReceived(@NonNull HashMap<String, Object> hashMap) {
            // Each notification replaces the stored value, so only the latest referrer is kept.
            String tmpRef = new JSONObject(hashMap).toString();
            LogUtil.d("referrer:", tmpRef);
            SharedPreferencesUtil.putString(GameCoreActivity.this, REF_KEY, tmpRef);
        }
    };
}
