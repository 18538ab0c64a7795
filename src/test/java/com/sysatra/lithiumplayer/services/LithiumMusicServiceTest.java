/*
 * Drives the playback service through its commands and checks the outcome on Robolectric shadows:
 * the current title, whether the player is audible, the saved position preference, the foreground
 * notification and the current FadingMediaPlayer. Most tests set up a queue, start the service,
 * then send a command intent or make a static LithiumMusicService call followed by deliver(). The
 * static calls only start the service with an intent, and the test has to hand that intent over,
 * as the voice test does by hand. Track ends and fades are reached by idling the main looper past
 * their lengths.
 */
package com.sysatra.lithiumplayer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.TrackLibrary;
import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.data.FavouritesManager;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.data.StreamCache;
import com.sysatra.lithiumplayer.model.TextItem;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.util.FadingMediaPlayer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The playback service's jobs, each started by the command the program sends. */
public class LithiumMusicServiceTest extends PlaybackTestBase {

    @Test
    public void startUpLoadsTheLastTrackAtItsPositionWithoutPlaying() {
        // Row 1 of the queue is current and a 3000 ms position is saved, so start-up should
        // restore that track at that point.
        queue("1,2,3", 1);
        prefs.edit().putInt("pref_key_last_playback_position", 3000).commit();
        startService();
        FadingMediaPlayer loaded = FadingMediaPlayer.getCurrent();
        // startupService must keep the player made when the service started, not build another
        // one, and must not start sound.
        LithiumMusicService.startupService();
        deliver();

        assertEquals("Open Sky", title());
        assertEquals(3000, LithiumMusicService.getPlaybackPosition());
        assertFalse(LithiumMusicService.isPlaying());
        assertFalse(audible());
        assertSame(loaded, FadingMediaPlayer.getCurrent());
    }

    @Test
    public void playStartsTheChosenQueueRow() {
        queue("1,2,3", 0);
        startService();
        // Calling playAt on the queue is enough to make the service play; the resulting command
        // still has to be delivered.
        PlaybackQueue.getInstance().playAt(2);
        deliver();

        assertEquals("Quiet Harbour", title());
        assertTrue(audible());
        assertTrue(LithiumMusicService.isPlaying());
        assertEquals(6661980, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void playWithoutATrackResumesWhereItStopped() {
        queue("1,2,3", 0);
        prefs.edit().putInt("pref_key_last_playback_position", 60000).commit();
        startService();
        // PLAY without a track in the intent resumes the current row from the saved 60000 ms
        // rather than from the start.
        send(command("PLAY"));

        assertTrue(audible());
        assertEquals(60000, FadingMediaPlayer.getCurrent().getCurrentPosition());
        assertEquals(6661980, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void toggleWithAnEmptyQueueAndPlayWithoutTrackDoNothing() {
        startService();
        // With an empty queue, toggle sends no start intent at all. The PLAY sent directly
        // afterwards must not create a player either.
        LithiumMusicService.toggle();
        assertNull(shadowOf(app).getNextStartedService());
        send(command("PLAY"));

        assertFalse(audible());
        assertNull(FadingMediaPlayer.getCurrent());
    }

    @Test
    public void togglePausesAndDropsTheNotificationThenResumes() throws Exception {
        queue("1,2,3", 0);
        startService();
        playing();
        // listen(10) lets ten seconds play, so the pause below stores 10000 ms.
        listen(10);
        LithiumMusicService.toggle();
        deliver();

        assertFalse(audible());
        assertFalse(LithiumMusicService.isPlaying());
        // Pausing by toggle leaves the foreground state and flags the notification for removal,
        // unlike the notification's own pause button in MediaControlsTest.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertEquals(10000, prefs.getInt("pref_key_last_playback_position", 0));

        LithiumMusicService.toggle();
        deliver();
        assertTrue(audible());
        // The second toggle resumes at the stored 10000 ms instead of restarting the track.
        assertEquals(10000, FadingMediaPlayer.getCurrent().getCurrentPosition());
    }

    @Test
    public void pauseHoldsTheTrackAndSavesThePosition() throws Exception {
        queue("1,2,3", 0);
        startService();
        playing();
        listen(20);
        // PAUSE keeps the current track loaded, unlike STOP below, and still saves the 20 s
        // reached.
        send(command("PAUSE"));

        assertFalse(audible());
        assertFalse(LithiumMusicService.isPlaying());
        assertEquals(20000, prefs.getInt("pref_key_last_playback_position", 0));
        assertEquals("Morning Light", title());
    }

    @Test
    public void stopReleasesThePlayerAndGoesBackToTheStart() throws Exception {
        queue("1,2,3", 0);
        startService();
        playing();
        listen(20);
        // STOP releases the player, so getCurrent becomes null and the position resets to 0,
        // dropping the 20 s reached.
        send(command("STOP"));

        assertFalse(LithiumMusicService.isPlaying());
        assertNull(FadingMediaPlayer.getCurrent());
        assertEquals(0, LithiumMusicService.getPlaybackPosition());
    }

    @Test
    public void nextPlaysTheFollowingTrack() {
        queue("1,2,3", 0);
        startService();
        playing();
        LithiumMusicService.skipNext();
        deliver();

        assertEquals("Open Sky", title());
        assertEquals(1, PlaybackQueue.getPosition());
        assertTrue(audible());
    }

    @Test
    public void backGoesToThePreviousTrackEarlyAndRestartsLater() throws Exception {
        // Starting at row 1, a skip back three seconds in goes to row 0. Eight seconds into row 0,
        // the same call restarts it from 0 instead, so the cut-off lies between those two times.
        queue("1,2,3", 1);
        startService();
        playing();
        listen(3);
        LithiumMusicService.skipBack();
        deliver();
        assertEquals("Morning Light", title());

        listen(8);
        LithiumMusicService.skipBack();
        deliver();
        assertEquals("Morning Light", title());
        assertEquals(0, FadingMediaPlayer.getCurrent().getCurrentPosition());
        assertTrue(audible());
    }

    @Test
    public void seekMovesThePlayingTrack() {
        queue("1,2,3", 0);
        startService();
        playing();
        // 90000 ms lies well before the first track's end, so the seek is applied unchanged. A
        // seek near the end is clamped, as PlaybackRulesTest shows.
        LithiumMusicService.seek(90000);
        deliver();

        assertEquals(90000, FadingMediaPlayer.getCurrent().getCurrentPosition());
        assertEquals(90000, LithiumMusicService.getPlaybackPosition());
    }

    @Test
    public void volumeSetsThePlayerVolume() {
        queue("1,2,3", 0);
        startService();
        playing();
        // setVolume takes a percentage: 40 becomes a left channel volume of 0.4.
        LithiumMusicService.setVolume(40);
        deliver();

        assertEquals(0.4f, shadowOf(FadingMediaPlayer.getCurrent()).getLeftVolume(), 0.001f);
    }

    @Test
    public void cancellingACrossfadeEndsItAtOnce() {
        // A 5 second crossfade makes skipNext fade from the first player into a new one instead of
        // switching at once.
        setting("pref_key_crossfade_duration", 5);
        queue("1,2,3", 0);
        startService();
        playing();
        FadingMediaPlayer first = FadingMediaPlayer.getCurrent();
        LithiumMusicService.skipNext();
        deliver();
        assertTrue(LithiumMusicService.isFading());
        // Cancelling ends the old player at once and leaves the new one at full volume. The later
        // setVolume must still take effect, so nothing from the fade keeps overriding the volume.
        LithiumMusicService.cancelFadeService();
        deliver();

        assertFalse(LithiumMusicService.isFading());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(1f, shadowOf(FadingMediaPlayer.getCurrent()).getLeftVolume(), 0.001f);
        assertEquals("Open Sky", title());
        LithiumMusicService.setVolume(40);
        deliver();
        assertEquals(0.4f, shadowOf(FadingMediaPlayer.getCurrent()).getLeftVolume(), 0.001f);
    }

    @Test
    public void crossfadeHandsOverToTheNextTrackBeforeTheEnd() throws Exception {
        setting("pref_key_crossfade_duration", 5);
        queue("1,2,3", 0);
        startService();
        playing();
        FadingMediaPlayer first = FadingMediaPlayer.getCurrent();
        // With a 5 s crossfade, the hand-over starts shortly before the first track ends. At 178 s
        // the next title is already current while the first player still sounds.
        listen(178);
        idle();
        assertEquals("Open Sky", title());
        assertTrue(LithiumMusicService.isFading());
        assertTrue(shadowOf(first).isReallyPlaying());

        // Six seconds outlast the 5 s fade; after that the old player is released and the new one
        // is at full volume.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertFalse(LithiumMusicService.isFading());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(1f, shadowOf(FadingMediaPlayer.getCurrent()).getLeftVolume(), 0.001f);
        assertTrue(audible());
    }

    @Test
    public void focusLossPausesAndItsReturnResumes() {
        queue("1,2,3", 0);
        startService();
        playing();
        AudioManager.OnAudioFocusChangeListener focus = focusListener();
        // A permanent loss pauses, and a later gain resumes the playback that the loss paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(audible());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(audible());
        assertTrue(LithiumMusicService.isPlaying());
    }

    @Test
    public void aDuckLowersTheVolumeUntilTheAppAsksForFocusAgain() {
        queue("1,2,3", 0);
        startService();
        playing();
        // A duck drops the volume to 0.1 but keeps playing; full volume returns only once
        // requestFocusGain is delivered.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(FadingMediaPlayer.getCurrent()).getLeftVolume(), 0.001f);
        assertTrue(audible());
        LithiumMusicService.requestFocusGain();
        deliver();

        assertEquals(1f, shadowOf(FadingMediaPlayer.getCurrent()).getLeftVolume(), 0.001f);
        assertTrue(audible());
    }

    @Test
    public void randomTrackPlaysARowOfTheQueue() {
        PlaybackQueue queue = queue("1,2,3,4,5,6,7,8", 0);
        startService();
        // Whichever of the eight rows is picked, the service's currentTrack must be the same
        // object the queue reports as current, so the pick also moves the queue.
        LithiumMusicService.playRandom();
        deliver();

        assertTrue(audible());
        assertSame(queue.getCurrent(), LithiumMusicService.currentTrack);
    }

    @Test
    public void skipToPlaysTheWidgetRow() {
        queue("1,2,3", 0);
        startService();
        // SKIPTO takes the row from EXTRA_PL_POSITION, the way the widget sends it.
        send(command("SKIPTO").putExtra(LithiumMusicService.EXTRA_PL_POSITION, 2));
        deliver();

        assertEquals("Quiet Harbour", title());
        assertTrue(audible());
    }

    @Test
    public void theQueueAdvancesAtTheEndOfATrackAndStopsAtItsEnd() {
        queue("1,2", 0);
        startService();
        playing();
        // 183 s passes the end of the first track, so the queue moves to row 1. Another 205 s
        // passes the end of that last row, and with no repeat set playback stops.
        ShadowLooper.idleMainLooper(183, TimeUnit.SECONDS);
        assertEquals("Open Sky", title());
        assertTrue(audible());

        ShadowLooper.idleMainLooper(205, TimeUnit.SECONDS);
        assertFalse(LithiumMusicService.isPlaying());
        assertFalse(audible());
    }

    @Test
    public void screenOffOpensThePlayerWhileAudible() {
        // The player is opened on screen-off only with the override lock setting on and while
        // sound plays.
        setting("pref_key_override_lock", true);
        queue("1,2,3", 0);
        startService();
        playing();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PagerActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void voiceAnnouncesTheNextTrackWhileThePlayerHolds() {
        queue("1,2,3", 0);
        TextToSpeech tts = voiceReady();
        playing();
        assertTrue(audible());
        LithiumMusicService.skipNext();
        // skipNext only queues a start intent, so the test delivers it by hand. It then runs a
        // single main looper task to catch the moment the next title is spoken, before that track
        // starts.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        shadowOf(Looper.getMainLooper()).runOneTask();

        assertEquals("Open Sky", shadowOf(tts).getLastSpokenText());
        assertEquals("Morning Light", title());
        // While the voice speaks the next title, the old track stays current and silent. Idling
        // lets the announcement finish and the new track play.
        assertFalse(audible());
        idle();
        assertEquals("Open Sky", title());
        assertTrue(audible());
    }

    @Test
    public void aSourceThatFailsToOpenSkipsToTheNextWithAToast() {
        queue("1,2,3", 0);
        // Setting row 1's data source now throws, so opening that track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, uris.get(1)), new IllegalArgumentException("unreadable"));
        startService();
        playing();
        LithiumMusicService.skipNext();
        deliver();

        // The failure shows the playback-file toast, and the service skips straight on to row 2.
        assertEquals(app.getString(R.string.error_playback_file), ShadowToast.getTextOfLatestToast());
        assertEquals("Quiet Harbour", title());
        assertTrue(audible());
    }

    @Test
    public void teardownReleasesPlayersFocusAndNotification() {
        queue("1,2,3", 0);
        startService();
        playing();
        // onTaskRemoved only asks the service to stop itself; the release checked below happens
        // once the controller destroys the service.
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();

        assertFalse(LithiumMusicService.isRunning());
        assertNull(FadingMediaPlayer.getCurrent());
        assertTrue(shadowOf(service).isForegroundStopped());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener handed back when focus is abandoned is the service object itself, which is
        // therefore the focus listener.
        assertSame(service, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void playsAreCountedAndStreamsRemembered() {
        queue("1,2,3", 0);
        startService();
        PlaybackQueue.getInstance().playAt(2);
        deliver();
        // Playing row 2 twice still gives a single entry in the spec, written as that id in
        // parentheses.
        PlaybackQueue.getInstance().playAt(2);
        deliver();
        String counted = "(" + TrackLibrary.idOf(uris.get(2)) + ")";
        assertEquals(counted, FavouritesManager.getInstance().getTopIdsSpec());

        Uri stream = Uri.parse("http://127.0.0.1:8000/live.mp3");
        // The stream is registered as a source and then played through a bare Track that carries
        // only its Uri.
        TrackLibrary.addSource(app, stream, 3600000);
        Track online = new Track();
        online.setUri(stream);
        LithiumMusicService.play(online);
        deliver();
        assertTrue(audible());
        boolean remembered = false;
        // The stream's address must show up among the cached stream entries, while the play count
        // spec stays unchanged: streams are remembered but not counted.
        for (TextItem item : StreamCache.INSTANCE.getEntries()) remembered |= stream.toString().equals(item.getText());
        assertTrue(remembered);
        assertEquals(counted, FavouritesManager.getInstance().getTopIdsSpec());
    }
}
