// Stand-in for Play Games' leaderboards, in memory: each account's best score per leaderboard;
// the leaderboard screen is an intent.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {

    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

    private static final Map<String, Map<String, Long>> SCORES = new HashMap<>();

    private final String accountId;

    LeaderboardsClient(String accountId) {
        this.accountId = accountId;
    }

    public void submitScore(String leaderboardId, long score) {
        if (!SCORES.containsKey(accountId)) {
            SCORES.put(accountId, new HashMap<String, Long>());
        }
        Long best = getScore(accountId, leaderboardId);
        if (best == null || score > best) {
            SCORES.get(accountId).put(leaderboardId, score);
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }

    /** The account's best score on the leaderboard, or null when none was submitted. */
    public static Long getScore(String accountId, String leaderboardId) {
        return SCORES.containsKey(accountId) ? SCORES.get(accountId).get(leaderboardId) : null;
    }
}
