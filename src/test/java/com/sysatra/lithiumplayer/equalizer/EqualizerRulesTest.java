/*
 * Checks EqualizerManager and GenrePresetMapper beneath the screens, using the userPreset and
 * mapping builders from EqualizerScreensTest. Persistence is tested by constructing a new manager
 * or mapper, which must read what the earlier one stored in the eqPresets folder of the external
 * cache. The genre lookup goes from a track's audio id to a genre id, and from there to a mapped
 * preset.
 */
package com.sysatra.lithiumplayer.equalizer;

import static com.sysatra.lithiumplayer.equalizer.EqualizerScreensTest.mapping;
import static com.sysatra.lithiumplayer.equalizer.EqualizerScreensTest.userPreset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sysatra.lithiumplayer.Await;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.model.EqualizerPreset;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.model.TrackInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules under the equalizer screens: preset and mapping storage, sessions, the genre lookup. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerRulesTest {

    @Before
    public void setUp() {
        Await.newProcess();
    }

    @Test
    public void userPresetsAndTheCurrentStateSurviveARestart() {
        EqualizerManager manager = EqualizerManager.getInstance();
        // A preset with an empty name comes back as Preset 1 after the restart.
        manager.addUserPreset(userPreset("", 300));
        manager.addUserPreset(userPreset("Evening", 600));
        manager.setBandLevel((short) 0, (short) -400);
        manager.setLoudnessLevel(120);
        // saveState writes the band and loudness state. The manager below is built from the stored
        // files, not from this instance.
        manager.saveState();

        EqualizerManager restarted = new EqualizerManager();
        assertEquals(Arrays.asList("Evening", "Preset 1"), restarted.getUserPresetNames());
        assertEquals(-400, restarted.getCurrentPreset().getBand(4).level); // the lowest band is listed last
        assertEquals(120, (int) restarted.getCurrentPreset().getPreamp());
    }

    @Test
    public void storedFilesHoldingOtherClassesAreRefused() throws Exception {
        File dir = new File(MainApp.getInstance().getExternalCacheDir(), "eqPresets");
        dir.mkdirs();
        // Each file holds a serialized Date, a class none of them may contain, so each load must
        // refuse it and fall back to defaults.
        write(new File(dir, "presets.dat"), new ArrayList<>(Arrays.asList(new Date())));
        write(new File(dir, "state.dat"), new Date());
        write(new File(dir, "mappings.dat"), new ArrayList<>(Arrays.asList(new Date())));

        assertEquals(0, new EqualizerManager().getUserPresetCount());
        // When nothing usable is stored, the default current preset is named active.
        assertEquals("active", new EqualizerManager().getCurrentPreset().getName());
        GenrePresetMapper mapper = new GenrePresetMapper();
        assertNull(mapper.findMapping(1));
        // the refused mappings file leaves no mappings, and a new one is kept
        mapper.saveMapping(mapping(5, userPreset("Evening", 600)));
        assertEquals("Evening", new GenrePresetMapper().findMapping(5).endText);
    }

    @Test
    public void presetsAreFoundByIdFactoryOnesByTheirNumber() {
        EqualizerManager manager = EqualizerManager.getInstance();
        EqualizerPreset evening = userPreset("Evening", 600);
        manager.addUserPreset(evening);

        // Factory presets are looked up by their number, so 8 gives Pop. User presets are found by
        // the id userPreset gave them, so one past Evening's id finds nothing.
        assertEquals("Pop", manager.getPresetById(8).getName());
        assertSame(evening, manager.getPresetById(evening.getId()));
        assertNull(manager.getPresetById(evening.getId() + 1));
    }

    @Test
    public void sessionsFollowTheSwitchAndAreReleased() {
        EqualizerManager manager = EqualizerManager.getInstance();
        // With the switch still off, attaching session 42 returns false but still creates a
        // disabled equalizer for that session.
        assertFalse(manager.attachSession(42));
        assertFalse(manager.equalizers.get(42).getEnabled());

        // Turning the equalizer on also enables the sessions already attached.
        manager.setEnabled(true);
        assertTrue(manager.equalizers.get(42).getEnabled());
        assertTrue(manager.isEnabled());

        // Releasing the only session empties both effect maps.
        manager.releaseSession(42);
        assertTrue(manager.equalizers.isEmpty());
        assertTrue(manager.bassBoosts.isEmpty());
    }

    @Test
    public void aGenreKeepsOneMappingAcrossARestart() {
        EqualizerPreset evening = userPreset("Evening", 600), morning = userPreset("Morning", 300);
        GenrePresetMapper mapper = GenrePresetMapper.getInstance();
        mapper.saveMapping(mapping(5, evening));
        // The second save for genre 5 replaces the first, so one mapping remains and it names
        // Morning.
        mapper.saveMapping(mapping(5, morning));

        TrackInfo kept = new GenrePresetMapper().findMapping(5);
        assertEquals(morning.getId(), kept.endPosition);
        assertEquals("Morning", kept.endText);
    }

    @Test
    public void aTrackGetsItsGenresPresetOnlyWhileMappingIsOnAndTheEqualizerClosed() {
        GenrePresetMapper mapper = GenrePresetMapper.getInstance();
        // Factory preset 9 is Rock. Audio id 11 belongs to genre 5, and audio id 12 to no genre.
        mapper.saveMapping(mapping(5, EqualizerManager.getInstance().getFactoryPreset((short) 9)));
        HashMap<Long, Long> genres = new HashMap<>();
        genres.put(11L, 5L);
        mapper.setTrackGenres(genres);
        Track rock = new Track(), unsorted = new Track();
        rock.setAudioId(11L);
        unsorted.setAudioId(12L);

        // Mapping is off by default, so even a mapped track gets no preset.
        assertNull(mapper.presetForTrack(rock));
        mapper.setMappingEnabled(true);
        assertEquals("Rock", mapper.presetForTrack(rock).getName());
        assertNull(mapper.presetForTrack(unsorted));

        GenrePresetMapper.pushSkip(); // the equalizer screen is open
        assertNull(mapper.presetForTrack(rock));
        assertTrue(ShadowToast.showedToast("Genre preset skipped while the equalizer is open"));
        // popSkip undoes pushSkip, after which the mapped preset is returned again.
        GenrePresetMapper.popSkip();
        assertEquals("Rock", mapper.presetForTrack(rock).getName());
    }

    /**
     * Serializes one object into the file; try-with-resources closes the stream.
     */
    private static void write(File file, Object content) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(content);
        }
    }
}
