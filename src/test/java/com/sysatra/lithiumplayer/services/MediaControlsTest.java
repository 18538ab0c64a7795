/*
 * Checks the routes by which the system reaches the playback service from outside: the foreground
 * notification's content and action intents, the RemoteControlClient that feeds the lock screen,
 * the becoming-noisy broadcast, and media button broadcasts handled by MusicIntentReceiver. The
 * notification's saved pending intents are replayed through send() to show that each button drives
 * the service, and the wrapper's private fields are read by reflection.
 */
package com.sysatra.lithiumplayer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.KeyEvent;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.ui.remotecontrol.MusicIntentReceiver;
import com.sysatra.lithiumplayer.ui.remotecontrol.RemoteControlClient;
import com.sysatra.lithiumplayer.util.FadingMediaPlayer;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The notification, the lock-screen controls and the media keys, as the system hands them on. */
public class MediaControlsTest extends PlaybackTestBase {

    @Test
    public void theNotificationShowsTheTrackAndItsButtonsDriveTheService() {
        queue("1,2,3", 0);
        startService();
        playing();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Morning Light", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Aurora Fields", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Judged by the sends below, the actions run back, play-pause, next; index 1 shows the
        // pause icon while sound plays.
        assertEquals(R.drawable.ic_pause, shown.actions[1].getIcon().getResId());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PagerActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1, opens.getIntExtra(PagerActivity.EXTRA_PAGE, 0));

        // The pause button pauses but keeps the notification, reposting it under the same id with
        // the play icon.
        send(shadowOf(shown.actions[1].actionIntent).getSavedIntent());
        assertFalse(audible());
        assertFalse(shadowOf(service).getNotificationShouldRemoved());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(R.drawable.ic_play, shadowOf(manager).getNotification(6661980).actions[1].getIcon().getResId());

        // These intents come from the first notification, although it has since been reposted, so
        // the button intents must stay valid across updates. Next, then play, brings up row 1.
        send(shadowOf(shown.actions[2].actionIntent).getSavedIntent());
        send(shadowOf(shown.actions[1].actionIntent).getSavedIntent());
        assertEquals("Open Sky", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Back from early in row 1 returns to row 0 and keeps playing.
        send(shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        assertEquals("Morning Light", title());
        assertTrue(audible());
    }

    @Test
    public void theLockScreenGetsTheTrackAndThePlayState() {
        queue("1,2,3", 1);
        startService();
        playing();
        // The platform client sits behind the service's private wrapper. Its metadata Bundle is
        // keyed by each metadata key number written as a string.
        RemoteControlClient remote = ReflectionHelpers.getField(service, "remoteControl");
        android.media.RemoteControlClient client = (android.media.RemoteControlClient) remote.getClientObject();
        Bundle metadata = ReflectionHelpers.getField(client, "mMetadata");
        assertEquals("Open Sky", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE)));
        assertEquals("Aurora Fields", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ARTIST)));
        assertEquals("First Steps", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ALBUM)));
        assertEquals(204000L, metadata.getLong(String.valueOf(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        assertEquals(android.media.RemoteControlClient.PLAYSTATE_PLAYING, (int) ReflectionHelpers.getField(client, "mPlaybackState"));

        send(command("PAUSE"));
        // PAUSE must update the lock-screen play state as well as the player.
        assertEquals(android.media.RemoteControlClient.PLAYSTATE_PAUSED, (int) ReflectionHelpers.getField(client, "mPlaybackState"));
    }

    @Test
    public void unpluggedHeadphonesPausePlayback() {
        queue("1,2,3", 0);
        startService();
        // The service is reported as running before the noisy broadcast. idle() lets the receiver
        // act, and deliver() hands any resulting command to the service.
        running();
        playing();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        deliver();
        assertFalse(audible());

        // unplugged again while paused: the next track still starts alone, at full volume
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        deliver();
        // Crossfade is switched on only now. The check is that a fresh start after a pause does
        // not fade in, even with a fade length set.
        setting("pref_key_crossfade_duration", 5);
        PlaybackQueue.getInstance().playAt(2);
        deliver();
        assertEquals("Quiet Harbour", title());
        assertFalse(LithiumMusicService.isFading());
        assertEquals(1f, shadowOf(FadingMediaPlayer.getCurrent()).getLeftVolume(), 0.001f);
    }

    @Test
    public void eachMediaKeyBecomesItsCommandOnKeyDownWhileTheServiceRuns() {
        // Before running(), ActivityManager lists no service, so this key press starts nothing.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertNull(shadowOf(app).getNextStartedService());
        running();
        // keys and actions are parallel arrays: the key at index i must yield the action at index
        // i. HEADSETHOOK and PLAY_PAUSE both map to TOGGLE.
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_STOP};
        String[] actions = {"PLAY", "SKIPNEXT", "SKIPBACK", "PAUSE", "TOGGLE", "TOGGLE", "STOP"};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            Intent sent = shadowOf(app).getNextStartedService();
            assertEquals("com.sysatra.lithiumplayer." + actions[i], sent.getAction());
            assertEquals(LithiumMusicService.class.getName(), sent.getComponent().getClassName());
        }
        // Only ACTION_DOWN counts; a key-up starts nothing.
        app.sendBroadcast(buttonIntent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** What ActivityManager reports while the service runs. */
    private void running() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, LithiumMusicService.class);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The reported list of running services is replaced by this single entry.
        shadowOf(manager).setServices(Collections.singletonList(info));
    }

    private void key(int code) {
        // Idling lets the broadcast reach the receiver before the test reads the started service.
        app.sendBroadcast(buttonIntent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        idle();
    }

    private Intent buttonIntent(KeyEvent event) {
        // The explicit component sends the intent straight to MusicIntentReceiver, with the key
        // event in EXTRA_KEY_EVENT.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MusicIntentReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, event);
    }
}
