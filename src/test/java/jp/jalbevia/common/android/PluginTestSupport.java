/*
 * Gives every plugin test the same start: launch clears recorded Unity messages and static plugin
 * state, registers the billing service as the Play Store bind target, builds GameActivity through
 * setup() and drains the main looper. The startGame variants return the activity, with an empty
 * intent and a new billing service by default. messages filters the shared UnityPlayer.messages
 * list by method name, and reset works by reflection over a fixed list of class names.
 */
package jp.jalbevia.common.android;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import jp.jalbevia.common.android.activity.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * テスト共通処理: Unity の役で GameActivity を起動し、Unity へのメッセージを読む.
 * プラグインはプロセスの間 static に状態を持つので、テストごとに初期状態へ戻す.
 */
public final class PluginTestSupport {

    /**
     * Classes whose static fields reset wipes; each name must load, since a missing class makes
     * reset throw.
     */
    private static final String[] STATIC_HOLDERS = {
            "jp.jalbevia.common.android.plugin.billing.BillingManager",
            "jp.jalbevia.common.android.plugin.billing.BillingPlugin",
            "jp.jalbevia.common.android.plugin.gamecenter.GamecenterPlugin",
            "jp.jalbevia.common.android.plugin.invitation.twitter.TwitterPlugin",
            "jp.jalbevia.common.android.plugin.invitation.twitter.TwitterManager",
            "jp.jalbevia.common.android.plugin.localpush.LocalPushNotificationPlugin",
            "com.google.android.gms.auth.api.signin.GoogleSignIn",
            "com.appsflyer.AppsFlyerLib",
            "jp.jalbevia.common.android.plugin.referrer.ReferrerReceiver",
    };

    private PluginTestSupport() {
    }

    /** Play Store の代役をバインド先に登録し、GameActivity を起動する. */
    public static ActivityController<GameActivity> launch(Intent intent, PlayStoreBillingService store) {
        // Runs before anything is registered, so the new launch starts with empty static state and
        // no recorded messages.
        reset();
        // Any bind to com.android.vending / InAppBillingService then receives the given service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        // setup() drives the activity through its creation and resume steps.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        // Runs callbacks the launch queued, such as service connections, before tests call the
        // plugins.
        idle();
        return controller;
    }

    public static GameActivity startGame(Intent intent, PlayStoreBillingService store) {
        return launch(intent, store).get();
    }

    public static GameActivity startGame() {
        return startGame(new Intent(), new PlayStoreBillingService(RuntimeEnvironment.getApplication()));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 指定メソッド宛てに Unity へ送られたメッセージ本文. */
    public static List<String> messages(String method) {
        List<String> result = new ArrayList<>();
        // Locks on the list itself while scanning it.
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                // Each entry is read as an array with the method name at index 1 and the body at
                // index 2; index 0 is not checked.
                if (message[1].equals(method)) {
                    result.add(message[2]);
                }
            }
        }
        return result;
    }

    private static void reset() {
        UnityPlayer.messages.clear();
        try {
            for (String name : STATIC_HOLDERS) {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Only static, non-final, non-primitive fields are touched, so final and
                    // primitive statics keep their values from one test to the next.
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        // Only a field declared exactly as List is emptied in place and keeps its
                        // list object; every other reference type, ArrayList fields included, is
                        // set to null.
                        if (field.getType() == List.class) {
                            ((List<?>) field.get(null)).clear();
                        } else {
                            field.set(null, null);
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, such as an unknown class name, becomes an unchecked
            // exception, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
