/*
 * Receives deep link lookup results for a shared attribution map. On success it merges the
 * incoming pairs into the map, stores the map as JSON under "deeplinkAttribution" through the
 * weakly held context, then hands the map to AppsFlyerLib.access$6800. On failure it stores the
 * map as it stands and passes the error to onAttributionFailure.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerDeeplinkListener implements t.d {
    private WeakReference contextReference;
    private Map attributionData;
    private AppsFlyerLib appsFlyerLib;

    AppsFlyerDeeplinkListener(AppsFlyerLib appsFlyerLib, Map attributionData, WeakReference contextReference) {
        this.appsFlyerLib = appsFlyerLib;
        this.attributionData = attributionData;
        this.contextReference = contextReference;
    }

    @Override
    public final void ˋ(Map<String, String> deeplinkData) {
        Iterator keyIterator = deeplinkData.keySet().iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            // Incoming values replace any existing entry with the same key, so deep link data wins
            // over earlier attribution values.
            this.attributionData.put(key, deeplinkData.get(key));
        }

        this.saveDeeplinkAttribution(this.attributionData);
        AppsFlyerLib.access$6800(this.attributionData);
    }

    @Override
    public final void ˊ(String error) {
        // With no failure listener set, nothing is stored or reported.
        if (AppsFlyerLib.ˏॱ != null) {
            this.saveDeeplinkAttribution(this.attributionData);
            AppsFlyerLib.ˏॱ.onAttributionFailure(error);
        }
    }

    private void saveDeeplinkAttribution(Map<String, String> data) {
        // If the context has already been collected, the write is skipped silently.
        if (contextReference.get() != null) {
            JSONObject json = new JSONObject(data);
            String jsonString = json.toString();
            AppsFlyerLib.access$6500((Context)this.contextReference.get(), "deeplinkAttribution", jsonString);
        }
    }
}
