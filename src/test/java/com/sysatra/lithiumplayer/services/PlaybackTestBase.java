package com.sysatra.lithiumplayer.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.Await;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.TrackLibrary;
import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.util.FadingMediaPlayer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The sample tracks in the MediaStore stand-in, a queue of them in the preferences as the program
 * leaves it, and the playback service built as Android builds it; each command intent the program
 * sends is fed to the service. Crossfade is off unless a test turns it on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaybackTestBase {

    protected Application app;
    protected List<Uri> uris;
    protected SharedPreferences prefs;
    protected ServiceController<LithiumMusicService> controller;
    protected LithiumMusicService service;

    @Before
    public void setUpLibrary() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = MainApp.getPreferences();
        uris = TrackLibrary.installSample(app);
        // A new process: the singletons of the last test's application go, and the notification
        // is built at once on the main looper instead of a worker thread.
        Await.newProcess();
        setting("pref_key_crossfade_duration", 0);
    }

    @After
    public void tearDownService() {
        if (controller != null && LithiumMusicService.isRunning()) controller.destroy();
        BaseActivity.inForeground = false;
    }

    /** Stores a setting and reloads the settings, as the settings screen does. */
    protected void setting(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putInt(key, (Integer) value);
        editor.commit();
        AppSettings.getInstance().loadPreferences(app, prefs, null);
    }

    /** The queue the last run left: the sample tracks with these ids, at this row. */
    protected PlaybackQueue queue(String ids, int position) {
        prefs.edit().putString("pref_key_playback_queue_entries", ids)
                .putInt("pref_key_playback_queue_position", position).commit();
        return PlaybackQueue.getInstance();
    }

    protected LithiumMusicService startService() {
        controller = Robolectric.buildService(LithiumMusicService.class).create();
        service = controller.get();
        idle();
        return service;
    }

    /** Feeds the intent the program last sent to the service. */
    protected void deliver() {
        send(shadowOf(app).getNextStartedService());
    }

    protected void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    protected static Intent command(String action) {
        return new Intent(MainApp.getInstance(), LithiumMusicService.class).setAction("com.sysatra.lithiumplayer." + action);
    }

    /** Starts the queue's current track as the player page's play button does. */
    protected void playing() {
        LithiumMusicService.toggle();
        deliver();
    }

    /**
     * Plays on for this long on the fake clock, then waits for the player's position poll (a real
     * 500 ms timer) to read the new position, or to ask for the crossfade.
     */
    protected static void listen(int seconds) throws InterruptedException {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        FadingMediaPlayer player = FadingMediaPlayer.getCurrent();
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle()
                && LithiumMusicService.getPlaybackPosition() != player.getCurrentPosition(); i++) {
            Thread.sleep(50);
        }
    }

    /** Voice announcement on, with the service started and its speech engine ready; returns the engine. */
    protected TextToSpeech voiceReady() {
        setting("pref_key_voice_announce_enabled", true);
        startService();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return tts;
    }

    /** The listener the service gave with its last audio focus request. */
    protected AudioManager.OnAudioFocusChangeListener focusListener() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        return shadowOf(audio).getLastAudioFocusRequest().listener;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String title() {
        return LithiumMusicService.currentTrack == null ? null : LithiumMusicService.currentTrack.getTitle();
    }

    protected static boolean audible() {
        return FadingMediaPlayer.isCurrentPlaying();
    }
}
