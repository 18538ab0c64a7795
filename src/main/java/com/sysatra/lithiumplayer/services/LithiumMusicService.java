/*
 * Runs music playback as an Android service that is driven by intents. The static helpers, such as
 * play, toggle, seek and skipNext, send an action string to onStartCommand, which dispatches it. A
 * track goes through prepareTrack, which may wait for a TTS announcement and then resume in
 * onDone. From there startPlayback and createPlayer build a FadingMediaPlayer and prepare it
 * asynchronously, and onPrepared starts it when isPlaying is set, raises the foreground
 * notification and refreshes the remote control client. onCompletion advances the queue. Static
 * fields hold the shared playback state (track, flags, position in ms, duration) that the rest of
 * the app reads. broadcastPlaybackState needs instance, which is set in onCreate and cleared in
 * onDestroy.
 */
package com.sysatra.lithiumplayer.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.data.FavouritesManager;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.data.StreamCache;
import com.sysatra.lithiumplayer.equalizer.EqualizerManager;
import com.sysatra.lithiumplayer.equalizer.GenrePresetMapper;
import com.sysatra.lithiumplayer.equalizer.SpectrumAnalyzer;
import com.sysatra.lithiumplayer.equalizer.VisualizerController;
import com.sysatra.lithiumplayer.model.EqualizerPreset;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.ui.remotecontrol.MusicIntentReceiver;
import com.sysatra.lithiumplayer.ui.remotecontrol.RemoteControlClient;
import com.sysatra.lithiumplayer.ui.remotecontrol.RemoteControlHelper;
import com.sysatra.lithiumplayer.ui.remotecontrol.RemoteControlRegistry;
import com.sysatra.lithiumplayer.util.AndroidUtils;
import com.sysatra.lithiumplayer.util.DisplayUtils;
import com.sysatra.lithiumplayer.util.FadingMediaPlayer;
import com.sysatra.lithiumplayer.util.RectFUtils;
import com.sysatra.lithiumplayer.util.speech.TtsManager;
import com.sysatra.lithiumplayer.views.NotificationViews;

import java.io.IOException;

/**
 * The service is the listener for its own players, for audio focus changes, for the TTS announcer
 * and for genre-to-preset changes, so all of those callbacks arrive here.
 */
public class LithiumMusicService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, TtsManager.TtsListener,
        GenrePresetMapper.MappingListener {

    /**
     * Set in onCreate and cleared in onDestroy. broadcastPlaybackState sends through it, and the
     * position and duration getters return 0 while it is null.
     */
    protected static LithiumMusicService instance;
    /**
     * Each key is the simple class name plus a suffix, for example
     * "LithiumMusicService.key_track".
     */
    public static final String EXTRA_TRACK = LithiumMusicService.class.getSimpleName() + ".key_track";
    public static final String EXTRA_URI = LithiumMusicService.class.getSimpleName() + ".key_uri";
    public static final String EXTRA_POSITION = LithiumMusicService.class.getSimpleName() + ".key_position";
    public static final String EXTRA_VOLUME = LithiumMusicService.class.getSimpleName() + ".key_volume";
    public static final String EXTRA_PL_POSITION = LithiumMusicService.class.getSimpleName() + ".key_pl_position";
    public static final String EXTRA_STATE = LithiumMusicService.class.getSimpleName() + ".key_state";
    /**
     * isPlaying is the intended play state that broadcastPlaybackState announces, not the player's
     * own state. isFading is set from outside through setFading, and while it is true the skip,
     * play and random commands are ignored.
     */
    private static boolean isPlaying, isFading;
    public static Track currentTrack;
    /**
     * When true, ScreenOffReceiver does not bring the player screen forward when the screen goes
     * off.
     */
    public static boolean suppressScreenOffLaunch = false;
    /**
     * Copied from the prepared player's fade-disabled flag in onPrepared.
     */
    public static boolean isRemoteStream = false;
    /**
     * Package-visible because StartForegroundTask calls setActive on it after going foreground.
     */
    ServiceCallbacks foregroundHelper;
    /**
     * resumeOnPrepare is kept for onDone. resumeAfterFocusLoss makes the next focus gain restart
     * playback. hasError blocks pause and resume until a prepare succeeds. started keeps STARTUP
     * from repeating the restore that onCreate does.
     */
    private boolean hasAudioFocus, resumeOnPrepare, ducked = false, resumeAfterFocusLoss, hasError = false, started = false;
    /**
     * The start position from the last prepareTrack call. onDone and the restore paths in PLAY and
     * toggle read it.
     */
    private long startPosition;
    private AudioManager audioManager;
    private RemoteControlClient remoteControl;
    private ComponentName mediaButtonReceiver;
    private static boolean isPreparing = false;
    /**
     * The buffering percent of a fade-disabled player, or -1 for any other player.
     */
    private static int bufferPercent = -1;
    /**
     * In milliseconds. Skip-back compares it with 5000 to choose between the previous track and
     * restarting this one.
     */
    public static int playbackPosition = 0;
    private static int trackDuration = 0;
    private float volume = 1.0f;

    @Override
    public void onCreate() {
        // The stored setting is the on-screen slider's position (0..100); the slider sets the volume
        // on its logarithmic scale, so the same scale restores it.
        volume = RectFUtils.computeLogFactor(100f, AppSettings.getInstance().onscreenVolume);
        // Cleared first so nothing reads an earlier instance's track before the queue's current
        // track is restored below.
        currentTrack = null;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mediaButtonReceiver = new ComponentName(this, MusicIntentReceiver.class);
        // Reset on each service start; onPrepared compares this counter with 1 when deciding
        // whether to start a URI track.
        FadingMediaPlayer.activeSessionId = 0;
        TtsManager.addListener(this);
        FadingMediaPlayer.setMasterVolume(volume);
        GenrePresetMapper.getInstance().setListener(this);
        // The mapper reports changes through onMappingsChanged, so the listener is set before the
        // rebuild.
        GenrePresetMapper.getInstance().rebuildFromMediaStore(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenOffReceiver();
        // onDestroy unregisters this receiver.
        registerReceiver(screenReceiver, intentFilter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            foregroundHelper = new NoOpServiceCallbacks();
        } else {
            foregroundHelper = new NoOpServiceCallbacks();
        }

        // The helper must be attached before it is used (a failed restore below stops playback,
        // which uses it); onDestroy releases it.
        foregroundHelper.attach(this);
        instance = this;
        // Any player still held is dropped, so the restore below builds a new one.
        FadingMediaPlayer.releaseCurrentInstance();
        currentTrack = PlaybackQueue.getInstance().getCurrent();
        trackDuration = currentTrack == null ? 0 : (int)currentTrack.getDuration();
        // Reads the position that savePosition stored, and uses 0 when the queue has no current
        // track.
        playbackPosition = currentTrack == null ? 0 : MainApp.getPreferences().getInt("pref_key_last_playback_position", 0);
        // Loads the track paused at the saved position. Because resumeOnPrepare is false, there is
        // no TTS announcement and no play is recorded.
        if(currentTrack != null)
            prepareTrack(currentTrack, playbackPosition, false);
        // Marks the restore as done, so a later STARTUP command skips it.
        started = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent runs no command.
        if (intent != null) {
            if ("com.sysatra.lithiumplayer.SEEK".equals(intent.getAction())) {
                // A missing position extra gives -1, which is ignored.
                int pos = intent.getIntExtra(EXTRA_POSITION, -1);
                if (pos >= 0) {
                    seekToPosition(pos);
                }
            } else if ("com.sysatra.lithiumplayer.VOLUME".equals(intent.getAction())) {
                 // The 0..100 extra is mapped linearly, so 50 gives 0.5 and the default of 100
                 // gives 1.0.
                 FadingMediaPlayer.setMasterVolume(intent.getIntExtra(EXTRA_VOLUME, 100) / 100f);
            } else if (!isFading && "com.sysatra.lithiumplayer.SKIPNEXT".equals(intent.getAction())) {
                // Passing isPlaying keeps the current state: a paused player loads the next track
                // paused.
                prepareTrack(PlaybackQueue.getInstance().next(true), 0, isPlaying);
            } else if (!isFading && "com.sysatra.lithiumplayer.SKIPBACK".equals(intent.getAction())) {
                // Goes back a track only within the first 5 s. At 3200 ms the previous track
                // loads; at 12000 ms the current track seeks to 0.
                if (playbackPosition < 5000) {
                    prepareTrack(PlaybackQueue.getInstance().previous(true), 0, isPlaying);
                } else {
                    seekToPosition(0);
                }
            } else if (!isFading && "com.sysatra.lithiumplayer.PLAY".equals(intent.getAction())) {
                // Tries in order: a track extra, then a URI extra, then a restore of the
                // remembered track, then a resume of the loaded player.
                Track track = (Track) intent.getSerializableExtra(EXTRA_TRACK);
                if (track != null) {
                    // isPlaying is set before preparing, so onPrepared starts the player and TTS
                    // onStart sees a play in progress.
                    broadcastPlaybackState(true);
                    playTrack(track);
                } else {
                    Uri uri = intent.getParcelableExtra(EXTRA_URI);
                    if (uri != null) {
                        playUri(uri);
                    }
                    else if (FadingMediaPlayer.getCurrent() == null && currentTrack != null) { //restore
                        // This path starts the player directly, so an announcement that is still
                        // speaking is stopped.
                        TtsManager.getInstance().stop();
                        startPlayback(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currentTrack.getAudioId()), currentTrack, startPosition, true);
                    } else if (FadingMediaPlayer.getCurrent() != null) {
                        // A loss for good never gives the focus back, so a resume asks for it.
                        requestAudioFocus();
                        broadcastPlaybackState(true);
                        FadingMediaPlayer.startCurrent();
                        // 6661980 is the one notification id used for the player notification
                        // everywhere in the service.
                        startForegroundTask(6661980, FadingMediaPlayer.getCurrent().getMediaItem());
                        updateMediaSession(true);
                    }
                }
            } else if ("com.sysatra.lithiumplayer.PAUSE".equals(intent.getAction())) {
                pausePlayback(true);
            } else if ("com.sysatra.lithiumplayer.STOP".equals(intent.getAction())) {
                stopPlayback();
            } else if ("com.sysatra.lithiumplayer.TOGGLE".equals(intent.getAction())) {
                togglePlayback(true);
            } else if ("com.sysatra.lithiumplayer.TOGGLE_NOTIFICTN".equals(intent.getAction())) {
                togglePlayback(false);
            } else if ("com.sysatra.lithiumplayer.CANCELFADE".equals(intent.getAction())) {
                cancelFade();
            } else if ("com.sysatra.lithiumplayer.STARTUP".equals(intent.getAction())) {
                // Repeats the onCreate restore only while started is false.
                if (!started) { //only run if service hasn't started
                    FadingMediaPlayer.releaseCurrentInstance();
                    currentTrack = PlaybackQueue.getInstance().getCurrent();
                    trackDuration = currentTrack != null ? (int) currentTrack.getDuration() : 0;
                    playbackPosition = currentTrack == null ? 0 : MainApp.getPreferences().getInt("pref_key_last_playback_position", 0);
                    if (currentTrack != null)
                        prepareTrack(currentTrack, playbackPosition, false);
                    started = true;
                }
            } else if (!isFading && "com.sysatra.lithiumplayer.RANDOMTRACK".equals(intent.getAction())) {
                // Unlike skip, a random pick always starts playing.
                prepareTrack(PlaybackQueue.getInstance().pickRandom(true), 0, true);
            } else if ("com.sysatra.lithiumplayer.DISMISSNOTFCN".equals(intent.getAction())) {
                AndroidUtils.cancelNotification(this, 6661980);
            } else if ("com.sysatra.lithiumplayer.SKIPTO".equals(intent.getAction())) {
                // Without the extra, -1 is passed to the queue.
                PlaybackQueue.getInstance().playAt(intent.getIntExtra(EXTRA_PL_POSITION, -1));
            } else if ("com.sysatra.lithiumplayer.DUCKFOCUSGAIN".equals(intent.getAction())) {
                // A duck clears hasAudioFocus, so the request goes through, and the GAIN branch
                // then restores the setting volume.
                if (ducked) {
                    requestAudioFocus();
                }
            }
        }
        // Each command is handled inline, so the service's result is just the base class default.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Focus is requested before every new player. The seek is stored on the player for it to apply
     * later, because seeking is not possible before prepare.
     */
    private FadingMediaPlayer createPlayer(long seekTo) {
        requestAudioFocus();
        FadingMediaPlayer.releaseIdle();
        FadingMediaPlayer player = new FadingMediaPlayer(getApplicationContext());
        // A partial wake lock keeps the CPU running while the player plays with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);

        player.setPendingSeek(seekTo);
        return player;
    }

    @Override
    public void onDestroy() {
        // The TTS listener is removed first, so a late onDone cannot start a new player during
        // teardown.
        TtsManager.removeListener(this);
        FadingMediaPlayer.releaseAll();
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Any failure while abandoning focus is ignored so that teardown continues.
        try { mgr.abandonAudioFocus(this); } catch (Exception e) {}
        // true removes the notification and marks the remote control client paused.
        releaseResources(true);
        VisualizerController.pauseVisualizer();
        FavouritesManager.getInstance().scheduleSave();
       try { unregisterReceiver(screenReceiver); } catch (Exception e) {}
        RemoteControlRegistry.unregister(audioManager, mediaButtonReceiver);
        foregroundHelper.release();
        // Cleared last; after this the position and duration getters return 0 and isRunning is
        // false.
        instance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: clients talk to it through startService intents, never by binding.
        return null;
    }

    /**
     * Does nothing while focus is held. When focus is granted, this runs the GAIN branch, which
     * restores the setting volume. The caller starts what it plays, so no player held by an earlier
     * loss or duck is restarted.
     */
    private void requestAudioFocus() {
        resumeAfterFocusLoss = false;
        if (!hasAudioFocus) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = false;
                ducked = false;
            } else {
                // A granted request does not call the listener, so the GAIN branch is run here to
                // set the flags and the volume.
                onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            }
        }
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                // Set only by a loss or a duck while playing, so a gain after a user pause does
                // not restart playback.
                if (resumeAfterFocusLoss) {
                    broadcastPlaybackState(true);
                    FadingMediaPlayer.startCurrent();
                    startForegroundTask(6661980, currentTrack);
                    updateMediaSession(true);
                }
                // Recomputing from the setting also undoes a duck's 0.1 master volume.
                volume = RectFUtils.computeLogFactor(100f, AppSettings.getInstance().onscreenVolume);
                FadingMediaPlayer.setMasterVolume(volume);
                hasAudioFocus = true;
                ducked = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                // Only a player that is actually playing is marked to resume on the next gain.
                if (FadingMediaPlayer.isCurrentPlaying()) {
                    resumeAfterFocusLoss = true;
                    // Paused as by the user, so the notification and lock screen show it too.
                    pausePlayback(false);
                } else {
                    resumeAfterFocusLoss = false;
                }
                hasAudioFocus = false;
                ducked = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // The duck applies only while no app activity is in the foreground; with one
                // visible, the volume stays as it is.
                if (!BaseActivity.inForeground) {
                    FadingMediaPlayer.setMasterVolume(0.1f);
                    // Taken from isPlaying, so the DUCKFOCUSGAIN request or a later gain resumes
                    // only what was playing.
                    resumeAfterFocusLoss = isPlaying;
                    hasAudioFocus = false;
                    ducked = true;
                }
                break;
        }
    }

    /**
     * Builds the notification on a background thread, then goes foreground with it under the given
     * id.
     */
    public void startForegroundTask(int id, Track track) {
        new StartForegroundTask(this, id).execute(track);
    }

    public void releaseResources(boolean removeNotification) {
        // true also removes the notification; false leaves it shown while the service stops being
        // a foreground service.
        super.stopForeground(removeNotification);
        if (removeNotification) {
            updateMediaSession(false);
            SpectrumAnalyzer.getInstance().resetFrameCount();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            foregroundHelper.setActive(true);
        }
        VisualizerController.pauseVisualizer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false below makes MediaPlayer also call onCompletion, so after this stop the
        // queue moves on to the next track.
        Log.w(LithiumMusicService.class.getSimpleName(), "Error " + what);
        Toast.makeText(this, getString(R.string.toast_mediaplayer_error), Toast.LENGTH_LONG).show();
        isPreparing = false;
        // Blocks pausePlayback and the toggle's resume until a new prepare clears the flag.
        hasError = true;
        stopPlayback();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != null) {
            ((FadingMediaPlayer)mp).markPrepared();
            trackDuration = mp.getDuration();
            playbackPosition = mp.getCurrentPosition();
            currentTrack = ((FadingMediaPlayer) mp).getMediaItem();
            isRemoteStream = ((FadingMediaPlayer)mp).isFadeDisabled();
            // The position reported right after prepare, which is the pending seek or 0, is stored
            // at once for a later restore.
            savePosition();
            isPreparing = false;
            hasError = false;
            // Starts when play was requested, or for a URI track (negative audio id) once the
            // session counter is above 1.
            if (isPlaying || (FadingMediaPlayer.activeSessionId > 1 && currentTrack != null && currentTrack.getAudioId() < 0)) {
                // A new thread resets the spectrum analyzer's frame count.
                new Thread(new LooperInitRunnable(this)).start();
                mp.start();
                startForegroundTask(6661980, currentTrack);
            }
            // A fade-disabled player gets no session update or new-track broadcast here;
            // startPlayback already broadcast online tracks.
            if (!((FadingMediaPlayer)mp).isFadeDisabled()) {
                updateMediaSession(true);
                Intent intent = new Intent("com.sysatra.lithiumplayer.brdcst.newtrack");
                intent.putExtra(EXTRA_TRACK, currentTrack);
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A null next track means the queue has ended, so playback stops.
        Track next = PlaybackQueue.getInstance().next(false);
        if (next != null) {
            playTrack(next);
        } else {
            stopPlayback();
        }
    }

    private void stopPlayback() {
        // Broadcasts not playing first, so onPrepared will not start a player that is still
        // preparing.
        broadcastPlaybackState(false);
        isFading = false;
        playbackPosition = 0;
        if (FadingMediaPlayer.isCurrentPlaying()) {
            FadingMediaPlayer.stopCurrent();
        }
        // false keeps the notification visible after the stop.
        releaseResources(false);
        VisualizerController.pauseVisualizer();
    }

    /**
     * Static but needs instance: it sends through the running service, which sets the isPlaying
     * flag that onPrepared reads.
     */
    private static void broadcastPlaybackState(boolean playing) {
        isPlaying = playing;
        Intent intent = new Intent("com.sysatra.lithiumplayer.brdcst.plbckstatchgd");
        intent.putExtra(EXTRA_STATE, isPlaying);
        instance.sendBroadcast(intent);
    }

    private void playTrack(Track track) {
        prepareTrack(track, 0, true);
    }

    private void playUri(Uri uri) {
        // A track made for this URI, titled with the URI string. Its audio id of -1 makes
        // isRemoteTrack true.
        Track track = new Track();
        track.setTitle(uri.toString());
        track.setAudioId(-1L); //-1 is to signal that playback is from uri
        startPlayback(uri, track, 0, true);
    }

    /**
     * The position and resume flag are stored first because, while TTS is speaking, playback is
     * deferred to onDone, which reads them. A null track does nothing; a track that is not resumed
     * is not announced.
     */
    private void prepareTrack(Track track, long startPosition, boolean resumeOnPrepare) {
        this.startPosition = startPosition;
        this.resumeOnPrepare = resumeOnPrepare;
        // speak returns true when the announcement has started; playback then waits for onDone. A
        // track that is not resumed always plays at once, without speech.
        if (track != null && !(resumeOnPrepare && TtsManager.getInstance().speak(track))) {
            // An online track plays from its own URI; a local one plays from the MediaStore URI
            // built from its audio id.
            if (track.isOnline()) {
                startPlayback(track.getUri(), track, startPosition, resumeOnPrepare);
            } else {
                startPlayback(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track.getAudioId()), track, startPosition, resumeOnPrepare);
            }
        }
    }

    /**
     * After a track could not be opened, the next one starts as this one would have; one that
     * repeats it (repeat one) ends playback instead of failing again without end.
     */
    private void skipUnopenedTrack(Track track, boolean resumeOnPrepare) {
        Track next = PlaybackQueue.getInstance().next(false);
        // Going to the next track is allowed when the queue is at its end or when next has a
        // different audio id. A null next reaches prepareTrack, which does nothing with it.
        if (next == null || next.getAudioId() != track.getAudioId()) {
            prepareTrack(next, 0, resumeOnPrepare);
        } else {
            stopPlayback();
        }
    }

    /**
     * Brings the player screen forward when the screen turns off during playback, if the
     * overrideLock setting is on.
     */
    private class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!suppressScreenOffLaunch && isPlaying && AppSettings.getInstance().overrideLock && Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Intent pagerIntent = new Intent(LithiumMusicService.this, PagerActivity.class);
                // NEW_TASK is needed to start an activity from a service. SINGLE_TOP and
                // REORDER_TO_FRONT reuse an existing PagerActivity instead of stacking a new one.
                pagerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(pagerIntent);
            }
        }

    }

    private void startPlayback(Uri uri, Track track, long seekTo, boolean resumeOnPrepare) {
        // A null URI or track stops playback instead of preparing.
        if (uri != null && track != null) {
            FadingMediaPlayer player = createPlayer(seekTo);
            try {
                hasError = false;
                boolean isOnline = track.isOnline();
                // Any of the exceptions caught below can come from opening the source. The new
                // player has not started preparing when one is thrown.
                player.prepareSource(getApplicationContext(), uri, isOnline);
                if (isOnline) {
                    // An online track becomes current and is announced now, before prepare
                    // completes, and its URI is added to the stream cache.
                    currentTrack = track;
                    Intent intent = new Intent("com.sysatra.lithiumplayer.brdcst.newtrack");
                    intent.putExtra(EXTRA_TRACK, currentTrack);
                    StreamCache.INSTANCE.addStream(track.getUri());
                    sendBroadcast(intent);
                }
                player.setMediaItem(track);
                player.prepareAsync();
                // Cleared again in onPrepared or onError.
                isPreparing = true;
                // A prepare that does not resume (the start-up restore) is no play.
                if (resumeOnPrepare)
                    FavouritesManager.getInstance().recordPlay(track);
            } catch (IllegalArgumentException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_playback_file), Toast.LENGTH_LONG).show();
                skipUnopenedTrack(track, resumeOnPrepare);
                return;
            } catch (SecurityException e) {
                stopPlayback();
                e.printStackTrace();
                return;
            } catch (IllegalStateException e) {
                stopPlayback();
                e.printStackTrace();
                return;
            } catch (IOException e) {
                Log.e(LithiumMusicService.class.getSimpleName(), "Error for URI " + uri);
                Toast.makeText(getApplicationContext(), getString(R.string.error_access_file), Toast.LENGTH_LONG).show();
                skipUnopenedTrack(track, resumeOnPrepare);
                return;
            }
            // The media button receiver is registered only after a prepare has started without
            // error.
            RemoteControlRegistry.register(audioManager, mediaButtonReceiver);
            // A restore, where resumeOnPrepare is false, shows as paused; a play shows as playing.
            broadcastPlaybackState(resumeOnPrepare);
        } else {
            stopPlayback();
        }
    }

    private void updateMediaSession(boolean active) {
        if (active) {
            // The client is created once and then reused. Its pending intent sends media buttons
            // to MusicIntentReceiver.
            if (remoteControl == null) {
                Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
                button.setComponent(mediaButtonReceiver);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, button, 0);
                remoteControl = new RemoteControlClient(mediaPendingIntent);
                RemoteControlHelper.registerClient(audioManager, remoteControl);
            }
            remoteControl.setPlaybackState(isPlaying ? android.media.RemoteControlClient.PLAYSTATE_PLAYING : android.media.RemoteControlClient.PLAYSTATE_PAUSED);
            // Play, pause, stop and next are offered; there is no previous button.
            remoteControl.setFlags(android.media.RemoteControlClient.FLAG_KEY_MEDIA_PLAY | android.media.RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                    | android.media.RemoteControlClient.FLAG_KEY_MEDIA_STOP | android.media.RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
            // Needs a current track. Its artwork is fetched at 1024 by 1024 for the lock screen.
            remoteControl.editMetadata(true)
                    .putMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentTrack.getArtist())
                    .putMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM, currentTrack.getAlbum())
                    .putMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE, currentTrack.getTitle())
                    .putMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION, trackDuration)
                    .putMetadata(android.media.RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, DisplayUtils.fetchArt(currentTrack.getAlbumId(), 1024, 1024).bitmap)
                    .apply();
        } else if (remoteControl != null) {
            // When inactive, the client is only marked paused and stays registered.
            remoteControl.setPlaybackState(android.media.RemoteControlClient.PLAYSTATE_PAUSED);
        }
    }

    private void pausePlayback(boolean fromNotification) {
        // After a player error there is nothing to pause.
        if (!hasError) {
            broadcastPlaybackState(false);
            FadingMediaPlayer.pauseCurrent();
            savePosition();
            // true removes the notification; false keeps it and redraws it below so that it shows
            // the paused state.
            releaseResources(fromNotification);
            if (remoteControl != null) {
                remoteControl.setPlaybackState(android.media.RemoteControlClient.PLAYSTATE_PAUSED);
            }
            VisualizerController.pauseVisualizer();
            if (!fromNotification) {
                new NotificationUpdateTask(this).execute(currentTrack);
            }
        }
    }

    private void togglePlayback(boolean fromNotification) {
        try {
            if (FadingMediaPlayer.isCurrentPlaying()) {
                pausePlayback(fromNotification);
            } else if (FadingMediaPlayer.getCurrent() == null) { //if mediaplayer isn't playing/loaded, resume it if possible
                if (currentTrack != null) {
                    TtsManager.getInstance().stop();
                    startPlayback(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currentTrack.getAudioId()), currentTrack, startPosition, true);
                }
            } else if (!hasError) {
                // The focus is asked for again, as for PLAY without a track.
                requestAudioFocus();
                broadcastPlaybackState(true);
                FadingMediaPlayer.startCurrent();
                startForegroundTask(6661980, currentTrack == null ? FadingMediaPlayer.getCurrent().getMediaItem() : currentTrack);
                updateMediaSession(true);
            }
        } catch (Exception e) {
            // Any failure while toggling is printed and otherwise ignored, so the command does
            // nothing.
            e.printStackTrace();
        }
    }

    private void seekToPosition(int position) {
        if (FadingMediaPlayer.getCurrent() != null) {
            if (position >= 0)
                try {
                    // A player in a state that cannot seek throws; the seek is then dropped.
                    FadingMediaPlayer.getCurrent().seekTo(position);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
        }
    }

    private void cancelFade() {
        if (FadingMediaPlayer.getCurrent() != null) {
            // Lets a player in the middle of a fade continue as normal.
            FadingMediaPlayer.getCurrent().resumeFromFade();
        }
    }

    /**
     * Called from StartForegroundTask and NotificationUpdateTask on their background threads.
     */
    Notification buildNotification(Track track) {
        Notification notification;
        // Before Lollipop a custom content view is used; from Lollipop the helper prepares first,
        // then NotificationViews builds the notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            if (track != null) {
                builder.setContent(new NotificationViews().setTrack(track));
                builder.setNumber(6661980);
            }
            builder.setOnlyAlertOnce(true);
            builder.setUsesChronometer(false);
            builder.setOngoing(true);
            builder.setSmallIcon(R.drawable.ic_notification_icon);
            notification = builder.build();
        } else {
            foregroundHelper.prepareNotification();
            notification = NotificationViews.build(this, track, foregroundHelper);
        }
        return notification;
    }

    /**
     * Each static helper sends one action to the service; if the service is not running,
     * startService creates it first through onCreate.
     */
    public static void startupService() {
        Intent intent = new Intent(MainApp.getInstance(), LithiumMusicService.class);
        intent.setAction("com.sysatra.lithiumplayer.STARTUP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        MainApp.getInstance().startService(intent);
    }

    public static void play(Track track) {
        Intent intent = new Intent(MainApp.getInstance(), LithiumMusicService.class);
        intent.setAction("com.sysatra.lithiumplayer.PLAY");
        intent.putExtra(EXTRA_TRACK, track);
        MainApp.getInstance().startService(intent);
    }

    /**
     * Sends nothing when no track is current.
     */
    public static void toggle() {
        if(currentTrack != null) {
            Intent intent = new Intent(MainApp.getInstance(), LithiumMusicService.class);
            intent.setAction("com.sysatra.lithiumplayer.TOGGLE");
            MainApp.getInstance().startService(intent);
        }
    }

    public static void seek(int position) {
        Intent intent = new Intent(MainApp.getInstance(), LithiumMusicService.class);
        intent.setAction("com.sysatra.lithiumplayer.SEEK");
        intent.putExtra(EXTRA_POSITION, position);
        MainApp.getInstance().startService(intent);
    }

    public static void skipNext() {
        Intent intent = new Intent(MainApp.getInstance(), LithiumMusicService.class);
        intent.setAction("com.sysatra.lithiumplayer.SKIPNEXT");
        MainApp.getInstance().startService(intent);
    }

    /**
     * Sends only during a fade.
     */
    public static void cancelFadeService() {
        if (isFading) {
            Intent intent = new Intent(MainApp.getInstance(), LithiumMusicService.class);
            intent.setAction("com.sysatra.lithiumplayer.CANCELFADE");
            MainApp.getInstance().startService(intent);
        }
    }

    public static void skipBack() {
        // Decides on the caller's side. At exactly 5000 ms it sends SKIPBACK, and the service,
        // finding 5000 not below 5000, seeks to 0.
        if (playbackPosition > 5000) {
            Intent intent = new Intent(MainApp.getInstance(), LithiumMusicService.class);
            intent.setAction("com.sysatra.lithiumplayer.SEEK");
            intent.putExtra(EXTRA_POSITION, 0);
            MainApp.getInstance().startService(intent);
        } else {
            Intent intent = new Intent(MainApp.getInstance(), LithiumMusicService.class);
            intent.setAction("com.sysatra.lithiumplayer.SKIPBACK");
            MainApp.getInstance().startService(intent);
        }
    }

    public static void savePosition() {
        // onCreate and STARTUP read this key when restoring.
        MainApp.getPreferences().edit().putInt("pref_key_last_playback_position", playbackPosition).apply();
    }

    public static boolean isRemoteTrack() {
        // A negative audio id marks a URI track, such as the -1 set by playUri.
        return currentTrack != null && currentTrack.getAudioId() < 0;
    }

    public static int getAudioSessionId() {
        return FadingMediaPlayer.lastAudioSessionId;
    }

    /**
     * Expects a 0..100 value, which the VOLUME command divides by 100.
     */
    public static void setVolume(int volume) {
        Intent intent = new Intent(MainApp.getInstance(), LithiumMusicService.class);
        intent.setAction("com.sysatra.lithiumplayer.VOLUME");
        intent.putExtra(EXTRA_VOLUME, volume);
        MainApp.getInstance().startService(intent);
    }

    public static void requestFocusGain() {
        Intent intent = new Intent(MainApp.getInstance(), LithiumMusicService.class);
        intent.setAction("com.sysatra.lithiumplayer.DUCKFOCUSGAIN");
        MainApp.getInstance().startService(intent);
    }

    public static void playRandom() {
        Intent intent = new Intent(MainApp.getInstance(), LithiumMusicService.class);
        intent.setAction("com.sysatra.lithiumplayer.RANDOMTRACK");
        MainApp.getInstance().startService(intent);
    }

    @Override
    public void onDone(Track track) {
        if (track != null) {
            // Called when TTS finishes and resumes the playback deferred by prepareTrack, with the
            // same URI choice as prepareTrack.
            if (track.isOnline()) {
                // Uses the values stored by the most recent prepareTrack, which may have run again
                // while the speech was playing.
                startPlayback(track.getUri(), track, startPosition, resumeOnPrepare);
            } else {
                startPlayback(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track.getAudioId()), track, startPosition, resumeOnPrepare);
            }
        }
    }

    @Override
    public void onStart(Track track) {
        // The player's own state: a play command has already set isPlaying for the track that is
        // about to be announced, when nothing may be loaded yet.
        if (FadingMediaPlayer.isCurrentPlaying()) {
            // false keeps the notification and redraws it as paused while the announcement speaks.
            pausePlayback(false);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task stops the service, which runs onDestroy.
        this.stopSelf();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Only a fade-disabled player reports buffering; any other player stores -1.
        if (((FadingMediaPlayer)mediaPlayer).isFadeDisabled()) {
            bufferPercent = percent;
        } else {
            bufferPercent = -1;
        }
    }

    public static void setPlaybackPosition(int playbackPosition) {
        // Set from outside while playing. savePosition and the 5000 ms skip check read it.
        LithiumMusicService.playbackPosition = playbackPosition;
    }

    public static int getPlaybackPosition() {
        // Returns 0 while no service instance exists, whatever value is stored.
        return instance != null ? playbackPosition : 0;
    }

    public static int getTrackDuration() {
        return instance != null ? trackDuration : 0;
    }

    public static void setFading(boolean fading) {
        isFading = fading;
    }

    public static boolean isFading() {
        return isFading;
    }

    public static boolean isPlaying() {
        return isPlaying;
    }

    public static boolean isPreparing() {
        return isPreparing;
    }

    /**
     * The playback flag is on but the current player is held, as while a new track is prepared.
     */
    public static boolean isPaused() {
        // One look-up: the analyzer asks from its own thread while the main thread releases
        // players.
        FadingMediaPlayer current = FadingMediaPlayer.getCurrent();
        return isPlaying && (current == null || !current.isPlaying());
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * The genre to preset mappings changed: the current track gets its mapped preset again.
     */
    @Override
    public void onMappingsChanged(String genre) {
        // A null preset leaves the equalizer unchanged.
        EqualizerPreset preset = GenrePresetMapper.getInstance().presetForTrack(currentTrack);
        if (preset != null) {
            EqualizerManager.getInstance().applyPreset(preset);
        }
    }

    /**
     * Created and registered in onCreate and unregistered in onDestroy.
     */
    private ScreenOffReceiver screenReceiver;

    public static class MusicServiceHolder {
        /**
         * The album of the current track, or null when there is none.
         */
        public static String getCurrentAlbum() {
            return currentTrack == null ? null : currentTrack.getAlbum();
        }
    }

    /**
     * attach is called in onCreate, prepareNotification before each Lollipop notification,
     * setActive from releaseResources and StartForegroundTask, and release in onDestroy.
     */
    public interface ServiceCallbacks {
        public void prepareNotification();
        public void attach(Context context);
        public void setActive(boolean active);
        public void release();
        public Object getMediaSession();
    }
}
