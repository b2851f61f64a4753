// Stand-in for a Firebase user.
package com.google.firebase.auth;

public class FirebaseUser {

    FirebaseUser() {
    }
}
