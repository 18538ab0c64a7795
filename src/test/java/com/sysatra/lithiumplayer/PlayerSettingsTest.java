/*
 * Checks how AppSettings derives the active colour and the crossfade length from
 * SharedPreferences. Each step commits preferences and then calls AppSettings.initialize again, so
 * the singleton rereads them.
 */
package com.sysatra.lithiumplayer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerSettingsTest {

    @Test
    public void activeColourIsTheOverrideOnlyWithDynamicColoursAndAnOverrideSet() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = MainApp.getPreferences();
        // The stored theme colour, 0xff112233, is the fallback whenever no override applies.
        prefs.edit().putInt(app.getString(R.string.pref_key_theme_color), 0xff112233).commit();
        AppSettings.initialize(app, prefs);
        AppSettings settings = AppSettings.getInstance();
        // A nonzero override wins while dynamic colours are on. Setting 0 clears it, and the
        // stored colour returns.
        AppSettings.setOverrideColor(0xff445566);
        assertEquals(0xff445566, settings.getActiveColor());
        AppSettings.setOverrideColor(0);
        assertEquals(0xff112233, settings.getActiveColor());

        // The override is set again, but once dynamic colours are off, the reinitialized settings
        // ignore it and report the stored colour.
        AppSettings.setOverrideColor(0xff445566);
        prefs.edit().putBoolean(app.getString(R.string.pref_key_dynamic_colors), false).commit();
        AppSettings.initialize(app, prefs);
        assertEquals(0xff112233, AppSettings.getInstance().getActiveColor());
    }

    @Test
    public void crossfadeIsTheStoredSecondsUnlessVoiceAnnounceIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = MainApp.getPreferences();
        // Crossfade is stored in seconds and read in milliseconds: 7 becomes 7000.
        prefs.edit().putInt(app.getString(R.string.pref_key_crossfade_duration), 7).commit();
        AppSettings.initialize(app, prefs);
        assertEquals(7000, AppSettings.getInstance().getCrossfadeDuration());
        // With voice announce on, crossfade drops to 0 even though 7 is still stored.
        prefs.edit().putBoolean(app.getString(R.string.pref_key_voice_announce_enabled), true).commit();
        AppSettings.initialize(app, prefs);
        assertEquals(0, AppSettings.getInstance().getCrossfadeDuration());
    }
}
