// Stand-in for Firebase auth, in memory: a Play Games credential signs in when it carries a server
// auth code.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        if (!FirebaseApp.isInitialized()) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.code == null || credential.code.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("no server auth code"));
        }
        currentUser = new FirebaseUser();
        return Tasks.forResult((AuthResult) new AuthResult() {
        });
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
