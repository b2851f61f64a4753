// Stand-in for a Firebase credential: the provider and the code it was made from.
package com.google.firebase.auth;

public class AuthCredential {

    final String provider;
    final String code;

    AuthCredential(String provider, String code) {
        this.provider = provider;
        this.code = code;
    }
}
