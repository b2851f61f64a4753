/*
 * Checks that SharedPreferencesUtil's typed put and get pairs keep each value in the private
 * preferences file "spyce_pref", and that remove, containsKey and clear act on that file, with the
 * given default returned for missing keys.
 */
package jp.jalbevia.common.android.util.pref;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesUtilTest {

    @Test
    public void typedValuesAreKeptInSpycePref() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesUtil.putString(context, "name", "hero");
        SharedPreferencesUtil.putInteger(context, "level", 12);
        // 5000000000 is beyond int range, so this also shows a long is not narrowed to int.
        SharedPreferencesUtil.putLong(context, "coins", 5000000000L);
        SharedPreferencesUtil.putFloat(context, "volume", 0.5f);
        SharedPreferencesUtil.putBoolean(context, "sound", true);

        assertEquals("hero", SharedPreferencesUtil.getString(context, "name", ""));
        assertEquals(12, SharedPreferencesUtil.getInteger(context, "level", 0));
        assertEquals(5000000000L, SharedPreferencesUtil.getLong(context, "coins", 0));
        assertEquals(0.5f, SharedPreferencesUtil.getFloat(context, "volume", 0f), 0f);
        assertTrue(SharedPreferencesUtil.getBoolean(context, "sound", false));
        // Read straight from the file to prove the util writes to "spyce_pref".
        assertEquals("hero", context.getSharedPreferences("spyce_pref", Context.MODE_PRIVATE).getString("name", null));

        SharedPreferencesUtil.remove(context, "name");
        assertFalse(SharedPreferencesUtil.containsKey(context, "name"));
        assertEquals("none", SharedPreferencesUtil.getString(context, "name", "none"));
        assertTrue(SharedPreferencesUtil.containsKey(context, "level"));

        SharedPreferencesUtil.clear(context);
        assertFalse(SharedPreferencesUtil.containsKey(context, "level"));
        // After clear every key is gone, so the default 7 comes back.
        assertEquals(7, SharedPreferencesUtil.getInteger(context, "level", 7));
    }
}
