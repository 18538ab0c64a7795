/*
 * Writes playlists through Playlists and reads them back from the MediaStore with two cursor
 * helpers. One lists members as title@play_order and the other fetches a playlist's name, or null.
 * The tests check that play_order starts at 0 and continues across additions, that replacing
 * restarts it, and that deletion removes both the playlist and its members.
 */
package com.sysatra.lithiumplayer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.sysatra.lithiumplayer.TrackLibrary;
import com.sysatra.lithiumplayer.model.Track;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Playlist writes into the MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private Context context;
    private List<Uri> uris;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        uris = TrackLibrary.installSample(context);
    }

    private ArrayList<Track> tracks(int... lines) {
        ArrayList<Track> result = new ArrayList<Track>();
        for (int line : lines) result.add(MediaQueries.getTrackFromUri(context, uris.get(line)));
        return result;
    }

    /** "title@play_order" of each member, in play order. */
    private String members(long playlistId) {
        List<String> members = new ArrayList<String>();
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[] {"title", "play_order"}, null, null, "play_order");
        while (c.moveToNext()) members.add(c.getString(0) + "@" + c.getInt(1));
        c.close();
        return members.toString();
    }

    private String name(long playlistId) {
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] {"name"}, "_id=?", new String[] {String.valueOf(playlistId)}, null);
        // Returns null when no row matches; the deletion test relies on this.
        String name = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return name;
    }

    @Test
    public void membersFollowOnInPlayOrder() {
        // Members take play orders in list order from 0: Quiet Harbour first, then Morning Light.
        long id = Playlists.createPlaylistWithTracks(context, "Mix", tracks(2, 0));
        assertEquals("[Quiet Harbour@0, Morning Light@1]", members(id));
        // under a section header, as the library's lists show tracks
        ArrayList<Track> headed = tracks(1);
        headed.add(0, (Track) headed.get(0).copy());
        // The header copy is not added; only Open Sky gets a new play order, 2.
        assertTrue(Playlists.addTracks(context, id, headed));
        // An empty list adds nothing and reports false.
        assertFalse(Playlists.addTracks(context, id, new ArrayList<Track>()));
        assertEquals("[Quiet Harbour@0, Morning Light@1, Open Sky@2]", members(id));
        assertEquals(3, Playlists.countTracks(context, id));

        Playlists.replaceTracks(context, id, tracks(5));
        assertEquals("[Neon Rain@0]", members(id));
        Playlists.renamePlaylist(context, id, "Remix");
        assertEquals("Remix", name(id));
        // An empty name is refused with -1 instead of a playlist id.
        assertEquals(-1, Playlists.createPlaylist(context, ""));
    }

    @Test
    public void onlyStoredPlaylistsAreDeleted() {
        long id = Playlists.createPlaylistWithTracks(context, "Mix", tracks(3));
        // -2 is not a stored playlist id, so nothing is deleted and the call returns false.
        assertFalse(Playlists.deletePlaylist(context, -2));
        assertTrue(Playlists.deletePlaylist(context, id));
        assertEquals(null, name(id));
        // The members under the deleted id are gone as well, so the query returns an empty list.
        assertEquals("[]", members(id));
    }
}
