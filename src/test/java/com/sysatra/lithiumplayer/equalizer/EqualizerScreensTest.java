/*
 * Runs the equalizer screen, the genre-preset screen and the visualizer the way the app reaches
 * them. open() goes through PagerActivity's options menu and builds EqualizerActivity from the
 * intent that menu started. play() starts a sample track through LithiumMusicService with a PLAY
 * intent, and effects are read back from EqualizerManager maps keyed by the service's audio
 * session id. Persistence is checked by clearing the manager's static instance field, so that
 * getInstance builds a new manager from stored state.
 */
package com.sysatra.lithiumplayer.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sysatra.lithiumplayer.Await;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.TrackLibrary;
import com.sysatra.lithiumplayer.activities.EqualizerActivity;
import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.model.EqualizerPreset;
import com.sysatra.lithiumplayer.model.TrackInfo;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.util.FadingMediaPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The equalizer, the genre presets and the visualizer as the program opens them: the main screen's
 * options menu starts the equalizer screen, the service plays the sample tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class EqualizerScreensTest {

    /**
     * These are indexes into the list that TrackLibrary.installSample returns.
     */
    static final int COPPER_WIRE = 3, LATE_TRAIN = 4; // two Rock tracks of the sample

    private final Context app = RuntimeEnvironment.getApplication();
    private List<Uri> tracks;
    /**
     * Created on the first play, or directly by a test; stopped and destroyed in tearDown.
     */
    private ServiceController<LithiumMusicService> service;

    /** A device without a loudness enhancer: creating one fails. */
    @Implements(LoudnessEnhancer.class)
    public static class ShadowNoLoudnessEnhancer {
        @Implementation
        protected void __constructor__(int audioSession) {
            throw new UnsupportedOperationException("no loudness enhancer");
        }
    }

    @Before
    public void setUp() throws Exception {
        // a spinner reports a pick once, after layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Await.newProcess();
        tracks = TrackLibrary.installSample(app);
    }

    @After
    public void tearDown() {
        if (service != null) {
            // The service gets the STOP command before it is destroyed. The system property is
            // JVM-wide, so it is cleared here to keep it out of later tests.
            service.get().onStartCommand(new Intent("com.sysatra.lithiumplayer.STOP"), 0, 2);
            service.destroy();
        }
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void equalizerChangesApplyToThePlayingSessionAndAreKept() throws Exception {
        ActivityController<EqualizerActivity> controller = open(R.id.menu_item_equalizer);
        EqualizerActivity screen = controller.get();
        assertEquals("Equalizer", screen.getSupportActionBar().getTitle());
        assertEquals(5, ((ViewGroup) screen.findViewById(R.id.eq_bands_layout)).getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.seekBarLoudness).getVisibility());
        // switch1 is turned on before playback, and the session equalizer that play() returns is
        // then expected to be enabled.
        screen.findViewById(R.id.switch1).performClick();

        Equalizer session = play(COPPER_WIRE);
        // One key step on the lowest row leaves band 0 of the session at 150.
        press(bandBar(screen, 4)); // the rows run from the highest band down to 60 Hz
        int bass = press((SeekBar) screen.findViewById(R.id.seekBarBassboost));
        int loudness = press((SeekBar) screen.findViewById(R.id.seekBarLoudness));
        assertTrue(session.getEnabled());
        assertEquals(150, session.getBandLevel((short) 0));
        assertEquals(bass, effect(BassBoost.class).getRoundedStrength());
        assertEquals(loudness, (int) effect(LoudnessEnhancer.class).getTargetGain());

        controller.pause().stop().destroy();
        // Clearing the static instance makes getInstance build a fresh manager, which must restore
        // the levels, the strengths and the switch from storage.
        ReflectionHelpers.setStaticField(EqualizerManager.class, "instance", null);
        Equalizer next = play(LATE_TRAIN);
        assertTrue(next.getEnabled());
        assertEquals(150, next.getBandLevel((short) 0));
        assertEquals(bass, effect(BassBoost.class).getRoundedStrength());
        assertEquals(loudness, (int) effect(LoudnessEnhancer.class).getTargetGain());
    }

    @Test
    public void anEditMadeBeforeARotationIsKept() throws Exception {
        ActivityController<EqualizerActivity> controller = open(R.id.menu_item_equalizer);
        press(bandBar(controller.get(), 4));
        // recreate takes the activity through a full destroy and create. The pressed level must
        // survive it and be stored when the screen is finally destroyed.
        controller.recreate();
        controller.pause().stop().destroy();

        ReflectionHelpers.setStaticField(EqualizerManager.class, "instance", null);
        assertEquals(150, EqualizerManager.getInstance().getCurrentPreset().getBand(4).level);
    }

    @Test
    public void presetPicksApplyAtOnceAndResetCentresTheBands() throws Exception {
        EqualizerManager.getInstance().addUserPreset(userPreset("Evening", 600));
        Equalizer session = play(COPPER_WIRE);
        ActivityController<EqualizerActivity> controller = open(R.id.menu_item_equalizer);
        EqualizerActivity screen = controller.get();

        // System spinner positions are one above the preset number: 10 selects preset 9, Rock, and
        // 8 below selects 7, Jazz.
        select(screen, R.id.spinner_system_presets, 10);
        assertEquals("Rock", ((Spinner) screen.findViewById(R.id.spinner_system_presets)).getSelectedItem());
        assertEquals(9, session.getCurrentPreset());
        // Slider progress is the band level plus 1500: Rock's 500 shows as 2000, Evening's 600 as
        // 2100 and a reset 0 as 1500.
        assertEquals(500 + 1500, bandBar(screen, 4).getProgress());

        select(screen, R.id.spinner_custom_presets, 1);
        assertEquals(600, session.getBandLevel((short) 0));
        assertEquals(600 + 1500, bandBar(screen, 4).getProgress());
        // A custom pick moves the system spinner back to position 0.
        assertEquals(0, ((Spinner) screen.findViewById(R.id.spinner_system_presets)).getSelectedItemPosition());

        screen.findViewById(R.id.buttonReset).performClick();
        assertEquals(0, session.getBandLevel((short) 0));
        assertEquals(1500, bandBar(screen, 4).getProgress());

        // after the screen went off and on, a pick still applies at once and is kept when it closes
        controller.pause().resume();
        select(screen, R.id.spinner_system_presets, 8);
        assertEquals(7, session.getCurrentPreset());
        controller.pause().stop().destroy();
        ReflectionHelpers.setStaticField(EqualizerManager.class, "instance", null);
        assertEquals("Jazz", EqualizerManager.getInstance().getCurrentPreset().getName());
    }

    @Test
    @Config(shadows = ShadowNoLoudnessEnhancer.class)
    public void loudnessIsHiddenWithoutALoudnessEnhancer() throws Exception {
        EqualizerActivity screen = open(R.id.menu_item_equalizer).get();
        // The loudness slider and its label are both hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.seekBarLoudness).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.textView3).getVisibility());
    }

    @Test
    public void savingAPresetIsOnlyInTheFullVersion() throws Exception {
        EqualizerActivity screen = open(R.id.menu_item_equalizer).get();
        // The toolbar offers no manage-presets item here; the deleting test, which stores user
        // presets first, does find one.
        assertNull(toolbarItem(screen, R.id.menu_manage_presets));

        shadowOf(screen).clickMenuItem(R.id.menu_save_preset);
        // Idling the main looper lets the posted toast and any pending dialog transaction run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Only in the full version"));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("fragment_dialog_new_eqpreset"));
        assertEquals(0, EqualizerManager.getInstance().getUserPresetCount());
        // Nothing is written to eqPresets/presets.dat either.
        assertFalse(new File(app.getExternalCacheDir(), "eqPresets/presets.dat").exists());
    }

    @Test
    public void deletingUserPresetsDropsTheirGenreMappings() throws Exception {
        // presets stored by a full version, one mapped to Rock, one to Jazz
        EqualizerPreset evening = userPreset("Evening", 600), morning = userPreset("Morning", 300);
        EqualizerManager.getInstance().addUserPreset(evening);
        EqualizerManager.getInstance().addUserPreset(morning);
        GenrePresetMapper mapper = GenrePresetMapper.getInstance();
        mapper.saveMapping(mapping(genreId("Rock"), evening));
        mapper.saveMapping(mapping(genreId("Jazz"), morning));
        EqualizerActivity screen = open(R.id.menu_item_equalizer).get();
        assertNotNull(toolbarItem(screen, R.id.menu_manage_presets));

        shadowOf(screen).clickMenuItem(R.id.menu_manage_presets);
        shadowOf(Looper.getMainLooper()).idle();
        // The manage dialog lives in the child fragment manager of the fragment in fragmentLayout,
        // not in the activity's own manager.
        MaterialDialog dialog = (MaterialDialog) ((android.support.v4.app.DialogFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentLayout).getChildFragmentManager()
                .findFragmentByTag("dialog_manage_eqpresets")).getDialog();
        ((ListView) dialog.getCustomView().findViewById(R.id.list)).performItemClick(null, 0, 0);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("Morning"), EqualizerManager.getInstance().getUserPresetNames());
        // Only the deleted preset's mapping goes; Morning's Jazz mapping stays.
        assertNull(mapper.findMapping(genreId("Rock")));
        assertEquals("Morning", mapper.findMapping(genreId("Jazz")).endText);
        assertEquals(2, ((Spinner) screen.findViewById(R.id.spinner_custom_presets)).getCount());
    }

    @Test
    public void genrePresetScreenMapsPresetsToGenres() throws Exception {
        play(COPPER_WIRE);
        // The wait lasts until the playing track's genre id is known, since the screen's subtitle
        // names that genre.
        Await.until(() -> GenrePresetMapper.getInstance().getGenreForTrack(LithiumMusicService.currentTrack.getAudioId()) >= 0);
        EqualizerActivity screen = open(R.id.menu_item_genre_presets).get();
        assertEquals("Presets per genre", screen.getSupportActionBar().getTitle());
        assertEquals("Genre: Rock", screen.getSupportActionBar().getSubtitle());
        ListView genres = (ListView) screen.findViewById(R.id.listView1);
        // The adapter is set only after the genres load, so the test waits for it before reading
        // row 2.
        Await.until(() -> genres.getAdapter() != null);
        assertEquals("Rock", rowText(genres, 2, R.id.textViewGenre));

        genres.performItemClick(null, 2, genres.getAdapter().getItemId(2));
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog picker = (MaterialDialog) ((android.support.v4.app.DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("dialog_pick_preset")).getDialog();
        assertEquals("Pick a preset", picker.getTitleView().getText().toString());
        ((ListView) picker.getCustomView().findViewById(R.id.list)).performItemClick(null, 7, 7); // "Jazz"
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jazz", rowText(genres, 2, R.id.textViewPreset));
        // Factory presets map by their number, so the Rock mapping now holds 7.
        assertEquals(7, GenrePresetMapper.getInstance().findMapping(genreId("Rock")).endPosition);

        screen.findViewById(R.id.switch1).performClick();
        assertTrue(GenrePresetMapper.getInstance().isMappingEnabled());
        // After button1, the Rock mapping is gone and its row no longer shows a preset.
        screen.findViewById(R.id.button1).performClick();
        assertNull(GenrePresetMapper.getInstance().findMapping(genreId("Rock")));
        assertEquals(View.GONE, genres.getAdapter().getView(2, null, genres).findViewById(R.id.textViewPreset).getVisibility());
    }

    @Test
    public void theGenrePresetAppliesWhenATrackStarts() throws Exception {
        GenrePresetMapper mapper = GenrePresetMapper.getInstance();
        mapper.saveMapping(mapping(genreId("Rock"), EqualizerManager.getInstance().getFactoryPreset((short) 7))); // "Jazz"
        mapper.setMappingEnabled(true);
        // The service is built here rather than in play(), so the wait for Copper Wire's genre can
        // finish before the track starts; play() reuses it.
        service = Robolectric.buildService(LithiumMusicService.class).create();
        Await.until(() -> mapper.getGenreForTrack(TrackLibrary.idOf(tracks.get(COPPER_WIRE))) >= 0);

        Equalizer session = play(COPPER_WIRE);
        // Starting a Rock track with mapping on switches both the session and the manager's
        // current preset to Jazz.
        assertEquals(7, session.getCurrentPreset());
        assertEquals("Jazz", EqualizerManager.getInstance().getCurrentPreset().getName());
    }

    @Test
    public void visualizerFeedsTheBackgroundAndItsListeners() throws Exception {
        play(COPPER_WIRE);
        Await.until(() -> VisualizerController.instance != null);
        // A one-element array lets the anonymous listener keep the highest low-band level it has
        // seen.
        float[] lowLevel = {0};
        VisualizerController.getInstance().addListener(new SpectrumListener() {
            public void onLowLevel(float level) { lowLevel[0] = Math.max(lowLevel[0], level); }
            public void onMidLevel(float level) { }
            public void onHighLevel(float level) { }
        });
        // The controller's private visualizer field is read by reflection; its shadow feeds the
        // capture data below.
        Visualizer visualizer = ReflectionHelpers.getField(VisualizerController.instance, "visualizer");
        assertTrue(visualizer.getEnabled());

        // A fixed seed keeps the random FFT and waveform bytes the same on every run.
        Random random = new Random(7);
        ShadowVisualizer device = Shadow.extract(visualizer);
        device.setSource(new ShadowVisualizer.VisualizerSource() {
            public int getFft(byte[] fft) { random.nextBytes(fft); return Visualizer.SUCCESS; }
            public int getWaveForm(byte[] wave) { random.nextBytes(wave); return Visualizer.SUCCESS; }
        });
        // Captures are triggered until the listener reports a low level, for at most 500 rounds;
        // the 10 ms sleeps give the capture handling time to run.
        for (int i = 0; i < 500 && lowLevel[0] == 0; i++) {
            device.triggerDataCapture();
            Thread.sleep(10);
        }
        assertTrue(lowLevel[0] > 0);
        assertTrue(nonZero(VisualizerController.fftBars));
        assertTrue(Arrays.stream(VisualizerController.waveBars).anyMatch(v -> v != 0));

        // loud audio, after the bars have fallen back (as the background lets them), raises them to the top
        device.setSource(new ShadowVisualizer.VisualizerSource() {
            public int getFft(byte[] fft) { Arrays.fill(fft, (byte) 100); return Visualizer.SUCCESS; }
            public int getWaveForm(byte[] wave) { return Visualizer.SUCCESS; }
        });
        // The bars are zeroed by hand and capturing repeats until bar 32 moves. A constant full
        // FFT must then lift it straight to 127, the top of the byte range.
        Arrays.fill(VisualizerController.fftBars, (byte) 0);
        for (int i = 0; i < 100 && VisualizerController.fftBars[32] == 0; i++) {
            device.triggerDataCapture();
            Thread.sleep(10);
        }
        assertEquals(127, VisualizerController.fftBars[32]);
    }

    /** Opens the screen of the main screen's options menu item, as the user does. */
    private ActivityController<EqualizerActivity> open(int menuItem) throws Exception {
        // startBehindLicence yields the main screen. Its menu click only records the started
        // intent, so the equalizer activity is built from that intent, and setup takes it through
        // create, start and resume.
        PagerActivity pager = Await.startBehindLicence(null).get();
        shadowOf(pager).clickMenuItem(menuItem);
        ActivityController<EqualizerActivity> screen =
                Robolectric.buildActivity(EqualizerActivity.class, shadowOf(pager).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Plays a sample track through the service, as the player asks it to; returns the session's equalizer. */
    private Equalizer play(int track) throws Exception {
        if (service == null) service = Robolectric.buildService(LithiumMusicService.class).create();
        // The track is read from the MediaStore and sent as EXTRA_TRACK with start id 1. The wait
        // lasts until the player is playing and the manager holds an equalizer for its session.
        service.get().onStartCommand(new Intent("com.sysatra.lithiumplayer.PLAY").putExtra(LithiumMusicService.EXTRA_TRACK,
                MediaQueries.getTrackFromUri(app, tracks.get(track))), 0, 1);
        Await.until(() -> FadingMediaPlayer.isCurrentPlaying() && effect(Equalizer.class) != null);
        return effect(Equalizer.class);
    }

    /** The effect the equalizer manager keeps on the playing session. */
    static <T extends AudioEffect> T effect(Class<T> type) {
        EqualizerManager manager = EqualizerManager.getInstance();
        // The loudness enhancers map is private, so it is fetched by reflection; the other two
        // maps are read directly.
        Map<Integer, ?> effects = type == Equalizer.class ? manager.equalizers : type == BassBoost.class ? manager.bassBoosts
                : ReflectionHelpers.getField(manager, "loudnessEnhancers");
        return type.cast(effects.get(LithiumMusicService.getAudioSessionId()));
    }

    /** One step up, as the arrow key moves a slider; returns where it stands. */
    private static int press(SeekBar bar) {
        // A DPAD right key-down moves the slider by its key increment, as an arrow press does.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        return bar.getProgress();
    }

    private static SeekBar bandBar(EqualizerActivity screen, int row) {
        // Each band row holds its slider as the second child; row 4 is the lowest band, band 0.
        return (SeekBar) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.eq_bands_layout)).getChildAt(row)).getChildAt(1);
    }

    private static void select(EqualizerActivity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // Idling after setSelection lets the selection callback run before the test checks its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MenuItem toolbarItem(EqualizerActivity screen, int id) {
        // Returns null when the toolbar's menu has no such item, which the full-version test
        // checks for.
        return ((Toolbar) screen.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(id);
    }

    private static String rowText(ListView list, int row, int view) {
        // Builds a fresh row view from the adapter instead of reading a shown child, so it works
        // without layout.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(view)).getText().toString();
    }

    static EqualizerPreset userPreset(String name, int lowestBandLevel) {
        // Equalizer(0, 99) is priority 0 on audio session 99. The preset is built from it and the
        // device is released at once.
        Equalizer device = new Equalizer(0, 99);
        EqualizerPreset preset = new EqualizerPreset(device, name);
        device.release();
        // Band 0 is the lowest band, and only its level is set.
        preset.setBandLevel((short) 0, (short) lowestBandLevel);
        preset.setId(preset.getId() + name.hashCode()); // presets made in the same millisecond share an id
        return preset;
    }

    static TrackInfo mapping(long genreId, EqualizerPreset preset) {
        // TrackInfo serves as the mapping record: startPosition holds the genre id, endPosition
        // the preset id and endText the preset's name.
        TrackInfo mapping = new TrackInfo();
        mapping.startPosition = genreId;
        mapping.endPosition = preset.getId();
        mapping.endText = preset.getName();
        return mapping;
    }

    long genreId(String name) {
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Genres._ID}, MediaStore.Audio.Genres.NAME + "=?", new String[] {name}, null)) {
            // The genre must exist in the installed sample; the id of the first matching row is
            // returned.
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static boolean nonZero(byte[] values) {
        for (byte v : values) if (v != 0) return true;
        return false;
    }
}
