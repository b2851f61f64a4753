// Stand-in for the AppsFlyer SDK (not rebuilt), with only the members AppsFlyerDeeplinkListener
// calls: the conversion listener, the SDK's preferences and the hand-over of attribution data.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {

    /** The app's conversion listener, when one is set. */
    public static AppsFlyerConversionListener ˏॱ;

    /** Keeps the value in the SDK's preferences. */
    static void access$6500(Context context, String key, String value) {
        context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** Hands the attribution data to the conversion listener, when one is set. */
    static void access$6800(Map<String, String> attributionData) {
        if (ˏॱ != null) {
            ˏॱ.onAppOpenAttribution(attributionData);
        }
    }
}
