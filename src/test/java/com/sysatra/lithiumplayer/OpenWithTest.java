/*
 * Checks how the app handles VIEW intents sent by other apps. setUp resets process state with
 * Await.newProcess and reinstalls the sample library, so the queue and player of one test do not
 * leak into the next. Each test then makes playback run the second track of a two-track queue
 * (Morning Light, Open Sky, as the unknown-file test shows). It sends an intent through open and
 * inspects the shared PlaybackQueue singleton and what the player plays. open resolves the intent
 * against the manifest, builds LauncherActivity and waits for it to hand off to PagerActivity.
 */
package com.sysatra.lithiumplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.sysatra.lithiumplayer.activities.LauncherActivity;
import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.Track;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "Open with": another app sends a VIEW intent with a file, a folder or a stream. */
@RunWith(RobolectricTestRunner.class)
public class OpenWithTest {
    /**
     * Each test gets a new directory, deleted afterwards. It holds files the MediaStore has no row
     * for, and the folders of the folder test.
     */
    @Rule public TemporaryFolder storage = new TemporaryFolder();
    private Context context;
    /**
     * The sample track URIs in track-list order. Index 6 is Blue Hour and index 7 is Paper Boats,
     * as the assertions below show.
     */
    private List<Uri> tracks;

    @Before
    public void setUp() throws Exception {
        // Resets process state before the library is installed, so no queue or player survives
        // from an earlier test.
        Await.newProcess();
        context = RuntimeEnvironment.getApplication();
        tracks = TrackLibrary.installSample(context);
    }

    /** Sends the intent as Android does (to the activity the manifest names for it); then the main screen must open. */
    private void open(Uri data, String type) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(data, type);
        // Resolves the intent the way the system would. found.get(0) throws if no manifest filter
        // matches this data and type.
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(LauncherActivity.class.getName(), found.get(0).activityInfo.name);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // The launcher only hands off: it must already be finishing once setup returns.
        assertTrue(launcher.isFinishing());
        Intent[] next = new Intent[1];
        // The next start may come later from another thread, so this polls. The one-slot array
        // lets the lambda store the intent it found.
        Await.until(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        assertEquals(PagerActivity.class.getName(), next[0].getComponent().getClassName());
        // Masking lets other flags pass, but both NEW_TASK and CLEAR_TASK must be set so the main
        // screen replaces the old task.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, next[0].getFlags() & flags);
    }

    @Test
    public void anAudioFileIsPlayedBeforeTheCurrentTrack() throws Exception {
        Await.playingSecondOf(tracks);
        // This path equals the DATA path TrackLibrary gives track 7 (Music/artist/album/number
        // title.mp3), so the file maps to that MediaStore row. It is inserted at index 1, pushing
        // Open Sky to index 2.
        open(Uri.fromFile(new File("/storage/emulated/0/Music/Mira Quell/Small Rooms/2 Paper Boats.mp3")), "audio/mpeg");
        PlaybackQueue now = PlaybackQueue.getInstance();
        assertEquals(Arrays.asList("Morning Light", "Paper Boats", "Open Sky"), titles(now));
        assertEquals(1, PlaybackQueue.getPosition());
        Await.assertPlays(tracks.get(7));
    }

    @Test
    public void aFileTheMediaStoreDoesNotKnowLeavesTheQueue() throws Exception {
        Await.playingSecondOf(tracks);
        // A new file in the temporary folder has no MediaStore row, so the queue and its current
        // track stay as they were.
        open(Uri.fromFile(storage.newFile("not scanned.mp3")), "audio/mpeg");
        assertEquals(Arrays.asList("Morning Light", "Open Sky"), titles(PlaybackQueue.getInstance()));
        assertEquals("Open Sky", PlaybackQueue.getInstance().getCurrent().getTitle());
    }

    @Test
    public void aMediaStoreTrackIsPlayedBeforeTheCurrentTrackAndNoOtherAppsContent() throws Exception {
        Await.playingSecondOf(tracks);
        // The MediaStore content URI of track 6 itself, not a file path.
        open(tracks.get(6), "audio/mpeg");
        assertEquals(Arrays.asList("Morning Light", "Blue Hour", "Open Sky"), titles(PlaybackQueue.getInstance()));
        Await.assertPlays(tracks.get(6));
        // a file manager's document: its last segment is no MediaStore id
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMusic%2F7.mp3");
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(document, "audio/mpeg");
        // No activity resolves this URI, so the manifest's content filter accepts only MediaStore
        // content.
        assertTrue(context.getPackageManager().queryIntentActivities(intent, 0).isEmpty());
    }

    @Test
    public void aFolderQueuesItsAudioFilesOneLevelDeep() throws Exception {
        Await.playingSecondOf(tracks);
        // moveTrack points tracks 6 and 7 at files directly in this folder and track 4 at a file
        // one level further down, in extra.
        File folder = storage.newFolder("Mira Quell", "Small Rooms");
        moveTrack(6, new File(folder, "1 Blue Hour.mp3"));
        moveTrack(7, new File(folder, "2 Paper Boats.mp3"));
        moveTrack(4, new File(storage.newFolder("Mira Quell", "Small Rooms", "extra"), "Late Train.mp3"));
        open(Uri.fromFile(folder), "inode/directory");
        List<String> queued = titles(PlaybackQueue.getInstance());
        // The queue order of a folder is not asserted, so the titles are sorted first. Late Train,
        // in the subfolder, must be absent.
        queued.sort(null);
        assertEquals(Arrays.asList("Blue Hour", "Paper Boats"), queued);
        // A folder replaces the queue and starts at index 0, so the test finds which of the two
        // tracks came first and expects that one to play.
        assertEquals(0, PlaybackQueue.getPosition());
        Await.assertPlays(tracks.get(PlaybackQueue.getInstance().getCurrent().getTitle().equals("Blue Hour") ? 6 : 7));
    }

    @Test
    public void aStreamIsPlayed() throws Exception {
        Await.playingSecondOf(tracks);
        // The host is the loopback name, so the URI points at this machine.
        Uri stream = Uri.parse("http://" + InetAddress.getLoopbackAddress().getHostName() + "/radio.mp3");
        // Registers the stream with ShadowMediaPlayer for 600000 ms, ten minutes of player time.
        TrackLibrary.addSource(context, stream, 600000);
        open(stream, "audio/mpeg");
        assertEquals(stream, PlaybackQueue.getInstance().getCurrent().getUri());
        // Three entries: the stream is added to the two-track queue rather than replacing it.
        assertEquals(3, PlaybackQueue.getInstance().size());
        Await.assertPlays(stream);
    }

    /** Puts the file of track i at this path on the storage. */
    private void moveTrack(int i, File file) throws Exception {
        // The row keeps its id and metadata; only its DATA path moves to this newly created empty
        // file.
        file.createNewFile();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        context.getContentResolver().update(tracks.get(i), values, null, null);
    }

    /**
     * Collects titles in queue order into a new ArrayList, so callers may sort it.
     */
    private static List<String> titles(List<Track> queue) {
        List<String> titles = new ArrayList<>();
        for (Track track : queue) titles.add(track.getTitle());
        return titles;
    }
}
