/*
 * Robolectric tests of the settings screens, driven as the user does. openSection builds
 * SettingsActivity and clicks a header to show one section's PreferenceFragment. click and drag
 * then act on its list rows and seek bars, idling the main looper after each step so listeners and
 * fragment transactions run. The tests check that changes reach AppSettings at once, that
 * dependent preferences enable and disable, that the activity rejects a foreign fragment, and that
 * each key PlayerSettings reads has a preference of the right type whose shown value matches the
 * code's default.
 */
package com.sysatra.lithiumplayer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.Await;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.PlayerSettings;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.SettingsActivity;
import com.sysatra.lithiumplayer.ui.dialogs.ListDialogFragment;
import com.sysatra.lithiumplayer.util.ColorPickerPreference;
import com.sysatra.lithiumplayer.util.SeekBarPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Positions of the section headers in the settings list, in the order the tests click them.
     */
    static final int PLAYBACK = 0, CONTROLS = 1, VISUALS = 2;

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = MainApp.getPreferences();

    @Before
    public void newProcess() {
        // Runs before each test so every test starts from Await's new-process state.
        Await.newProcess();
    }

    /** Opens the settings and taps a section's header, as the user does; returns the section. */
    public static PreferenceFragment openSection(int header) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The click goes to the header list by position; the following idle lets the fragment
        // transaction run before the fragment is fetched.
        settings.getListView().performItemClick(null, header, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // This assumes the opened section is the only fragment in the activity's manager.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    public static Preference pref(PreferenceFragment section, int key) {
        // Keys live in string resources, so each lookup resolves the resource through the section
        // first.
        return section.findPreference(section.getString(key));
    }

    /** The row that shows a preference in its section's list. */
    static View row(PreferenceFragment section, Preference preference) {
        // This uses the preference's order as its list position and assumes every row is laid out,
        // so it holds only while the orders match the positions and the row is on screen.
        return ((ViewGroup) section.getView().findViewById(android.R.id.list)).getChildAt(preference.getOrder());
    }

    public static void click(PreferenceFragment section, Preference preference) {
        ListView list = (ListView) section.getView().findViewById(android.R.id.list);
        list.performItemClick(row(section, preference), preference.getOrder(), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a slider preference to a position and lets go. */
    static SeekBar drag(PreferenceFragment section, Preference preference, int progress) {
        SeekBar bar = (SeekBar) row(section, preference).findViewById(R.id.seekBar1);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        // Calling the start and stop listener methods around setProgress mimics a real drag, which
        // the preference may act on only when tracking stops.
        listener.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        // The bar is looked up again because the list can rebind the row after the change, and the
        // caller must see the bar that is shown now.
        return (SeekBar) row(section, preference).findViewById(R.id.seekBar1);
    }

    @Test
    public void sectionShowsItsTitleInTheToolbar() {
        PreferenceFragment controls = openSection(CONTROLS);
        // the settings put their toolbar first in the content's root
        ViewGroup root = (ViewGroup) ((ViewGroup) controls.getActivity().findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(app.getString(R.string.settings_section_controls), ((Toolbar) root.getChildAt(0)).getTitle());
    }

    @Test
    public void anIntentOpensNoFragmentButTheSettingsOwn() {
        Intent other = new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ListDialogFragment.class.getName());
        // A PreferenceActivity throws IllegalArgumentException when EXTRA_SHOW_FRAGMENT names a
        // fragment its isValidFragment rejects, so setup must fail here.
        assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(SettingsActivity.class, other).setup());
    }

    @Test
    public void aChangeReReadsTheSettingsAndStaysShown() {
        PreferenceFragment visuals = openSection(VISUALS);
        SeekBar shown = drag(visuals, pref(visuals, R.string.pref_key_effect_intensity), 1);

        // Position 1 must reach AppSettings right away and also remain the bar's shown progress
        // after the rebind.
        assertEquals(1, AppSettings.getInstance().effectIntensity);
        assertEquals(1, shown.getProgress());
    }

    @Test
    public void crossfadeIsDisabledWhileVoiceAnnouncementIsOn() {
        // The flag is stored before the section opens, so the crossfade row is built disabled.
        prefs.edit().putBoolean(app.getString(R.string.pref_key_voice_announce_enabled), true).commit();
        PreferenceFragment playback = openSection(PLAYBACK);
        Preference crossfade = pref(playback, R.string.pref_key_crossfade_duration);
        assertFalse(crossfade.isEnabled());

        // Clicking the switch turns the announcement off, which enables crossfade and updates
        // AppSettings.
        click(playback, pref(playback, R.string.pref_key_voice_announce_enabled));

        assertTrue(crossfade.isEnabled());
        assertFalse(AppSettings.getInstance().voiceAnnounceEnabled);
    }

    @Test
    public void themeColourCanBePickedOnlyWhileDynamicColoursAreOff() {
        PreferenceFragment visuals = openSection(VISUALS);
        Preference colour = pref(visuals, R.string.pref_key_theme_color);
        // Dynamic colours are on by default, so the colour picker starts disabled.
        assertFalse(colour.isEnabled());

        click(visuals, pref(visuals, R.string.pref_key_dynamic_colors));
        assertTrue(colour.isEnabled());
        SeekBar red = (SeekBar) row(visuals, colour).findViewById(R.id.seekBarRed);
        shadowOf(red).getOnSeekBarChangeListener().onStartTrackingTouch(red);
        // The listener is called by hand around setProgress so the picker stores the colour when
        // the drag stops.
        red.setProgress(0);
        shadowOf(red).getOnSeekBarChangeListener().onStopTrackingTouch(red);

        assertFalse(AppSettings.getInstance().dynamicColors);
        // Red at 0 keeps the default's other channels, giving green 0x70 and blue 0x43 as the
        // active theme colour.
        assertEquals(Color.rgb(0, 0x70, 0x43), AppSettings.getInstance().getActiveColor());
    }

    /**
     * Every key the code reads is held by a preference of the type the code takes it as, and a
     * fresh install's screens show and store the values the settings use without them.
     */
    @Test
    public void preferencesHaveTheTypesAndDefaultsTheSettingsUse() {
        // Read before any section is opened, while no keys are stored, so its values are the
        // code's own defaults.
        PlayerSettings unset = new PlayerSettings(app, prefs);
        PreferenceFragment playback = openSection(PLAYBACK), controls = openSection(CONTROLS),
                visuals = openSection(VISUALS);
        // Each row gives a section, a key resource, and the preference class the code expects for
        // that key.
        Object[][] types = {
                {playback, R.string.pref_key_crossfade_duration, SeekBarPreference.class},
                {playback, R.string.pref_key_voice_announce_enabled, SwitchPreference.class},
                {playback, R.string.pref_key_voice_announce_language, Preference.class},
                {playback, R.string.pref_key_voice_announce_title, CheckBoxPreference.class},
                {playback, R.string.pref_key_voice_announce_artist, CheckBoxPreference.class},
                {playback, R.string.pref_key_voice_announce_album, CheckBoxPreference.class},
                {playback, R.string.pref_key_scrobble, CheckBoxPreference.class},
                {controls, R.string.pref_key_gestures_enabled, CheckBoxPreference.class},
                {controls, R.string.pref_key_gestures_preview, CheckBoxPreference.class},
                {controls, R.string.pref_key_gestures_learn, Preference.class},
                {controls, R.string.pref_key_force_feedback, CheckBoxPreference.class},
                {controls, R.string.pref_key_onscreen_volume_enabled, CheckBoxPreference.class},
                {controls, R.string.pref_key_override_lock, CheckBoxPreference.class},
                {visuals, R.string.pref_key_dynamic_colors, CheckBoxPreference.class},
                {visuals, R.string.pref_key_theme_color, ColorPickerPreference.class},
                {visuals, R.string.pref_key_effect_intensity, SeekBarPreference.class},
                {visuals, R.string.pref_key_draw_waveform, CheckBoxPreference.class},
                {visuals, R.string.pref_key_draw_fft, CheckBoxPreference.class}};
        for (Object[] t : types) {
            Preference p = pref((PreferenceFragment) t[0], (Integer) t[1]);
            // The key's own string is the failure message, so a failure names the mismatched key.
            assertTrue(app.getString((Integer) t[1]), ((Class<?>) t[2]).isInstance(p));
        }
        // Read again after the sections have been shown, so it sees any defaults the screens
        // stored.
        PlayerSettings stored = new PlayerSettings(app, prefs);
        Preference crossfade = pref(playback, R.string.pref_key_crossfade_duration);

        // The crossfade slider shows seconds, so its progress must equal the default duration
        // divided by 1000.
        assertEquals(unset.getCrossfadeDuration() / 1000, ((SeekBar) row(playback, crossfade).findViewById(R.id.seekBar1)).getProgress());
        assertEquals(unset.getCrossfadeDuration(), stored.getCrossfadeDuration());
        assertEquals(unset.getThemeColor(), stored.getThemeColor());
        boolean[][] flags = {
                {unset.dynamicColors, stored.dynamicColors}, {unset.voiceAnnounceEnabled, stored.voiceAnnounceEnabled},
                {unset.voiceAnnounceTitle, stored.voiceAnnounceTitle}, {unset.voiceAnnounceArtist, stored.voiceAnnounceArtist},
                {unset.voiceAnnounceAlbum, stored.voiceAnnounceAlbum}, {unset.scrobble, stored.scrobble},
                {unset.gesturesEnabled, stored.gesturesEnabled}, {unset.gesturesPreview, stored.gesturesPreview},
                {unset.forceFeedback, stored.forceFeedback}, {unset.onscreenVolumeEnabled, stored.onscreenVolumeEnabled},
                {unset.overrideLock, stored.overrideLock}, {unset.drawWaveform, stored.drawWaveform},
                {unset.drawFft, stored.drawFft}};
        for (int i = 0; i < flags.length; i++) {
            // Flags are matched by index, so the message's number points to the pair in the list
            // above.
            assertEquals("flag " + i, flags[i][0], flags[i][1]);
        }
    }
}
