/*
 * Checks that a stream played twice is stored once in StreamCache and is listed under the Streams
 * playlist of the library page. The test plays through LithiumMusicService and counts matching
 * entries in StreamCache.INSTANCE. It then opens PagerActivity on page 0, finds the playlist row
 * of type SPECIAL_STREAMS, clicks it and reads the row the details fragment shows for the stream.
 */
package com.sysatra.lithiumplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.data.StreamCache;
import com.sysatra.lithiumplayer.model.Playlist;
import com.sysatra.lithiumplayer.model.TextItem;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.services.LithiumMusicService;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Played streams are remembered and listed on the Streams playlist of the library page. */
@RunWith(RobolectricTestRunner.class)
public class StreamsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Await.newProcess();
        TrackLibrary.installSample(context);
    }

    @Test
    public void aPlayedStreamIsListedOnce() throws Exception {
        Uri stream = Uri.parse("http://" + InetAddress.getLoopbackAddress().getHostName() + "/jazz.mp3");
        // Registers the stream with ShadowMediaPlayer for ten minutes so it can be prepared and
        // played.
        TrackLibrary.addSource(context, stream, 600000);
        Track track = new Track();
        track.setUri(stream);
        // Played twice on purpose: the cache must not gain a second entry for the same URI.
        LithiumMusicService.play(track);
        LithiumMusicService.play(track);
        Await.assertPlays(stream);
        int times = 0;
        // Counts entries whose text equals the stream's URI string; exactly one must match.
        for (TextItem entry : StreamCache.INSTANCE.getEntries()) times += entry.getText().equals(stream.toString()) ? 1 : 0;
        assertEquals(1, times);

        // the library page on its playlists, then the Streams playlist
        MainApp.getPreferences().edit().putInt("pref_key_last_lib_tab", 41758).commit();
        Intent library = new Intent(context, PagerActivity.class).putExtra(PagerActivity.EXTRA_PAGE, 0);
        PagerActivity pager = Await.startBehindLicence(library).get();
        // The library fragment holds the playlists in its child content fragment; the list is
        // found inside it.
        Fragment page = pager.getSupportFragmentManager().findFragmentById(R.id.libraryFragment);
        ListView playlists = (ListView) page.getChildFragmentManager().findFragmentById(R.id.content_fragment).getView().findViewById(R.id.list);
        // Waits until the adapter exists and holds more than one row.
        Await.until(() -> playlists.getAdapter() != null && playlists.getCount() > 1);
        int row = 0;
        // Skips rows that are not a Playlist or not the Streams special playlist.
        while (!(playlists.getItemAtPosition(row) instanceof Playlist)
                || ((Playlist) playlists.getItemAtPosition(row)).getPlaylistType() != Playlist.PlaylistType.SPECIAL_STREAMS) row++;
        shadowOf(playlists).performItemClick(row);
        Fragment[] details = new Fragment[1];
        // The details fragment appears only after the click is handled, and its list fills later,
        // so both are awaited.
        Await.until(() -> (details[0] = page.getChildFragmentManager().findFragmentById(R.id.details_fragment)) != null
                && ((ListView) details[0].getView().findViewById(R.id.list)).getAdapter() != null);
        ListView streams = (ListView) details[0].getView().findViewById(R.id.list);
        row = 0;
        while (!((TextItem) streams.getItemAtPosition(row)).getText().equals(stream.toString())) row++;
        TextView shown = (TextView) streams.getAdapter().getView(row, null, streams).findViewById(R.id.text);
        assertEquals(stream.toString().substring("http://".length()), shown.getText().toString());
    }
}
