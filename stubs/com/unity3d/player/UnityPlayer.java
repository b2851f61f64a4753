// Stand-in for Unity's player (the host engine is not rebuilt): holds the current activity and
// takes the messages the plug-ins send to C# objects, printing each as one line and keeping it.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Messages sent so far, each as {gameObject, method, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
        messages.add(new String[]{gameObject, method, message});
    }
}
