// Stand-in for Play Games' achievements, in memory: unlocked achievements and steps per account;
// the achievements screen is an intent.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {

    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private static final Map<String, Set<String>> UNLOCKED = new HashMap<>();
    private static final Map<String, Map<String, Integer>> STEPS = new HashMap<>();

    private final String accountId;

    AchievementsClient(String accountId) {
        this.accountId = accountId;
    }

    public void unlock(String achievementId) {
        if (!UNLOCKED.containsKey(accountId)) {
            UNLOCKED.put(accountId, new HashSet<String>());
        }
        UNLOCKED.get(accountId).add(achievementId);
    }

    public void increment(String achievementId, int numSteps) {
        if (!STEPS.containsKey(accountId)) {
            STEPS.put(accountId, new HashMap<String, Integer>());
        }
        Map<String, Integer> steps = STEPS.get(accountId);
        steps.put(achievementId, getSteps(accountId, achievementId) + numSteps);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    public static boolean isUnlocked(String accountId, String achievementId) {
        return UNLOCKED.containsKey(accountId) && UNLOCKED.get(accountId).contains(achievementId);
    }

    public static int getSteps(String accountId, String achievementId) {
        Integer steps = STEPS.containsKey(accountId) ? STEPS.get(accountId).get(achievementId) : null;
        return steps == null ? 0 : steps;
    }
}
