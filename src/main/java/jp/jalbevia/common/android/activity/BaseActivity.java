/*
 * Adds no behavior; game activities get MessagingUnityPlayerActivity's behavior through it.
 */
package jp.jalbevia.common.android.activity;

import com.google.firebase.MessagingUnityPlayerActivity;

public class BaseActivity extends MessagingUnityPlayerActivity {
}
