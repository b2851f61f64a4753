// Stand-in for Firebase Messaging's Unity activity: adds nothing to Unity's player activity here,
// as no messaging service is reached.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
