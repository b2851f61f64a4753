// Stand-in for Firebase's Play Games provider: a credential from a server auth code.
package com.google.firebase.auth;

public class PlayGamesAuthProvider {

    public static AuthCredential getCredential(String serverAuthCode) {
        return new AuthCredential(serverAuthCode);
    }
}
