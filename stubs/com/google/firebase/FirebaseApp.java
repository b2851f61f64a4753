// Stand-in for Firebase's app: the default app must be initialized before FirebaseAuth is used.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    public static FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }

    public static boolean isInitialized() {
        return defaultApp != null;
    }
}
