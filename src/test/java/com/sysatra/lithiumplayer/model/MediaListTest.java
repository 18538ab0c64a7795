/*
 * Feeds MatrixCursor rows, shaped like media store album and artist results, into
 * MediaList.fromCursor and checks that rows sharing a key collapse into one item that keeps every
 * source id.
 */
package com.sysatra.lithiumplayer.model;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rows of the same album or artist become one library item. */
@RunWith(RobolectricTestRunner.class)
public class MediaListTest {

    @Test
    public void albumsOfSameArtistAndTitleMergeTheirIds() {
        MatrixCursor rows = new MatrixCursor(new String[] {"album", "album_art", "artist", "numsongs", "_id"});
        rows.addRow(new Object[] {"Signals", null, "The Static Lines", 2, 3});
        rows.addRow(new Object[] {"Signals", null, "Other Band", 1, 5});
        rows.addRow(new Object[] {"Signals", null, "The Static Lines", 1, 7});
        // Rows one and three share title and artist, so they merge into the first item with ids 3
        // and 7. The second row's different artist keeps it apart as the second item.
        List<Album> albums = MediaList.fromCursor(rows, MediaItem.MediaType.ALBUM).getItems();
        assertEquals(2, albums.size());
        assertEquals("[3, 7]", albums.get(0).getAlbumIds().toString());
        assertEquals("Other Band", albums.get(1).getArtist());
    }

    @Test
    public void artistsOfSameTrimmedNameMergeIdsAndCounts() {
        MatrixCursor rows = new MatrixCursor(new String[] {"artist", "number_of_albums", "number_of_tracks", "_id"});
        rows.addRow(new Object[] {"Mira Quell", 1, 2, 4});
        rows.addRow(new Object[] {"Mira Quell ", 2, 3, 9});
        // The names differ only by a trailing space, so the two rows merge: ids 4 and 9, albums 1
        // + 2 = 3, tracks 2 + 3 = 5.
        List<Artist> artists = MediaList.fromCursor(rows, MediaItem.MediaType.ARTIST).getItems();
        assertEquals(1, artists.size());
        assertEquals("[4, 9]", artists.get(0).getArtistIds().toString());
        assertEquals(3, artists.get(0).getAlbumCount());
        assertEquals(5, artists.get(0).getTrackCount());
    }
}
