/*
 * Covers the rules behind playback order and transitions: repeat and shuffle at the queue's end,
 * when a crossfade is used or skipped, how a seek is clamped before a fade, how audio focus
 * interacts with pause and ducking, how unreadable, forbidden and failing sources move the queue
 * on or stop it, and when announcements and play counts happen. The timings rest on the first
 * queued track ending at 182 s and the second at 204 s, so idling past those lengths ends them.
 */
package com.sysatra.lithiumplayer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.data.FavouritesManager;
import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.util.FadingMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The rules playback rests on: repeat and shuffle order, the crossfade hand-over, focus, errors. */
public class PlaybackRulesTest extends PlaybackTestBase {

    @Test
    public void repeatAllWrapsToTheFirstTrackAndRepeatOneReplaysIt() throws Exception {
        // Row 1 is the last row. Under repeat ALL, its end after 205 s wraps back to row 0.
        PlaybackQueue queue = queue("1,2", 1);
        queue.setRepeatMode(PlaybackQueue.RepeatMode.ALL);
        startService();
        playing();
        listen(205);
        assertEquals("Morning Light", title());
        assertTrue(audible());

        // With repeat switched to ONE mid-track, row 0 plays again when it ends at 183 s, and the
        // queue position stays 0.
        queue.setRepeatMode(PlaybackQueue.RepeatMode.ONE);
        listen(183);
        assertEquals("Morning Light", title());
        assertEquals(0, PlaybackQueue.getPosition());
        assertTrue(audible());
    }

    @Test
    public void shuffleGoesOnPastTheLastRow() throws Exception {
        PlaybackQueue queue = queue("1,2", 1);
        // Under shuffle, ending the last row does not stop playback; the service follows whichever
        // row the queue made current.
        queue.setShuffle(true);
        startService();
        playing();
        listen(205);

        assertTrue(audible());
        assertSame(queue.getCurrent(), LithiumMusicService.currentTrack);
    }

    @Test
    public void theFirstTrackStartsAtFullVolumeAndSkipsWaitForTheFade() {
        setting("pref_key_crossfade_duration", 5);
        queue("1,2,3", 0);
        startService();
        playing();
        // The very first track has nothing to fade from, so it starts at full volume with no fade.
        assertFalse(LithiumMusicService.isFading());
        assertEquals(1f, shadowOf(FadingMediaPlayer.getCurrent()).getLeftVolume(), 0.001f);

        // The second skip arrives while the first fade runs and is not acted on, so row 1 stays
        // current.
        LithiumMusicService.skipNext();
        deliver();
        LithiumMusicService.skipNext();
        deliver();
        assertEquals("Open Sky", title());
        // Halfway, at 2500 ms of the 5000 ms fade, the new player is at 0.5 volume, within 0.05.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(0.5f, shadowOf(FadingMediaPlayer.getCurrent()).getLeftVolume(), 0.05f);
    }

    @Test
    public void aTrackThatEndedOnItsOwnLeavesTheNextFreshStartAtFullVolume() {
        queue("1,2,3", 0);
        startService();
        playing();
        // After 183 s the first track has ended by itself and row 1 plays; crossfade is set only
        // after that.
        ShadowLooper.idleMainLooper(183, TimeUnit.SECONDS);
        setting("pref_key_crossfade_duration", 5);
        // Pausing and then starting row 2 must not fade from the paused player: the new track
        // starts fresh.
        LithiumMusicService.toggle();
        deliver();
        PlaybackQueue.getInstance().playAt(2);
        deliver();

        assertEquals("Quiet Harbour", title());
        assertFalse(LithiumMusicService.isFading());
    }

    @Test
    public void aSeekStopsShortOfTheCrossfadeAndStopFadesOut() {
        setting("pref_key_crossfade_duration", 5);
        queue("1,2,3", 0);
        startService();
        playing();
        LithiumMusicService.seek(180000);
        deliver();
        // The 180000 ms target is clamped to the 182000 ms length minus the 5000 ms fade minus a
        // further 1100 ms, which is 175900 ms. That puts the position before the fade's starting
        // point.
        assertEquals(182000 - 5000 - 1100, FadingMediaPlayer.getCurrent().getCurrentPosition());

        FadingMediaPlayer player = FadingMediaPlayer.getCurrent();
        // With a crossfade set, STOP fades the player out: it still plays right after, and is
        // released only once 6 s have outlasted the 5 s fade.
        send(command("STOP"));
        assertTrue(shadowOf(player).isReallyPlaying());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aSeekWhilePausedIsAppliedOnResume() {
        queue("1,2,3", 0);
        startService();
        playing();
        LithiumMusicService.toggle();
        deliver();
        // A seek made while paused is kept and applied when the toggle resumes.
        LithiumMusicService.seek(50000);
        deliver();
        LithiumMusicService.toggle();
        deliver();

        assertTrue(audible());
        assertEquals(50000, FadingMediaPlayer.getCurrent().getCurrentPosition());
    }

    @Test
    public void focusComesBackWithoutResumingWhatWasPausedAndDucksWaitWhileTheAppIsSeen() {
        queue("1,2,3", 0);
        startService();
        playing();
        // With the app marked as in the foreground, a duck is ignored and the volume stays at 1.
        BaseActivity.inForeground = true;
        AudioManager.OnAudioFocusChangeListener focus = focusListener();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(1f, shadowOf(FadingMediaPlayer.getCurrent()).getLeftVolume(), 0.001f);

        LithiumMusicService.toggle();
        deliver();
        // The user had already paused, so a transient loss followed by a gain must not start
        // playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(audible());
    }

    @Test
    public void aFocusLossShowsPausedAndAResumeTakesTheFocusBack() {
        setting("pref_key_crossfade_duration", 5);
        queue("1,2,3", 0);
        startService();
        playing();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A transient loss shows the play icon in the notification, and the gain brings back both
        // sound and the pause icon.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertEquals(R.drawable.ic_play, shadowOf(manager).getNotification(6661980).actions[1].getIcon().getResId());
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertTrue(audible());
        assertEquals(R.drawable.ic_pause, shadowOf(manager).getNotification(6661980).actions[1].getIcon().getResId());

        // After a permanent loss the service stops playing. A later toggle has to ask for focus
        // again, which shows as a new focus request object.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(LithiumMusicService.isPlaying());

        Object lost = shadowOf(audio).getLastAudioFocusRequest();
        LithiumMusicService.toggle();
        deliver();
        assertTrue(audible());
        assertTrue(LithiumMusicService.isPlaying());
        assertNotSame(lost, shadowOf(audio).getLastAudioFocusRequest());

        FadingMediaPlayer held = FadingMediaPlayer.getCurrent();
        // Once focus is lost, starting row 2 does not crossfade from the held player despite the 5
        // s setting; the old player is ended at once.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        PlaybackQueue.getInstance().playAt(2);
        deliver();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(held).getState());
        assertFalse(LithiumMusicService.isFading());
    }

    @Test
    public void anUnreadableTrackIsSkippedAndAForbiddenOneStopsAlsoAtStartUp() {
        queue("1,2,3", 0);
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, uris.get(1)), new IOException("gone"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, uris.get(0)), new SecurityException("denied"));
        startService();
        // Row 1 throws IOException and row 0 SecurityException when opened. Skipping from row 0
        // passes over row 1 to row 2 and shows the access-file toast.
        LithiumMusicService.skipNext();
        deliver();
        assertEquals(app.getString(R.string.error_access_file), ShadowToast.getTextOfLatestToast());
        assertEquals("Quiet Harbour", title());

        // A forbidden source stops playback instead of being skipped over, so row 2's title stays
        // current.
        LithiumMusicService.skipNext();
        deliver();
        assertFalse(LithiumMusicService.isPlaying());
        assertEquals("Quiet Harbour", title());
    }

    @Test
    public void anUnreadableTrackAtStartUpLoadsTheNextSilentlyAndUnderRepeatOneStops() {
        PlaybackQueue queue = queue("1,2,3", 0);
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, uris.get(0)), new IOException("gone"));
        // Row 0 fails at start-up, so the service loads row 1 in its place without starting sound.
        startService();
        assertEquals("Open Sky", title());
        assertFalse(LithiumMusicService.isPlaying());
        assertFalse(audible());

        // Under repeat ONE the failing row 0 is not passed over to the next row; playback stays
        // stopped.
        queue.setRepeatMode(PlaybackQueue.RepeatMode.ONE);
        queue.playAt(0);
        deliver();
        assertFalse(LithiumMusicService.isPlaying());
    }

    @Test
    public void anErrorWhilePlayingIsToldAndTheQueueMovesOn() {
        queue("1,2,3", 0);
        // Each of the first two tracks reports an unknown media error 10 s into playback.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(app, uris.get(0))).scheduleErrorAtOffset(10000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(app, uris.get(1))).scheduleErrorAtOffset(10000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        startService();
        playing();
        // At 11 s, row 0's error has fired: the media player error toast shows and row 1 plays.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);

        assertEquals(app.getString(R.string.toast_mediaplayer_error), ShadowToast.getTextOfLatestToast());
        assertEquals("Open Sky", title());
        assertTrue(audible());

        // with a crossfade set too
        setting("pref_key_crossfade_duration", 5);
        // Row 1's error at 10 s also moves the queue on to row 2 when a crossfade length is set.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals("Quiet Harbour", title());
        assertTrue(audible());
    }

    @Test
    public void aFailingLastTrackEndsTheQueueWithoutRepeat() throws Exception {
        queue("1,2", 0);
        // Row 1 cannot be opened. When row 0 ends at 183 s, the queue moves to it, shows the
        // playback-file toast and, as this is the last row without repeat, goes silent with the
        // position left at 1.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, uris.get(1)), new IllegalArgumentException("unreadable"));
        startService();
        playing();
        listen(183);

        assertEquals(app.getString(R.string.error_playback_file), ShadowToast.getTextOfLatestToast());
        assertEquals(1, PlaybackQueue.getPosition());
        assertFalse(audible());
    }

    @Test
    public void screenOffLeavesThePlayerClosedWhenTheAppAsksSo() {
        setting("pref_key_override_lock", true);
        queue("1,2,3", 0);
        startService();
        playing();
        // The app's suppress flag blocks the screen-off launch even with the override setting on
        // and sound playing.
        LithiumMusicService.suppressScreenOffLaunch = true;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();

        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void nextStartsOverWhenTheLastPlayedTrackIsGoneFromTheLibrary() {
        // Id 999 is not in the library, so the saved row 2 cannot be found and next starts over
        // from row 0.
        queue("1,2,999", 2);
        startService();
        LithiumMusicService.skipNext();
        deliver();

        assertEquals("Morning Light", title());
    }

    @Test
    public void nextMovesOnUnderRepeatOne() {
        // Repeat ONE governs only a track that ends by itself; an explicit next still moves to row
        // 1.
        queue("1,2,3", 0).setRepeatMode(PlaybackQueue.RepeatMode.ONE);
        startService();
        playing();
        LithiumMusicService.skipNext();
        deliver();

        assertEquals("Open Sky", title());
        assertTrue(audible());
    }

    @Test
    public void theStartUpRestoreIsNeitherAnnouncedNorCountedAsAPlay() {
        queue("1,2,3", 1);
        TextToSpeech tts = voiceReady();
        // Restoring row 1 at start-up neither speaks its title nor adds it to the play counts,
        // which stay the empty spec "()".
        LithiumMusicService.startupService();
        deliver();

        assertEquals("Open Sky", title());
        assertNull(shadowOf(tts).getLastSpokenText());
        assertEquals("()", FavouritesManager.getInstance().getTopIdsSpec());
    }

    @Test
    public void theAnnouncementSaysItsPartsApart() {
        // With artist and album switched on as well, the announcement joins artist, title and
        // album with commas, in that order.
        setting("pref_key_voice_announce_artist", true);
        setting("pref_key_voice_announce_album", true);
        queue("1,2,3", 0);
        TextToSpeech tts = voiceReady();
        PlaybackQueue.getInstance().playAt(1);
        deliver();

        assertEquals("Aurora Fields, Open Sky, First Steps", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void withNothingToAnnounceTheTrackStartsAtOnce() {
        // With the title switched off nothing is spoken, and the track starts at once instead of
        // waiting for speech.
        setting("pref_key_voice_announce_title", false);
        queue("1,2,3", 0);
        TextToSpeech tts = voiceReady();
        PlaybackQueue.getInstance().playAt(1);
        deliver();

        assertNull(shadowOf(tts).getLastSpokenText());
        assertEquals("Open Sky", title());
        assertTrue(audible());
    }

    @Test
    public void theFirstAnnouncedTrackPlaysAfterStartingOnAnEmptyQueue() {
        TextToSpeech tts = voiceReady();
        ArrayList<Track> tracks = new ArrayList<Track>();
        Cursor cursor = MediaQueries.getTracksByIds(app, "1,2");
        while (cursor.moveToNext()) tracks.add(Track.fromCursor(cursor));
        cursor.close();
        // replaceTracks fills the queue while nothing is playing; the first announced track must
        // still start once it is delivered.
        PlaybackQueue.getInstance().replaceTracks(tracks, true);
        PlaybackQueue.getInstance().playAt(1);
        deliver();

        assertEquals("Open Sky", shadowOf(tts).getLastSpokenText());
        assertEquals("Open Sky", title());
        assertTrue(audible());
    }
}
