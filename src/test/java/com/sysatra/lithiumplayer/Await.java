package com.sysatra.lithiumplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.util.FadingMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper: waits for work that other threads hand to the main looper (loaders, AsyncTasks), and
 * runs the playback service on the intents the program sent it, as Android would.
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

    /** Starts the service and hands it every intent started so far; returns the player it plays on. */
    static FadingMediaPlayer playback() {
        // a crossfade of an earlier test's player may have been cut short by its end
        LithiumMusicService.setFading(false);
        ServiceController<LithiumMusicService> service = Robolectric.buildService(LithiumMusicService.class).create();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
        }
        // past a crossfade, so that no fade is left running into the next test
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        return FadingMediaPlayer.getCurrent();
    }
}
