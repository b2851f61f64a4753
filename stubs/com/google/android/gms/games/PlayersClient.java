// Stand-in for Play Games' players client: the player of an account has the id "g" + account id.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {

    private final String accountId;

    PlayersClient(String accountId) {
        this.accountId = accountId;
    }

    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(new Player("g" + accountId));
    }
}
