package com.sysatra.lithiumplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.util.FadingMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test helper: waits for work that other threads hand to the main looper (loaders, AsyncTasks), sets a
 * queue playing, and runs the playback service on the intents the program sent it, as Android would,
 * to see what it plays.
 */
final class Await {

    /** Runs the main looper until done holds, for at most five seconds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Queues the first two tracks and plays the second, as if the user were listening to it. */
    static void playingSecondOf(List<Uri> tracks) {
        List<Track> queue = new ArrayList<>();
        for (Uri uri : tracks.subList(0, 2)) queue.add(MediaQueries.getTrackFromUri(RuntimeEnvironment.getApplication(), uri));
        PlaybackQueue.getInstance().replaceTracks(queue, true);
        PlaybackQueue.getInstance().playAt(1);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    /**
     * Starts the service, hands it every intent started so far and checks that its player plays uri;
     * then stops and ends the service, so that no later test finds music playing.
     */
    static void assertPlays(Uri uri) {
        // a crossfade of an earlier test's player may have been cut short by its end
        LithiumMusicService.setFading(false);
        ServiceController<LithiumMusicService> service = Robolectric.buildService(LithiumMusicService.class).create();
        try {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service.withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            FadingMediaPlayer player = FadingMediaPlayer.getCurrent();
            assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), shadowOf(player).getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        } finally {
            service.withIntent(new Intent("com.sysatra.lithiumplayer.STOP")).startCommand(0, 2).destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
