package com.sysatra.lithiumplayer.data;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.model.MediaItem.MediaType;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.services.LithiumMusicService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The playlist queue used for playback.
 *
 */
public class PlaybackQueue extends ArrayList<Track> {
	
	public enum RepeatMode { OFF, ALL, ONE }
	
	private static PlaybackQueue instance;
	
	/** Represents the playback position in the queue */
	private static int position = 0;
	
	private RepeatMode repeatMode;
	private boolean shuffle;
	
	private SharedPreferences prefs = MainApp.getPreferences();
	
	
	public static int getPosition() {
		return position;
	}
	
	/**
	 * The first call restores the queue from preferences and hands its current track to the
	 * service.
	 */
	public static PlaybackQueue getInstance() {
		if (instance == null) {
			instance = new PlaybackQueue();
			LithiumMusicService.currentTrack = instance.getCurrent();
		}
		
		return instance;
	}
	
	public PlaybackQueue() {
		restoreQueue();
	}
	
	@Override
	public boolean add(Track track) {
		return addTrack(track);
	}
	
	/**
	 * Adds the specified track to the end of the queue.
	 */
	public boolean addTrack(Track track) {
		// Null tracks and section headers are rejected, so the queue holds only playable items.
		if (track == null || MediaType.SECTION_HEADER.equals(track.getType()))
			return false;
		
		boolean success = false;

		if (super.add(track)) {
			success = true;
			saveQueue(true);
		}
		
		return success;
	}
	
	@Override
	public boolean addAll(Collection<? extends Track> tracks) {
		return addTracks(tracks, true);
	}
	
	/**
	 * Inserts the specified tracks at the index, leaving out section headers as addTracks does.
	 */
	@Override
	public boolean addAll(int index, Collection<? extends Track> tracks) {
		ArrayList<Track> playable = new ArrayList<Track>();
		for (Track track : tracks)
			if (!MediaType.SECTION_HEADER.equals(track.getType()))
				playable.add(track);
		return super.addAll(index, playable);
	}
	
	/**
	 * Adds the specified tracks to the end of the queue.
	 */
	public boolean addTracks(Collection<? extends Track> collection, boolean save) {
		boolean success = false;
		
		if (collection != null) {
			for (Track track : collection)
				if (!MediaType.SECTION_HEADER.equals(track.getType()))
					super.add(track);
			saveQueue(save);
			success = true;
		}
		
		return success;
	}
	
	/**
	 * Clears the current queue and adds the specified tracks.
	 */
	public boolean replaceTracks(Collection<? extends Track> collection, boolean save) {
		boolean success = false;
		
		if (collection != null) {
			// The clear persists an empty queue at once, so a failed add cannot leave the old
			// entries stored.
			clearQueue(save, false);
			success = addTracks(collection, save);
		}
		
		return success;
	}
	
	/**
	 * Moves the specified item to the new index and adjusts the playback
	 * position, if needed.
	 */
	public void moveTrack(int oldPos, int newPos, boolean save) {
		Track track = super.get(oldPos);
		this.remove(oldPos);
		this.add(newPos, track);
		
		// Example: with position 3, moving 1 to 5 shifts the current track down to 2. Moving 5 to
		// 1 shifts it up to 4.
		if (oldPos == position)
			position = newPos;
		else if (oldPos < position && newPos >= position)
			--position;
		else if (oldPos > position && newPos <= position)
			++position;
		
		saveQueue(save);
	}
	
	public void removeTrack(int pos, boolean save) {
		// The current index is never removed. Removing an earlier index moves position back by one
		// so it still points at the same track.
		if (pos != position)
			super.remove(pos);
		
		if (pos < position)
			--position;
		
		saveQueue(save);
	}
	
	public void reverse(boolean save) {
		// Position follows the current track by equality. With an empty queue, indexOf(null) gives
		// -1, which getCurrent treats as no track.
		Track current = getCurrent();
		Collections.reverse(this);
		position = this.indexOf(current);
		saveQueue(save);
	}
	
	public void shuffleQueue(boolean save) {
		Track current = getCurrent();
		Collections.shuffle(this);
		position = this.indexOf(current);
		saveQueue(save);
	}
	
	public void sortQueue(Comparator<Track> comparator, boolean save) {
		Track current = getCurrent();
		Collections.sort(this, comparator);
		position = this.indexOf(current);
		saveQueue(save);
	}
	
	/**
	 * Inserts the specified tracks in the queue to be played next after the current position.
	 * If current position is the last song in the queue, this adds the tracks to the end of
	 * the queue instead and does not change current position.
	 */
	public boolean addNext(Collection<? extends Track> tracks) {
		boolean success = false;
		
		if (tracks != null) {
			// Example: on an empty queue, size() - 1 is -1, so the else branch runs and the index
			// clamps to max(min(1, -1), 0) = 0.
			if (position == size() - 1)
				success = addAll(tracks);
			else {
				success = addAll(Math.max((Math.min(position + 1, super.size() - 1)), 0), tracks);
				saveQueue(true);
			}
		}
		
		return success;
	}
	
	/**
	 * Inserts the specified tracks before the current position.
	 */
	public boolean insertBeforeCurrent(Collection<? extends Track> tracks) {
		boolean success = false;
		
		if (tracks != null) {
			// Inserting at the current index pushes the current track right. Position is advanced
			// by the number of playable items inserted to keep pointing at it.
			if (addAll(Math.max(position, 0), tracks)) {
				success = true;
				position = position + countPlayable(tracks);
				saveQueue(true);
			}
		}
		
		return success;
	}
	
	
	private int countPlayable(Collection<? extends Track> collection) {
		int count = 0;
		
		if (collection != null)
			for (Track track : collection) {
				if (!MediaType.SECTION_HEADER.equals(track.getType()))
					++count;
			}
		
		return count;
	}
	
	/**
	 * Returns the Track instance which represents the current playback position.
	 */
	public Track getCurrent() {
		// Returns null for an empty queue, or for position -1 or position >= size().
		if (!(size() > 0 && position >= 0 && position < size()))
			return null;
		
		return get(position);
	}
	
	/**
	 * Saves the current playback position.
	 */
	public void savePosition() {
		if (prefs != null)
			prefs.edit().putInt("pref_key_playback_queue_position", position).apply();
	}
	
	/**
	 * Plays the track at the specified index and returns the Track instance.
	 */
	public Track playAt(int pos) {
		// Out-of-range indexes are ignored: nothing plays and null is returned.
		if (size() > 0 && pos < size() && pos >= 0) {
			position = pos;
			LithiumMusicService.play(getCurrent());
			savePosition();
			return get(pos);
		}
		
		return null;
	}
	
	/**
	 * Returns the previous track in the queue.
	 */
	public Track previous(boolean ignoreRepeat) {
		// At index 0, OFF returns null and leaves position unchanged. ONE returns the same track,
		// and ALL or ignoreRepeat wrap to the last one. Shuffle may pick the current track again.
		Track track = null;
		
		if (size() > 0) {
			if (shuffle) {
				position = (int)(Math.random() * size());
				track = get(position);
			} else if (position == 0) {
				if (ignoreRepeat) {
					position = size() - 1;
					track = get(position);
				}
				else {
					switch (repeatMode) {
						case ALL:
							position = size() - 1;
							track = get(position);
							break;
						case ONE:
							track = get(position);
							break;
					}
				}
			} else
				track = get(--position);
		}
		
		savePosition();
		return track;
	}
	
	/**
	 * Returns the next track in the queue.
	 */
	public Track next(boolean ignoreRepeat) {
		// At the last index (or past it, where a restore lost the last rows), OFF returns null, ONE
		// repeats, and ALL or ignoreRepeat wrap to 0.
		// Elsewhere ONE repeats unless ignoreRepeat moves on. The position is saved even when null
		// is returned.
		Track track = null;
		
		if (size() > 0) {
			if (shuffle) {
				position = (int)(Math.random() * size());
				track = get(position);
			} else if (position >= size() - 1) {
				if (ignoreRepeat) {
					position = 0;
					track = get(position);
				}
				else {
					switch (repeatMode) {
						case ALL:
							position = 0;
							track = get(position);
							break;
						case ONE:
							track = get(position);
							break;
					}
				}
			} else {
				switch (ignoreRepeat ? RepeatMode.OFF : repeatMode) {
					case ONE:
						track = get(position);
						break;
					default:
						track = get(++position);
				}
			}
		}
		
		savePosition();
		return track;
	}
	
	/**
	 * Clears all items in the queue, sets position to 0, and saves to shared preferences.
	 * If {@code updateTimestamp} is set, the last modified timestamp is updated as well.
	 */
	public void clearQueue(boolean updateTimestamp, boolean keepCurrent) {
		// The current track is captured before clearing. When kept, it is re-added through
		// addTrack, which saves the queue again with a fresh timestamp.
		if (updateTimestamp)
			clearWithTimestamp(keepCurrent);
		else {
			SharedPreferences.Editor editor = prefs.edit();
			Track current = getCurrent();
			editor.putInt("pref_key_playback_queue_size", 0);
			editor.putInt("pref_key_playback_queue_position", 0);
			editor.commit();
			super.clear();
			position = 0;
			if (keepCurrent) addTrack(current);
			
		}
	}
	
	/**
	 * Clears all items in the queue, sets position to 0, saves to shared preferences
	 * and updates the last modified timestamp.
	 */
	public void clearWithTimestamp(boolean keepCurrent) {
		SharedPreferences.Editor editor = prefs.edit();
		Track current = getCurrent();
		editor.putLong("pref_key_playback_queue_lastmodified", System.currentTimeMillis());
		editor.putInt("pref_key_playback_queue_size", 0);
		editor.putInt("pref_key_playback_queue_position", 0);
		editor.commit();
		super.clear();
		position = 0;
		if (keepCurrent) addTrack(current);
		
	}
	
	/* Saves the queue to shared preferences. */
	public void saveQueue(boolean updateTimestamp) {
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putInt("pref_key_playback_queue_position", position);
		editor.putInt("pref_key_playback_queue_size", size());
		// Audio ids are joined by commas and the trailing comma is cut, e.g. "12,7,30". Ids are
		// narrowed to int and written in ASCII digits whatever the locale, as the restore's SQL
		// needs.
		String ids = "";
		if (size() > 0) {
			for (Track track : this)
				ids = String.format(Locale.ENGLISH, "%s%d,", ids, (int) track.getAudioId());
			ids = ids.substring(0, ids.length()-1);
		}
		editor.putString("pref_key_playback_queue_entries", ids);
		
		if (updateTimestamp)
			editor.putLong("pref_key_playback_queue_lastmodified", System.currentTimeMillis());
		
		editor.commit();
	}
	
	/* Restores the queue from shared preferences */
	public void restoreQueue() {
		// This local shadows the static position, which is assigned only at the end, after the
		// list is rebuilt.
		int position = Math.max(prefs.getInt("pref_key_playback_queue_position", 0), 0);
		shuffle = prefs.getBoolean("pref_key_playback_queue_shuffle", false);
		// valueOf throws on a stored name that is not a RepeatMode constant.
		this.setRepeatMode(RepeatMode.valueOf(prefs.getString("pref_key_playback_queue_repeat", RepeatMode.OFF.name())));
		String ids = prefs.getString("pref_key_playback_queue_entries", null);
		
		if (this.size() > 0)
			clearWithTimestamp(false);
		
		if (!TextUtils.isEmpty(ids)) {
			Cursor tracks = MediaQueries.getTracksByIds(MainApp.getInstance(), ids);
			
			if (tracks != null) {
				try {
					if (tracks.moveToFirst())
						do {
							this.addTrack(Track.fromCursor(tracks));
						} while (tracks.moveToNext());
				} catch (Exception e) {
				} finally {
					if (tracks != null && !tracks.isClosed())
						tracks.close();
				}
			}
			
			// MediaStore returns rows in its own order, so the list is rebuilt in stored-id order.
			// Ids that are missing or not numeric are dropped, and a repeated id gives the same
			// Track instance twice.
			String[] items = ids.split(",");
			
			if (items != null) {
				ArrayList<Track> sortedList = new ArrayList<Track>();
				
				for (String id : items) {
					try {
						Track track = findById(Integer.parseInt(id));
						if (track != null)
							sortedList.add(track);
					} catch (Exception e) {}
				}
				
				this.replaceTracks(sortedList, false);
			}
		}
		
		this.setShuffle(this.shuffle);
		// Clamped to size(), so position may equal size(). getCurrent treats that as no current
		// track.
		PlaybackQueue.position = Math.min(position, size());
		this.savePosition();
	}
	
	private Track findById(int id) {
		Track returned = null;
		
		for (Track track : this) {
			if (track.getAudioId() == id) {
				returned = track;
				break;
			}
		}
		
		return returned;
	}
	
	public boolean isShuffle() {
		return shuffle;
	}
	
	/**
	 * Sets the current shuffle mode and saves to shared preferences.
	 */
	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
		prefs.edit().putBoolean("pref_key_playback_queue_shuffle", shuffle).apply();
	}
	
	public RepeatMode getRepeatMode() {
		return this.repeatMode;
	}
	
	/**
	 * Sets the current repeat mode and saves to shared preferences.
	 */
	public void setRepeatMode(RepeatMode mode) {
		this.repeatMode = mode;
		prefs.edit().putString("pref_key_playback_queue_repeat", mode.name()).apply();
	}
	
	/**
	 * Returns the total duration of remaining tracks in the queue.
	 */
	public long getRemainingDuration() {
		// Includes the current track. Example: position 2 in a 5-track queue sums indexes 2 to 4.
		long duration = 0;
		
		if (position >= 0) {
			for (int i=position; i < size(); ++i)
				duration += get(i).getDuration();
		}
		
		return duration;
	}
	
	public Track pickRandom(boolean save) {
		Track track = null;
		
		if (size() > 0) {
			// A uniform index in [0, size()).
			position = (int)(Math.random() * size());
			track = get(position);
		}
		
		savePosition();
		return track;
	}
	
}
