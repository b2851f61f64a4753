/*
 * Connects Google Play Games sign-in, achievements and leaderboards to a listener object named by
 * the caller, and adds Firebase Auth on top of the Play Games account. A caller first passes the
 * listener name, which also registers the activity-result callback. signInGamecenter then launches
 * the sign-in activity, and that callback fetches the player ID, signs into Firebase with the
 * account's server auth code, and reports OnSignIn or OnErrorGamecenter. All state lives in static
 * fields shared by every call, and the sign-in client, FirebaseApp and FirebaseAuth are created
 * lazily together on first use.
 */
package jp.jalbevia.common.android.plugin.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PlayGamesAuthProvider;

import jp.jalbevia.common.android.plugin.BasePlugin;
import jp.jalbevia.common.android.plugin.PluginCallback;
import jp.jalbevia.common.android.util.LogUtil;
import jp.jalbevia.common.android.util.ResourceUtil;
import jp.jalbevia.common.android.util.pref.PreferencesUtil;

public class GamecenterPlugin extends BasePlugin {

    private static final String TAG = GamecenterPlugin.class.getSimpleName();
    /**
     * Of these request codes, the plugin callback claims only RC_SIGN_IN; the other two just tag
     * the Play Games screens when they are started.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;
    /**
     * Receiver name for every outgoing message; it stays null until
     * setGamecenterListenerGameObject runs.
     */
    private static String sListenerGameObjectName;
    private static PluginCallback sCallback;
    private static FirebaseAuth sAuth;
    private static GoogleSignInClient sGoogleSignInClient;

    /**
     * Holds the account from the last sign-in result in this process, or the remembered account
     * that the client getters pick up when this is null.
     */
    private static GoogleSignInAccount sGoogleSignInAccount;
    /**
     * Set only after Play Games returns the current player, so it can be null while isSignedIn is
     * already true.
     */
    private static String sPlayerId;


    /**
     * Must run before sign-in, because besides naming the receiver it registers the callback that
     * handles the sign-in result; repeat calls only change the name, since initPluginCallback
     * registers once.
     */
    public static void setGamecenterListenerGameObject(String gameObjectName) {
        sListenerGameObjectName = gameObjectName;
        initPluginCallback();
    }

    /**
     * The getter lazily creates the sign-in client, FirebaseApp and FirebaseAuth; the outcome
     * arrives in the plugin callback's onActivityResult under RC_SIGN_IN.
     */
    public static void signInGamecenter() {
        Intent signInIntent = getGamecenterGoogleSignInClient().getSignInIntent();
        getActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public static void signOutGamecenter() {
        if (!isSignedIn()) { return; }
        // Fetching the client here also ensures sAuth is set before the Firebase sign-out below.
        // OnSignOut is sent when the Google sign-out task completes, whether or not it succeeded,
        // while the Firebase sign-out happens at once without waiting for it.
        getGamecenterGoogleSignInClient().signOut().addOnCompleteListener(getActivity(), new OnCompleteListener<Void>(){
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                sendSignOutMessage();
            }
        });
        sAuth.signOut();
    }

    /**
     * Asks Google Sign-In for its remembered account, so this can be true in a fresh process
     * before signInGamecenter has run, or before the Firebase step has finished.
     */
    public static boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(getActivity()) != null;
    }

    /**
     * Returns "" when signed out; otherwise it returns the stored ID, which is null until the
     * player lookup has succeeded in this process.
     */
    public static String getGamecenterPlayerID() {
        if (!isSignedIn()) { return ""; }
        return sPlayerId;
    }

    /**
     * Calls made while signed out are dropped silently, and no result or error from the unlock
     * reaches the listener.
     */
    public static void unlockAchievement(String achievementId) {
        if (!isSignedIn()) { return; }
        getAchievementsClient().unlock(achievementId);
    }

    /**
     * Same rules as unlockAchievement: nothing happens when signed out, and nothing is reported
     * back.
     */
    public static void incrementAchievement(String achievementId, int numSteps) {
        if (!isSignedIn()) { return; }
        getAchievementsClient().increment(achievementId, numSteps);
    }

    /**
     * When signed out, sends error 1001 instead; otherwise it opens the achievements screen once
     * Play Games has supplied its intent.
     */
    public static void showAchivements() {
        if (!isSignedIn()) {
            sendErrorMessage(1001, "You mast request show achivements after sign-in.");
            return;
        }
        getAchievementsClient().getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        getActivity().startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                    }
                });
    }

    /**
     * Returns null when signed out. Before this plugin's sign-in flow has run in this process, the
     * account Google Sign-In remembers is used.
     */
    private static AchievementsClient getAchievementsClient() {
        if (!isSignedIn()) { return null; }
        // The cached account is shared by both client getters and is replaced by each successful
        // sign-in result.
        if (sGoogleSignInAccount == null) { sGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity()); }
        return Games.getAchievementsClient(getActivity(), sGoogleSignInAccount);
    }

    public static void submitScore(String leaderboardId, long score) {
        if (!isSignedIn()) { return; }
        getLeaderboardsClient().submitScore(leaderboardId, score);
    }

    /**
     * Unlike showAchivements, this also shows an on-screen dialog alongside error 1002 when signed
     * out.
     */
    public static void showLeaderBoards(String leaderBoardId) {
        if (!isSignedIn()) {
            sendErrorMessage(1002, "You mast request show leaderboards after sign-in.");
            BaseGameUtils.makeSimpleDialog(getActivity(), "リーダーボードを表示するにはログインしてください。").show();
            return;
        }
        getLeaderboardsClient().getLeaderboardIntent(leaderBoardId)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        getActivity().startActivityForResult(intent, RC_LEADERBOARD_UI);
                    }
                });
    }

    /**
     * Mirrors getAchievementsClient: returns null when signed out, otherwise builds the client
     * from the cached or remembered account.
     */
    private static LeaderboardsClient getLeaderboardsClient() {
        if (!isSignedIn()) { return null; }
        if (sGoogleSignInAccount == null) { sGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity()); }
        return Games.getLeaderboardsClient(getActivity(), sGoogleSignInAccount);
    }

    public static String getInvitationData() {
        // Returns the string stored under "invitaionDataKey", or "" when nothing is stored.
        return PreferencesUtil.loadPreferences("invitaionDataKey", "");
    }


    /**
     * Builds and hands the callback to the activity at most once per process, guarded by the null
     * check.
     */
    private static void initPluginCallback() {
        if( sCallback != null ) { return; }
        sCallback = new PluginCallback() {
            @Override
            public int onGetPluginCode() {
                return 2;
            }

            @Override
            public boolean onIsActivityResult(int requestCode, int resultCode, Intent data) {
                // Claims only sign-in results, so results from the achievement and leaderboard
                // screens are left to other handlers.
                return (requestCode == RC_SIGN_IN);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Error codes: 1000 for any sign-in, player-lookup or Firebase failure, and 1003
                // when the user cancels.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                        try {
                            // getResult throws ApiException when the returned intent carries a
                            // sign-in failure, which the catch reports as error 1000.
                            sGoogleSignInAccount = task.getResult(ApiException.class);
                            Games.getPlayersClient(getActivity(), sGoogleSignInAccount).getCurrentPlayer()
                                    .addOnSuccessListener(new OnSuccessListener<Player>() {
                                        @Override
                                        public void onSuccess(Player player) {
                                            // The ID is stored before Firebase auth starts so the
                                            // later OnSignIn message can carry it.
                                            sPlayerId = player.getPlayerId();
                                            firebaseAuthWithPlayGames(sGoogleSignInAccount);
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    sendErrorMessage(1000, "There was a problem getting the player id!");
                                }
                            });
                        } catch (ApiException apiException) {
                            sendErrorMessage(1000, "Sign in failed.");
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        sendErrorMessage(1003, "User canceled.");
                        break;
                    default:
                        sendErrorMessage(1000, "There was an issue with sign in.  Please try again later.");
                }
            }

            @Override
            public void onNewIntent(Intent intent) {
            }

            @Override
            public boolean onIsNewIntent(Intent intent) {
                return false;
            }

        };
        getActivity().setPluginCallback(sCallback);
    }

    /**
     * Lazy getter; every path that needs the client, and therefore sAuth, goes through here.
     */
    private static GoogleSignInClient getGamecenterGoogleSignInClient() {
        if (sGoogleSignInClient == null) { initGoogleSignInClient(); }
        return sGoogleSignInClient;
    }

    private static void initGoogleSignInClient() {
        if( sGoogleSignInClient != null ) { return; }
        // FirebaseApp is initialised before FirebaseAuth.getInstance, which needs a default app.
        // Requesting a server auth code with the web client ID makes the account carry the code
        // that PlayGamesAuthProvider turns into a Firebase credential.
        FirebaseApp.initializeApp(getActivity());
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(ResourceUtil.getString("default_web_client_id"))
                .build();
        sGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
        sAuth = FirebaseAuth.getInstance();
    }

    /**
     * Second stage of sign-in: exchanges the server auth code for a Firebase credential, and the
     * listener gets OnSignIn with the stored player ID only if that exchange succeeds.
     */
    private static void firebaseAuthWithPlayGames(GoogleSignInAccount acct) {
        LogUtil.d(TAG, "firebaseAuthWithPlayGames:" + acct.getId());
        AuthCredential credential = PlayGamesAuthProvider.getCredential(acct.getServerAuthCode());
        sAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            sAuth.getCurrentUser();
                            sendSignInMessage(getGamecenterPlayerID());
                        } else {
                            sendErrorMessage(1000, "Authentication failed.");
                        }
                    }
                }
        );
    }

    private static void sendSignInMessage(String playerId) {
        sendGamecenterMessage("OnSignIn", playerId);
    }

    private static void sendSignOutMessage() {
        sendGamecenterMessage("OnSignOut", "sign out");
    }

    /**
     * Joins the code and the text with "##TF##"; for example, code 1003 gives "1003##TF##User
     * canceled.".
     */
    private static void sendErrorMessage(int errorCode, String errorMessage) {
        sendGamecenterMessage("OnErrorGamecenter", errorCode + "##TF##" + errorMessage);
    }

    // ゲームセンターの汎用メッセージ送信
    private static void sendGamecenterMessage(String method, String params) {
        sendMessage(sListenerGameObjectName, method, params);
    }
}
