/*
 * Builds track adapters over in-memory cursors and checks when letter section headers are inserted
 * into a track list and how adapter positions map back to track indices in the queue.
 */
package com.sysatra.lithiumplayer.adapters;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import com.sysatra.lithiumplayer.model.MediaItem;
import com.sysatra.lithiumplayer.model.MediaList;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Letter sections of long track lists, and how a row maps to its place in the queue. */
@RunWith(RobolectricTestRunner.class)
public class ItemListAdapterTest {

    /**
     * Arguments alternate a title prefix and a count, so ("Alpha", "12") adds rows Alpha 0 to
     * Alpha 11; ids run from 1 across all rows.
     */
    private static TrackAdapter adapter(String... prefixesAndCounts) {
        MatrixCursor rows = new MatrixCursor(new String[] {"title", "artist", "duration", "_id"});
        int id = 1;
        for (int i = 0; i < prefixesAndCounts.length; i += 2) {
            for (int n = 0; n < Integer.parseInt(prefixesAndCounts[i + 1]); n++) {
                rows.addRow(new Object[] {prefixesAndCounts[i] + " " + n, "X", 1000, id++});
            }
        }
        return new TrackAdapter(RuntimeEnvironment.getApplication(), MediaList.fromCursor(rows, MediaItem.MediaType.TRACK));
    }

    @Test
    public void longListsGetLetterSections() {
        TrackAdapter adapter = adapter("Alpha", "12", "Beta", "10", "The Crow", "8");
        // 30 tracks plus three headers make 33 rows; "The Crow" lands under C, as the sections
        // show.
        assertEquals(33, adapter.getCount());
        assertEquals("[A, B, C]", Arrays.toString(adapter.getSections()));
        // Header A is at 0, the Alpha rows at 1 to 12, and header B at 13.
        assertEquals(MediaItem.MediaType.SECTION_HEADER, adapter.getItemAt(13).getType());
        assertEquals(13, adapter.getPositionForSection(1));
        // Section 9 is past the last section and gives 24, the C header: 13 + 1 + 10.
        assertEquals(24, adapter.getPositionForSection(9));
        // the first "Beta" row is the 13th track of the queue
        assertEquals(12, adapter.getTrackIndexAt(14));
        assertEquals("Beta 0", adapter.getAllItems().get(14).getTitle());
    }

    @Test
    public void shortListsStayFlat() {
        TrackAdapter adapter = adapter("Alpha", "12", "Beta", "10");
        // With 22 tracks no header rows are added, so a position equals its track index, while the
        // sections still list A and B.
        assertEquals(22, adapter.getCount());
        assertEquals(5, adapter.getTrackIndexAt(5));
        assertEquals("[A, B]", Arrays.toString(adapter.getSections()));
    }
}
