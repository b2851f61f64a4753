// Stand-in for a Firebase credential: the code it was made from.
package com.google.firebase.auth;

public class AuthCredential {

    final String code;

    AuthCredential(String code) {
        this.code = code;
    }
}
