/*
 * Creates, fills, renames, counts and deletes media store audio playlists through the content
 * resolver, and keeps the last chosen playlist's id and name in the app preferences. New members
 * are appended: addTracks takes the playlist's current member count from countTracks as the first
 * play order. That is why replaceTracks clears before adding, so numbering restarts at zero.
 * Deleting the playlist stored as last resets the stored id to 0.
 */
package com.sysatra.lithiumplayer.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.model.MediaItem.MediaType;
import com.sysatra.lithiumplayer.model.Track;

import java.util.ArrayList;
import java.util.Arrays;

public class Playlists {
	
	public static long createPlaylist(Context context, String name) {
		long id = -1;
		
		if (!TextUtils.isEmpty(name) && context != null) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Playlists.NAME, name);
			// Media store dates are in seconds, hence the division of the millisecond clock.
			values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
			values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
			Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI , values);
			
			// -1 means the name or context was missing; 0 means the provider returned no URI.
			id = uri == null ? 0 : ContentUris.parseId(uri);
		}
		
		return id;
	}
	
	/**
	 * Returns the new playlist id, or -1 if the name is empty or the context null; whether adding
	 * the tracks succeeded is not reported.
	 */
	public static long createPlaylistWithTracks(Context context, String name, ArrayList<Track> tracks) {
		long id = -1;
		
		if (!TextUtils.isEmpty(name) && context != null) {
			id = createPlaylist(context, name);
			addTracks(context, id, tracks);
		}
		
		return id;
	}
	
	public static boolean addTracks(Context context, long playlistId, ArrayList<Track> tracks) {
		boolean success = false;
		
		if (tracks != null && tracks.size() > 0) {
			Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(MediaStore.VOLUME_EXTERNAL, playlistId);  // URI of the playlist's members
			ContentResolver resolver = context.getContentResolver();
			
			// Play order continues from the existing member count: a playlist with 3 members
			// receiving two tracks gives them orders 3 and 4.
			int playOrder = countTracks(context, playlistId);
			
			ContentValues[] values = new ContentValues[tracks.size()];
			int j = 0;
			// j and playOrder advance only for playable tracks, so skipped section headers leave
			// no gaps in the play order, and only the j filled values are inserted.
			for (int i=0; i < tracks.size(); ++i) {
				if (!MediaType.SECTION_HEADER.equals(tracks.get(i).getType())) {
					Log.d("TASK", "adding track id: " + tracks.get(i).getAudioId());
					
					values[j] = new ContentValues();
					values[j].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, tracks.get(i).getAudioId());
					values[j].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);
					++j;
					++playOrder;
				}
			}
			
			// Only the first j entries are filled, so the array is trimmed before inserting;
			// success means the provider reported at least one inserted row.
			if (resolver.bulkInsert(uri, Arrays.copyOf(values, j)) > 0) {
				resolver.notifyChange(uri, null);
				success = true;
			}
		}
		
		return success;
	}
	
	public static boolean deletePlaylist(Context context, long id) {
		// Ids of 0 or less are refused and return false without touching the provider.
		if (id > 0) {
			Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
			
			if (uri != null) {
				context.getContentResolver().delete(uri, null, null);
				// The add-to-playlist shortcut offers no playlist that is gone.
				if (id == getLastPlaylistId())
					setLastPlaylistId(0);
				return true;
			}
		}
		
		return false;
	}
	
	public static void replaceTracks(Context context, long playlistId, ArrayList<Track> tracks) {
		// Clearing first makes countTracks return 0 inside addTracks, so the new members are
		// numbered from 0.
		clearTracks(context, playlistId);
		addTracks(context, playlistId, tracks);
	}
	
	public static void clearTracks(Context context, long playlistId) {
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(MediaStore.VOLUME_EXTERNAL, playlistId);  // URI of the playlist's members
		context.getContentResolver().delete(uri, null, null);
	}
	
	/**
	 * Returns the number of member rows, or 0 for a negative id or when the query yields no
	 * cursor.
	 */
	public static int countTracks(Context context, long playlistId) {
		if (playlistId < 0)
			return 0;
		
		Uri uri = Uri.parse("content://media/external/audio/playlists/" + playlistId + "/members");
		
		if (uri == null)
			return 0;
		
		String[] projection = { "_id" };
		
		Cursor cur = context.getContentResolver().query(uri, projection, null, null, null);
		int count = 0;
		
		if (cur == null)
			return 0;
		else {
			count = cur.getCount();
			cur.close();
		}
		
		return count;
	}
	
	public static long getLastPlaylistId() {
		// 0 is the default and the value deletePlaylist writes when the stored playlist is
		// removed.
		return MainApp.getPreferences().getLong("pref_key_last_playlist_id", 0);
	}
	
	public static void setLastPlaylistId(long id) {
		MainApp.getPreferences().edit().putLong("pref_key_last_playlist_id", id).apply();
	}
	
	public static String getLastPlaylistName() {
		return MainApp.getPreferences().getString("pref_key_last_playlist_name", null);
	}
	
	public static void setLastPlaylistName(String name) {
		MainApp.getPreferences().edit().putString("pref_key_last_playlist_name", name).apply();
	}
	
	public static void renamePlaylist(Context context, long playlistId, String newName) {
		if (!TextUtils.isEmpty(newName) && context != null) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Playlists.NAME, newName);
			values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
			// Targets the playlist by an _ID selection over the whole playlists table; an empty
			// name or null context does nothing.
			context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Playlists._ID + " = " + playlistId, null);
		}
	}
	
}
