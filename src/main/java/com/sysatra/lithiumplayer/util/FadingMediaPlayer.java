/*
 * Wraps the platform media player to crossfade between tracks. Each instance registers itself in a
 * static map keyed by its audio session id, and starting one player stops every other registered
 * player, which then fades out or releases. A poll task reports the playback position every 500
 * ms. Once the time left drops below the crossfade duration, it posts a message whose handler
 * calls the shared completion listener, so the next track can start while this one is still
 * audible. Starts requested before markPrepared() are deferred, and a seek made while not playing
 * waits in pendingSeekMs until startPlayback() applies it.
 */
package com.sysatra.lithiumplayer.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.equalizer.EqualizerManager;
import com.sysatra.lithiumplayer.equalizer.GenrePresetMapper;
import com.sysatra.lithiumplayer.equalizer.VisualizerController;
import com.sysatra.lithiumplayer.model.EqualizerPreset;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.util.speech.TtsManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class FadingMediaPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, Serializable {

	/**
	 * Session id of the most recently constructed player, set by the field initializer below;
	 * getCurrent(), pauseCurrent(), stopCurrent() and the poll task's position reporting all key
	 * on it.
	 */
	public static int activeSessionId = 0;
	
	/**
	 * Registry of live players keyed by session id: the constructor adds an entry and release()
	 * removes it.
	 */
	@SuppressLint("UseSparseArrays")
	private static final HashMap<Integer,FadingMediaPlayer> instances = new HashMap<Integer,FadingMediaPlayer>();

	/**
	 * Level that fades ramp between 0 and, and that setMasterVolume() applies to every player that
	 * is not mid-fade.
	 */
	private static float masterVolume = 1f;
	
	private FadeTimer fadeTimer;
	/**
	 * Countdown interval of a fade, so a 3000 ms crossfade changes the volume about 300 times.
	 */
	private long fadeTickMs = 10;
	private float fadeVolume;
	private float appliedVolume;
	
	private Timer positionTimer = new Timer();
	
	private Track mediaItem;
	/**
	 * Set once the crossfade point is reached or a fade-out begins; after that the poll task
	 * neither reports positions nor posts the completion message again.
	 */
	private boolean fadeOutTriggered = false;
	private boolean prepared;
	private boolean fading = false;
	/**
	 * Set when start() runs before the player is prepared; markPrepared() then starts playback.
	 */
	private boolean startPending;
	private long pendingSeekMs = 0;
	
	/**
	 * Field initializers run before the constructor body: the old active id is captured first,
	 * then this player's session id becomes the active one.
	 */
	private int previousSessionId = activeSessionId;
	private int sessionId = this.activeSessionId = getAudioSessionId();
	/**
	 * Players started and not yet paused, stopped or completed, shared by all instances; start()
	 * fades a new track in only while this is nonzero.
	 */
	private static int runningCount = 0;
	
	/**
	 * Set per source by prepareSource(); it disables the fade-in, the fade-out and the early
	 * completion message for this player.
	 */
	private boolean noFade = false;

	public static int lastAudioSessionId = 1;

	/**
	 * Set by stop() and never cleared, so a player that is fading out cannot be restarted by
	 * start() or a deferred start.
	 */
	private boolean stopping = false;
	private boolean released = false;

	/**
	 * Registers the player, keeps the CPU awake during playback and installs itself through super
	 * as the platform completion listener, because this class's own setOnCompletionListener() only
	 * stores the shared static listener.
	 */
	public FadingMediaPlayer(Context context) {
		FadingMediaPlayer.lastAudioSessionId = sessionId;

		this.setAudioStreamType(AudioManager.STREAM_MUSIC);
		instances.put(sessionId, this);

		this.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

		setVolume(masterVolume, masterVolume);
    	super.setLooping(false);
    	super.setOnCompletionListener(this);
		currentInstance = this;
	}
	
	public static void releaseIdle() {
		synchronized(instances) {
			if(instances.size() > 0) {
				// Iterates over a copy of the keys, because releasePlayer() removes from the map.
				for(Integer key : AndroidUtils.toIntegerArray(instances.keySet())) {
					FadingMediaPlayer mp = instances.get(key);
					if(!mp.isFading() && !mp.isPlaying())
						mp.releasePlayer();
				}
			}
		}
	}
	
	/**
	 * Applies the new volume at once only to players that are not fading; a fade-in reaches it in
	 * onFinish().
	 */
	public static void setMasterVolume(float masterVolume) {
		FadingMediaPlayer.masterVolume = masterVolume;
		for(Integer key : instances.keySet()) {
			FadingMediaPlayer mp = instances.get(key);
			if(!mp.fading) {
				try {
					mp.setVolume(masterVolume, masterVolume);
				}
				catch(IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Releases the last constructed player and drops the shared completion listener, so the
	 * handler has nothing to notify until a new listener is set.
	 */
	public static void releaseCurrentInstance() {
		if(currentInstance != null) {
			currentInstance.release();
			currentInstance = null;
		}
		if(completionListener != null)
			completionListener = null;
	}

	public static void startCurrent() {
		if(instances.get(activeSessionId) != null)
			instances.get(activeSessionId).start();
	}

	/**
	 * The underlying player returns to idle and must be prepared again, so a deferred start must
	 * not survive the reset.
	 */
	@Override
	public void reset() {
		super.reset();
		startPending = false;
		prepared = false;
	}

	@Override
	public void setDataSource(Context context, Uri uri) throws IOException {
		prepareSource(context,uri,false);
	}

	/**
	 * After this the caller must prepare the player and call markPrepared() before any audio
	 * plays.
	 */
	public void prepareSource(Context context, Uri uri,boolean noFade) throws IOException {
		super.setDataSource(context, uri);
		startPending = false;
		prepared = false;
		this.noFade = noFade;
	}

	/**
	 * Must be called once the underlying player is prepared; a start() requested earlier runs now.
	 */
	public void markPrepared() {
		prepared = true;
		if(startPending)
			start();
	}

	/**
	 * Returns false when no player is registered under activeSessionId.
	 */
	public static boolean isCurrentPlaying() {
		return (instances != null && instances.size() > 0) 
				? instances.get(activeSessionId) == null ? false : instances.get(activeSessionId).isPlaying()
				: false;
	}

	/**
	 * Delivers the early completion message posted from the timer thread on the thread that
	 * created this player.
	 */
	private CompletionHandler completionHandler = new CompletionHandler();
	/**
	 * Most recently constructed player; the completion listener always receives this one,
	 * whichever player triggered it.
	 */
	private static FadingMediaPlayer currentInstance;

	private static class CompletionHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0)
				if(completionListener != null)
					completionListener.onCompletion(currentInstance);
		}
	}


	/**
	 * Other players are stopped first, and each of them fades out or releases. A fade-in is chosen
	 * only for a player whose fading is enabled, whose position is 0 and whose crossfade is
	 * positive, while another player is still counted as running. A seeked or resumed player
	 * reports a nonzero position and starts at full volume.
	 */
	@Override
	public void start() {
		stopOtherPlayers();
		if(prepared) {
			if(!stopping) {
				try {
					if(!noFade && getCurrentPosition() == 0 && runningCount != 0 && AppSettings.getInstance().getCrossfadeDuration() > 0) {
						fadeTimer = new FadeTimer(AppSettings.getInstance().getCrossfadeDuration(),fadeTickMs,true);
						fadeTimer.start();
					} else
						startPlayback();
				}
				catch(IllegalStateException e) {
					e.printStackTrace();
				}
			}
		} else // not prepared yet: markPrepared() starts playback once it is
			startPending = true;
	}

	// starts playback, applying a pending seek position first
	private void startPlayback() {
		if(!stopping) {
			if(prepared) { // it might not have been prepared yet
				if(pendingSeekMs > 0) {
					// Clamps the saved seek to one millisecond before the end, e.g. a pending
					// 250000 on a 240000 ms track seeks to 239999.
					super.seekTo((int) Math.min(pendingSeekMs, super.getDuration() - 1));
					pendingSeekMs = 0;
				}
				// The equalizer, the visualizer and the genre preset are set up before
				// super.start() so the effects are in place when audio begins.
				EqualizerManager.getInstance().attachSession(getAudioSessionId());

				VisualizerController.recreateVisualizer();
				applyGenrePreset();
				TtsManager.getInstance().stop();
				// Counted before the start; pause(), releasePlayer() and onCompletion() each
				// uncount it.
				runningCount++;
				startPositionPolling();
				super.start();
			} else
				startPending = true;
		}
	}

	/**
	 * While above zero, getCurrentPosition() reports this value instead of the real position.
	 */
	public void setPendingSeek(long pendingSeek) {
		pendingSeekMs = pendingSeek;
	}

	/**
	 * Seeks only when prepared. With crossfade on, a target inside the final window is pulled back
	 * so the fade does not fire at once: duration 200000 with crossfade 5000 turns a target of
	 * 198000 into 193900.
	 */
	@Override
	public void seekTo(int mSec) {
		if(prepared) { // it might not have been prepared yet
			if(AppSettings.getInstance().getCrossfadeDuration() > 0) {
				if(mSec >= getDuration() - AppSettings.getInstance().getCrossfadeDuration())
					mSec = getDuration() - AppSettings.getInstance().getCrossfadeDuration() - 1100; // keep a margin before the crossfade starts
			}
			super.seekTo(mSec);
			// Publishes the new position to the service right away rather than waiting for the
			// next poll.
			LithiumMusicService.playbackPosition = mSec;
		}
		// while paused the position is remembered and applied when playback starts
		pendingSeekMs = super.isPlaying() ? 0 : mSec;
	}

	public static void pauseCurrent() {
		if(instances != null && instances.get(activeSessionId) != null)
			instances.get(activeSessionId).pause();
	}

	@Override
	public void pause() {
		stopPositionPolling();
		try {
			// A player that is already paused was uncounted by its first pause.
			boolean wasPlaying = super.isPlaying();
			super.pause();
			if(wasPlaying)
				runningCount--;
			EqualizerManager.getInstance().releaseSession(getAudioSessionId());
		} catch(IllegalStateException e) {}

	}

	/**
	 * A cancelled java.util.Timer cannot be reused, so a new one is made each time; the task runs
	 * at once and then every 500 ms.
	 */
	private void startPositionPolling() {
		if(positionTimer != null)
			positionTimer.cancel();
		positionTimer = new Timer();
		positionTimer.schedule(new PositionPollTask(), 0, 500);
	}
	
	private void stopPositionPolling() {
		if(positionTimer != null)
			positionTimer.cancel();
		positionTimer = null;
	}
	
	/**
	 * Shared by all instances; setOnCompletionListener() stores the listener here instead of on
	 * the platform player.
	 */
	private static OnCompletionListener completionListener;
	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		FadingMediaPlayer.completionListener = listener;
	}

	public static void stopCurrent() {
		if(instances.get(activeSessionId) != null)
			instances.get(activeSessionId).stop();
	}

	/**
	 * Polling stops at once. A player that is still fading in has a non-null fadeTimer and is
	 * released without a fade-out.
	 */
	@Override
	public void stop() {
		stopping = true;
		stopPositionPolling();
		// fade out first when crossfading is enabled and no fade is running, otherwise release immediately
		if(!noFade && fadeTimer == null && AppSettings.getInstance().getCrossfadeDuration() != 0)
			new FadeTimer(AppSettings.getInstance().getCrossfadeDuration(),fadeTickMs,false).start();
		else
			releasePlayer();
	}

	/**
	 * The registry entry is removed even when the platform release throws.
	 */
	@Override
	public void release() {
		try {
			super.release();
		} catch(IllegalStateException e) {}
		synchronized(instances) {
			instances.remove(sessionId);
		}
	}

	/**
	 * Runs once, guarded by released. It detaches the platform listener and drops queued
	 * early-completion messages so a released player cannot trigger the next track. It then
	 * cancels fades and polling and uncounts the player only if it was still playing.
	 */
	public void releasePlayer() {
		if(!released) {
			super.setOnCompletionListener(null);
			completionHandler.removeMessages(0);
			released = true;
			if (fadeTimer != null) {
				fadeTimer.cancel();
				fadeTimer = null;
			}
			stopPositionPolling();
			try {
				if (super.isPlaying()) {
					super.stop();
					runningCount--;
				}
			} catch (IllegalStateException e) {
			}
			EqualizerManager.getInstance().releaseSession(getAudioSessionId()); // after super.stop()
			release();
		}
	}

	/**
	 * Iterates over a copy of the keys under the lock, because a stop without fading releases the
	 * player and removes its entry.
	 */
	private void stopOtherPlayers() {
		synchronized(instances) {
			Object[] keySet = AndroidUtils.toIntegerArray(instances.keySet());
			for(int i=0;i<keySet.length;i++) {
				FadingMediaPlayer mp = instances.get(keySet[i]);
				if (mp != null) {
					if (mp.sessionId != this.sessionId) {
						mp.stop();
					}
				}
			}
		}
	}
	
	/**
	 * Same as stopOtherPlayers() but releases the others at once, without a fade.
	 */
	private void releaseOtherPlayers() {
		synchronized(instances) {
			Object[] keySet = AndroidUtils.toIntegerArray(instances.keySet());
			for(int i=0;i<keySet.length;i++) {
				FadingMediaPlayer mp = instances.get(keySet[i]);
				if (mp != null) {
					if (mp.sessionId != this.sessionId) {
						mp.releasePlayer();
					}
				}
			}
		}
	}
	
	/**
	 * Leaves the equalizer unchanged when no preset maps to the current track.
	 */
	private void applyGenrePreset() {
		if(GenrePresetMapper.getInstance() != null && EqualizerManager.getInstance() != null) {
			EqualizerPreset preset = GenrePresetMapper.getInstance().presetForTrack(mediaItem);
			if(preset != null) {
				EqualizerManager.getInstance().applyPreset(preset);
			}
		}
	}
	
	/**
	 * Copies the keys first because each release removes its entry.
	 */
	public static void releaseAll() {
		if(instances != null && instances.keySet() != null) {
			Object[] keySet = instances.keySet().toArray();
			for(int i=0;i<keySet.length;i++) {
				FadingMediaPlayer mp = instances.get(keySet[i]);
				if(mp != null)
					mp.releasePlayer();
			}
		}
	}

	/**
	 * Cuts a stored fade short: the other players are released at once, then the timer is
	 * cancelled and its end state applied right away, either full master volume for a fade-in or
	 * releasing this player.
	 */
	public void resumeFromFade() {
		releaseOtherPlayers();
		if(fadeTimer != null) {
			fadeTimer.cancel();
			// The cancelled timer's onFinish never runs, so the fade ends here.
			fading = false;
			if(fadeTimer.fadeIn) {
				setVolume(masterVolume,masterVolume);
				LithiumMusicService.setFading(false);
			}
			else
				releasePlayer();

			fadeTimer = null;
		}
	}

	public static FadingMediaPlayer getCurrent() { return instances.get(activeSessionId); }

	public boolean isFading() {
		return fading;
	}

	/**
	 * With crossfade 5000 and duration 200000, a poll at position 195500 finds 4500 ms left. It
	 * sets fadeOutTriggered and posts the message once; the next track then starts, and this
	 * player fades out.
	 */
	private class PositionPollTask extends TimerTask {
		@Override
		public void run() {
			if(!released) {
				try {
					// start the crossfade once the remaining time drops below the crossfade duration
					if(!noFade && getDuration() - getCurrentPosition() < AppSettings.getInstance().getCrossfadeDuration() && (!fadeOutTriggered)) {
						fadeOutTriggered = true;
						completionHandler.sendEmptyMessage(0);
					} else if(!fadeOutTriggered && !released) {
						// only report the position of the current media player
						if(sessionId == activeSessionId)
							LithiumMusicService.setPlaybackPosition(getCurrentPosition());
					}
				}
				catch (IllegalStateException e) {}
			} else if(positionTimer != null){
				// After release the task cancels its own timer.
				positionTimer.cancel();
				positionTimer = null;
			}
		}
	}

	/**
	 * Ramps the volume linearly over the crossfade duration, ticking every fadeTickMs.
	 */
	private class FadeTimer extends CountDownTimer {
		private float totalMillis;
		public boolean fadeIn;

		/**
		 * A fade-in starts playback silently here, before the countdown begins; a fade-out only
		 * sets fadeOutTriggered so the poll task stops reporting.
		 */
		public FadeTimer(long millisInFuture, long countDownInterval, boolean fadeIn) {
			super(millisInFuture, countDownInterval);
			totalMillis = millisInFuture;
			this.fadeIn = fadeIn;
			if(fadeIn) {
				fadeVolume = 0;
				setVolume(fadeVolume, fadeVolume);
				startPlayback();
				LithiumMusicService.setFading(true);
			} else {
				fadeOutTriggered = true;
			}
			fading = true;
		}

		@Override
		public void onFinish() {
			if(fadeIn) {
				setVolume(masterVolume, masterVolume);
				LithiumMusicService.setFading(false);
				fadeTimer = null;
			} else {
				releasePlayer();
			}
			fading = false;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// A player released mid-fade stops the countdown and drops queued completion messages.
			if(released) {
				cancel();
				fadeTimer = null;
				completionHandler.removeMessages(0);
			}
			else {
				// With masterVolume 1, crossfade 4000 and 1000 ms left, this gives 0.75 when
				// fading in and 0.25 when fading out.
				fadeVolume = fadeIn ? masterVolume * (1-(millisUntilFinished / totalMillis)) : masterVolume * (millisUntilFinished / totalMillis);

				// Clamp to the valid range
				fadeVolume = Math.max(Math.min(fadeVolume,masterVolume),0f);

				appliedVolume = fadeVolume;

				try {
					setVolume(appliedVolume, appliedVolume);
				}
				catch (IllegalStateException e) {
					e.printStackTrace();
					// A tick that cannot set the volume ends the fade by releasing the player.
					releasePlayer();
				}
			}
		}
	}
	
	@Override
	public boolean isPlaying() {
		boolean ret = false;
		try {
			ret = super.isPlaying();
		} catch(IllegalStateException e) {}
		return ret;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A prepared player that ends on its own (or fails) runs no more. releasePlayer only
		// uncounts a player that still plays.
		if(prepared)
			runningCount--;
		// With crossfade 0, or when the poll task has not yet fired the completion message (an
		// error before the crossfade point), the end of the track advances playback. releasePlayer
		// also ends the poll timer, which at the end of the queue nothing else would release.
		if (AppSettings.getInstance().getCrossfadeDuration() == 0 || !fadeOutTriggered) {
			completionListener.onCompletion(currentInstance);
			try {
				EqualizerManager.getInstance().releaseSession(getAudioSessionId());
			} catch(IllegalStateException e) {}
			try {
				releasePlayer();
			} catch(IllegalStateException e) {}
		}
	}

	public Track getMediaItem() {
		return mediaItem;
	}

	public void setMediaItem(Track mediaItem) {
		this.mediaItem = mediaItem;
	}

	@Override
	public int getDuration() {
		return noFade ? super.getDuration() > 0 ? super.getDuration() : 0 : super.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return pendingSeekMs > 0 ? (int)pendingSeekMs : super.getCurrentPosition();
	}

	@Override
	public void setAudioSessionId(int sessionId) {
		super.setAudioSessionId(sessionId);
		lastAudioSessionId = sessionId;
	}

	public boolean isFadeDisabled() {
		return noFade;
	}
}
