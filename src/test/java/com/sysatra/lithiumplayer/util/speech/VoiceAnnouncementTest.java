/*
 * Checks voice announcement through TtsManager: choosing a language in the settings, announcing a
 * track once the engine is ready, and staying silent when the feature is off. Each test starts a
 * new process with the settings loaded from the preferences. The speech engine is the Robolectric
 * shadow, and each test reports it ready itself through engineReady().
 */
package com.sysatra.lithiumplayer.util.speech;

import static com.sysatra.lithiumplayer.fragments.SettingsTest.click;
import static com.sysatra.lithiumplayer.fragments.SettingsTest.openSection;
import static com.sysatra.lithiumplayer.fragments.SettingsTest.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.Await;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.model.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceAnnouncementTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = MainApp.getPreferences();

    @Before
    public void deviceSpeaksGermanAndFrench() {
        // Only languages added here count as available, so the language list holds German and
        // French.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        // the manager is one per process: each test starts a new one, as the program's start does
        Await.newProcess();
        // Loads the settings from the stored preferences; a test that changes them must load them
        // again.
        AppSettings.initialize(app, prefs);
    }

    /** The engine answers that it is ready; Robolectric leaves that to the test. */
    private static TextToSpeech engineReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void languageListSetsTheEnginesLanguageAndStoresItsName() {
        PreferenceFragment playback = openSection(0);
        // Turning voice announcement on creates the speech engine that engineReady then reports as
        // ready.
        click(playback, pref(playback, R.string.pref_key_voice_announce_enabled));
        TextToSpeech tts = engineReady();
        Preference language = pref(playback, R.string.pref_key_voice_announce_language);

        click(playback, language);
        DialogFragment list = (DialogFragment) playback.getFragmentManager().findFragmentByTag("dialog_fragment_setlang");
        String german = Locale.GERMANY.getDisplayName();
        // The row is found by German's display name in the manager's list, so the test does not
        // depend on the list's order.
        int position = Arrays.asList(TtsManager.getInstance().getAvailableLanguageNames()).indexOf(german);
        ((ListView) list.getDialog().findViewById(R.id.list)).performItemClick(null, position, 0);
        // Runs the work the click posted before the engine, the preferences and the summary are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Locale.GERMANY, shadowOf(tts).getCurrentLanguage());
        assertEquals(german, prefs.getString(app.getString(R.string.pref_key_voice_announce_language), null));
        assertEquals(german, language.getSummary());
    }

    @Test
    public void beforeATrackTheEngineSpeaksTheChosenPartsAndTellsStartAndDone() {
        prefs.edit().putBoolean(app.getString(R.string.pref_key_voice_announce_enabled), true)
                .putBoolean(app.getString(R.string.pref_key_voice_announce_artist), true).commit();
        // Loaded again, since @Before loaded the settings before these two were stored.
        AppSettings.initialize(app, prefs);
        final List<String> heard = new ArrayList<String>();
        TtsManager.addListener(new TtsManager.TtsListener() {
            public void onStart(Track item) { heard.add("start " + item.getTitle()); }
            public void onDone(Track item) { heard.add("done " + item.getTitle()); }
        });
        MatrixCursor row = new MatrixCursor(new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION});
        row.addRow(new Object[] {7, "Naima", "John Coltrane", "Giant Steps", 260000});
        row.moveToFirst();

        // asked before the engine is ready, the track is announced once it is; the engine then
        // reports the utterance done
        assertTrue(TtsManager.getInstance().speak(Track.fromCursor(row)));
        // The speak call above returned true while the engine was not ready; reporting it ready
        // and running the main looper lets the held announcement be spoken.
        TextToSpeech tts = engineReady();
        shadowOf(Looper.getMainLooper()).idle();
        String spoken = shadowOf(tts).getLastSpokenText();

        // Artist and title are spoken, while the album is left out, since its setting was never
        // turned on.
        assertTrue(spoken, spoken.contains("John Coltrane") && spoken.contains("Naima"));
        assertFalse(spoken, spoken.contains("Giant Steps"));
        // The listener hears start and then done for the same track, named by the title from the
        // cursor row.
        assertEquals(Arrays.asList("start Naima", "done Naima"), heard);
    }

    @Test
    public void withVoiceAnnouncementOffNothingIsSpokenAndPlaybackGoesOn() {
        // No voice setting is stored in this test, so speak declines and returns false.
        assertFalse(TtsManager.getInstance().speak(new Track()));
        // No engine was ever created, so the shadow recorded no instance.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}
