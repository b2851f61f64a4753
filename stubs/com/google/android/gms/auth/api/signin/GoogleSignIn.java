// Stand-in for Google sign-in, in memory: the account in the sign-in screen's result (extra
// EXTRA_ACCOUNT) becomes the last signed-in account until sign-out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    /** Google's status code for a sign-in that failed. */
    public static final int SIGN_IN_FAILED = 12500;

    static GoogleSignInAccount lastSignedInAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null : (GoogleSignInAccount) data.getSerializableExtra(EXTRA_ACCOUNT);
        if (account == null) {
            return Tasks.forException(new ApiException(SIGN_IN_FAILED));
        }
        lastSignedInAccount = account;
        return Tasks.forResult(account);
    }
}
