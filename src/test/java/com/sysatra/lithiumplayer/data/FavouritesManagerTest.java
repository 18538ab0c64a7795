/*
 * Checks that play counts persist. Six plays are recorded, the background save is awaited, and a
 * second FavouritesManager built afterwards must read the counts back and list the ids most-played
 * first.
 */
package com.sysatra.lithiumplayer.data;

import static org.junit.Assert.assertEquals;

import com.sysatra.lithiumplayer.model.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavouritesManagerTest {

    private static Track track(long audioId) {
        Track track = new Track();
        track.setAudioId(audioId);
        return track;
    }

    private static void saved(FavouritesManager favourites) throws InterruptedException {
        while (favourites.saveScheduled) Thread.sleep(10);
    }

    @Test
    public void playCountsSurviveARestart() throws Exception {
        FavouritesManager favourites = new FavouritesManager();
        // Id 4 is played three times, 7 twice and 9 once, hence (4,7,9).
        for (long id : new long[] {9, 4, 4, 7, 4, 7}) {
            favourites.recordPlay(track(id));
        }
        saved(favourites);
        favourites.scheduleSave();
        saved(favourites);

        assertEquals("(4,7,9)", new FavouritesManager().getTopIdsSpec());
    }
}
