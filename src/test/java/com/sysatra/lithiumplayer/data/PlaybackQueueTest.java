package com.sysatra.lithiumplayer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.TrackLibrary;
import com.sysatra.lithiumplayer.data.PlaybackQueue.RepeatMode;
import com.sysatra.lithiumplayer.model.MediaComparators;
import com.sysatra.lithiumplayer.model.Track;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The queue's operations: where tracks go, which one is current, what is stored. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackQueueTest {

    private Context context;
    private List<Uri> uris;
    private PlaybackQueue queue;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        uris = TrackLibrary.installSample(context);
        queue = new PlaybackQueue();
    }

    private ArrayList<Track> tracks(int... lines) {
        ArrayList<Track> result = new ArrayList<Track>();
        for (int line : lines) result.add(MediaQueries.getTrackFromUri(context, uris.get(line)));
        return result;
    }

    /** The tracks under a section header, as the library's lists show them. */
    private static ArrayList<Track> headed(ArrayList<Track> tracks) {
        // The copy at index 0 stands for the header row. The expected queues hold each track once,
        // so the queue must leave this copy out.
        tracks.add(0, (Track) tracks.get(0).copy());
        return tracks;
    }

    private String titles() {
        List<String> titles = new ArrayList<String>();
        for (Track track : queue) titles.add(track.getTitle());
        return titles.toString();
    }

    @Test
    public void editsKeepTheCurrentTrack() {
        queue.replaceTracks(tracks(0, 1, 2), true);
        queue.playAt(1);
        // addNext puts Copper Wire after Open Sky, then insertBeforeCurrent puts Late Train and
        // Neon Rain before it, leaving Open Sky current at index 3.
        queue.addNext(headed(tracks(3)));
        queue.insertBeforeCurrent(headed(tracks(4, 5)));
        assertEquals("[Morning Light, Late Train, Neon Rain, Open Sky, Copper Wire, Quiet Harbour]", titles());
        assertEquals("Open Sky", queue.getCurrent().getTitle());

        // Removing index 0 shifts the current track to index 2. The expected five titles show that
        // the removal at the current position leaves the queue unchanged, and the current track is
        // then moved to the front.
        queue.removeTrack(0, true);
        queue.removeTrack(PlaybackQueue.getPosition(), true);
        queue.moveTrack(PlaybackQueue.getPosition(), 0, true);
        queue.moveTrack(3, 1, true);
        assertEquals("[Open Sky, Copper Wire, Late Train, Neon Rain, Quiet Harbour]", titles());
        assertEquals(0, PlaybackQueue.getPosition());

        queue.playAt(4);
        queue.addNext(tracks(6));
        assertEquals("Blue Hour", queue.get(5).getTitle());
        assertEquals(4, PlaybackQueue.getPosition());
        // Six comma-separated ids are stored, one for each queued track.
        assertEquals(MainApp.getPreferences().getString("pref_key_playback_queue_entries", null).split(",").length, 6);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        queue.replaceTracks(tracks(0, 1, 2), true);
        queue.playAt(2);
        queue.setRepeatMode(RepeatMode.OFF);
        // With repeat off, next(false) stops at the end, while next(true) wraps to the first track
        // and makes it current; that is why previous(false) then returns null.
        assertNull(queue.next(false));
        assertEquals("Morning Light", queue.next(true).getTitle());
        assertNull(queue.previous(false));
        queue.setRepeatMode(RepeatMode.ALL);
        assertEquals("Quiet Harbour", queue.previous(false).getTitle());
        assertEquals("Morning Light", queue.next(false).getTitle());
        queue.setRepeatMode(RepeatMode.ONE);
        assertEquals("Morning Light", queue.next(false).getTitle());
        assertEquals("Morning Light", queue.previous(false).getTitle());
    }

    @Test
    public void storedQueueComesBackInItsOrderWithoutMissingTracks() {
        long first = TrackLibrary.idOf(uris.get(2));
        long second = TrackLibrary.idOf(uris.get(0));
        // The unknown id 999 is dropped from the rebuilt queue, and the stored position 1 still
        // yields Morning Light as current.
        MainApp.getPreferences().edit()
                .putString("pref_key_playback_queue_entries", first + ",999," + second)
                .putInt("pref_key_playback_queue_position", 1)
                .putString("pref_key_playback_queue_repeat", "ALL")
                .commit();
        queue = new PlaybackQueue();
        assertEquals("[Quiet Harbour, Morning Light]", titles());
        assertEquals("Morning Light", queue.getCurrent().getTitle());
        assertEquals(RepeatMode.ALL, queue.getRepeatMode());
    }

    @Test
    @Config(qualifiers = "fa")
    public void queueSavedUnderALocaleWithOtherDigitsComesBack() {
        queue.replaceTracks(tracks(2, 0), true);
        queue = new PlaybackQueue();
        assertEquals("[Quiet Harbour, Morning Light]", titles());
    }

    @Test
    public void reorderingKeepsTheCurrentTrack() {
        queue.replaceTracks(tracks(0, 1, 2, 3), true);
        Track current = queue.playAt(1);
        // assertSame checks identity: reversing and sorting keep the same Track object current.
        queue.reverse(true);
        assertSame(current, queue.getCurrent());
        queue.sortQueue(new MediaComparators.NameComparator(), true);
        assertEquals("[Copper Wire, Morning Light, Open Sky, Quiet Harbour]", titles());
        assertSame(current, queue.getCurrent());
        assertEquals(204000 + 241000, queue.getRemainingDuration());
    }
}
