package com.sysatra.lithiumplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;

import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.data.FavouritesManager;
import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.equalizer.EqualizerManager;
import com.sysatra.lithiumplayer.equalizer.GenrePresetMapper;
import com.sysatra.lithiumplayer.equalizer.SpectrumAnalyzer;
import com.sysatra.lithiumplayer.equalizer.VisualizerController;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.util.FadingMediaPlayer;
import com.sysatra.lithiumplayer.util.GestureManager;
import com.sysatra.lithiumplayer.util.speech.TtsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: starts each test in a new process, waits for work that other threads hand to the main
 * looper (loaders, AsyncTasks, the licence check), starts the main screen behind the licence check,
 * sets a queue playing, and runs the playback service on the intents the program sent it, as Android
 * would, to see what it plays.
 */
public final class Await {

    /** Runs the posted work of the main looper that is due. */
    public static final Runnable IDLE = () -> shadowOf(Looper.getMainLooper()).idle();

    /** Runs frames of the fake clock and draws them, as the screen does (the views scroll while drawing). */
    public static void frames(Activity activity, int count) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** A condition to wait for; it may throw, as the lookups of the library tests do. */
    public interface Condition<E extends Exception> {
        boolean holds() throws E;
    }

    /**
     * A new process: the singletons and flags that the last test's program left in statics go, and
     * the application starts again on them. The AsyncTasks run at once on the thread that starts
     * them, so that none outlives its test.
     */
    public static void newProcess() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ReflectionHelpers.setStaticField(GestureManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EqualizerManager.class, "instance", null);
        ReflectionHelpers.setStaticField(GenrePresetMapper.class, "instance", null);
        ReflectionHelpers.setStaticField(GenrePresetMapper.class, "skipDepth", 0);
        ReflectionHelpers.setStaticField(VisualizerController.class, "instance", null);
        ReflectionHelpers.setStaticField(SpectrumAnalyzer.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaybackQueue.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaybackQueue.class, "position", 0);
        ReflectionHelpers.setStaticField(FavouritesManager.class, "instance", null);
        ReflectionHelpers.setStaticField(TtsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FadingMediaPlayer.class, "runningCount", 0);
        ReflectionHelpers.setStaticField(LithiumMusicService.class, "isPlaying", false);
        ReflectionHelpers.setStaticField(LithiumMusicService.class, "isFading", false);
        LithiumMusicService.currentTrack = null;
        LithiumMusicService.playbackPosition = 0;
        LithiumMusicService.suppressScreenOffLaunch = false;
        BaseActivity.inForeground = false;
        // the device type is detected again
        MainApp.deviceType = MainApp.DeviceType.UNDEF;
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * Checks done; while it fails, lets 10 ms of real time pass (other threads answer meanwhile) and
     * runs step on the main thread, for at most five seconds. Returns whether done held at the last check.
     */
    public static <E extends Exception> boolean until(Condition<E> done, Runnable step) throws E, InterruptedException {
        boolean held;
        for (int i = 0; !(held = done.holds()) && i < 500; i++) {
            Thread.sleep(10);
            step.run();
        }
        return held;
    }

    /** Runs the main looper until done holds; the test fails when it does not within five seconds. */
    public static <E extends Exception> void until(Condition<E> done) throws E, InterruptedException {
        assertTrue("timed out", until(done, IDLE));
        IDLE.run();
    }

    /**
     * Waits until the licence check, whose refusal comes from another thread, has closed the main
     * screen; the test goes on behind it.
     */
    public static void behindLicence(Activity activity) throws InterruptedException {
        until(activity::isFinishing);
        shadowOf(activity).resetIsFinishing();
    }

    /** Starts the main screen on the intent (null: as the launcher does) and goes on behind the licence check. */
    public static ActivityController<PagerActivity> startBehindLicence(Intent intent) throws InterruptedException {
        ActivityController<PagerActivity> controller = Robolectric.buildActivity(PagerActivity.class, intent).setup();
        behindLicence(controller.get());
        return controller;
    }

    /**
     * Hands the service each intent the program started, as Android would, running after each time;
     * a null service is built on the first intent. Returns the service.
     */
    public static ServiceController<LithiumMusicService> serve(ServiceController<LithiumMusicService> service, Runnable after) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(LithiumMusicService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
            after.run();
        }
        return service;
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
            serve(service, () -> { });
            IDLE.run();
            FadingMediaPlayer player = FadingMediaPlayer.getCurrent();
            assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), shadowOf(player).getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        } finally {
            service.withIntent(new Intent("com.sysatra.lithiumplayer.STOP")).startCommand(0, 2).destroy();
            IDLE.run();
        }
    }
}
