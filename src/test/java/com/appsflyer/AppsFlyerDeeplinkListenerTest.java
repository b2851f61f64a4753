/*
 * Tests how AppsFlyerDeeplinkListener saves attribution data to the appsflyer-data preferences and
 * what it passes to a recording conversion listener. Each test builds a listener over an
 * attribution map, calls one of its methods, then reads the deeplinkAttribution preference as JSON
 * and checks the recorded list. The recording listener sits in a static field of AppsFlyerLib, so
 * each test sets or clears that field before the call it checks.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerDeeplinkListenerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every attribution map and error string passed on, in arrival order; maps are copied on
     * arrival so the record keeps what was handed over.
     */
    private final List<Object> reported = new ArrayList<>();

    private AppsFlyerDeeplinkListener listenerOver(Map<String, String> attribution) {
        // Uses a fresh AppsFlyerLib and the application context each time.
        return new AppsFlyerDeeplinkListener(new AppsFlyerLib(), attribution, new WeakReference<Object>(context));
    }

    private SharedPreferences sdkPreferences() {
        return context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
    }

    private void setConversionListener() {
        // The failure test also sets this same field to null to check behaviour without a
        // listener.
        AppsFlyerLib.ˏॱ = new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                reported.add(new HashMap<>(attributionData));
            }

            @Override
            public void onAttributionFailure(String error) {
                reported.add(error);
            }
        };
    }

    @Test
    public void deeplinkDataIsMergedSavedAndReported() throws Exception {
        setConversionListener();
        Map<String, String> attribution = new HashMap<>();
        attribution.put("media_source", "mail");
        attribution.put("campaign", "spring");
        Map<String, String> deeplink = new HashMap<>();
        deeplink.put("campaign", "summer");
        deeplink.put("stage", "3");

        // Campaign appears in both maps; the assertions expect the saved JSON to hold the union
        // with the deeplink value winning, so 3 keys with campaign summer.
        listenerOver(attribution).ˋ(deeplink);

        JSONObject saved = new JSONObject(sdkPreferences().getString("deeplinkAttribution", null));
        assertEquals(3, saved.length());
        assertEquals("mail", saved.getString("media_source"));
        assertEquals("summer", saved.getString("campaign"));
        assertEquals("3", saved.getString("stage"));
        assertEquals(1, reported.size());
        // Expects exactly one report, equal to the attribution map.
        assertEquals(attribution, reported.get(0));
    }

    @Test
    public void failureIsSavedAndReportedOnlyWithAListener() {
        Map<String, String> attribution = new HashMap<>();
        attribution.put("media_source", "mail");
        // With no listener installed, the assertion below expects the preference to stay unset.
        AppsFlyerLib.ˏॱ = null;
        listenerOver(attribution).ˊ("timeout");
        assertFalse(sdkPreferences().contains("deeplinkAttribution"));

        setConversionListener();
        // Once a listener exists, the same failure is expected to save the attribution map alone
        // as JSON and report the error text.
        listenerOver(attribution).ˊ("timeout");
        assertEquals("{\"media_source\":\"mail\"}", sdkPreferences().getString("deeplinkAttribution", null));
        assertEquals(1, reported.size());
        assertEquals("timeout", reported.get(0));
    }
}
