/*
 * Represents a playlist row from MediaStore, or one of the special playlists (last added, streams,
 * favourites), each of which carries an icon resource. setPlaylistType replaces the title of a
 * special playlist with a localized name. getId reports fixed negative ids for favourites and last
 * added instead of the stored id. setSelected cannot select a special playlist.
 */
package com.sysatra.lithiumplayer.model;

import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.util.FormatUtils;

import java.util.ArrayList;

public class Playlist  extends MediaItem {
	
	public enum PlaylistType {
		/**
		 * Common playlists carry 0 as their icon resource id.
		 */
		COMMON(0), 
		SPECIAL_LAST_ADDED(R.drawable.ic_action_lastadded), 
		SPECIAL_STREAMS(R.drawable.ic_action_streams),
		SPECIAL_FAVOURITES(R.drawable.ic_action_favorite);
		private int iconResId = 0;
		PlaylistType(int iconResId) {
			this.iconResId = iconResId;
		}
		public int getIconResId() {
			return iconResId;
		}
	}
	private PlaylistType type2 = PlaylistType.COMMON;
	private long id;

	
	private long dateModified;
	private long dateAdded;
	private String dateText;


	
	public Playlist() {
		super(MediaType.PLAYLIST);
	}
	
	
	public long getId () {
		long ret = id;
		// Favourites report -2 and last added reports -1; streams and common playlists return the
		// stored id.
		switch (type2) {
		case SPECIAL_FAVOURITES:
			ret = -2;
			break;
		case SPECIAL_LAST_ADDED:
			ret = -1;
			break;
		}
		return ret;
	}

	public static Playlist fromCursor(Cursor cursor) {
		Playlist p = null;
		if (cursor != null) {
			p = new Playlist();
			// Set before the title is read; COMMON leaves the title untouched, so the cursor name
			// stays.
			p.setPlaylistType(PlaylistType.COMMON);
			p.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
			p.dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_MODIFIED));
			p.dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_ADDED));
			p.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
			if (TextUtils.isEmpty(p.title)) p.title = MainApp.getInstance().getString(R.string.no_name);
			// DATE_ADDED is in seconds, so it is multiplied by 1000 before formatting: 1000 s
			// becomes 1000000 ms.
			p.dateText = FormatUtils.formatDate(p.dateAdded * 1000);
		}
		return p;
	}
	
	public CharSequence getDateText() {
		return dateText;
	}


	public PlaylistType getPlaylistType() {
		return type2;
	}


	public void setPlaylistType(PlaylistType type) {
		this.type2 = type;
		// COMMON leaves the current title as it is.
		switch (type2) {
		case SPECIAL_FAVOURITES:
			setTitle(MainApp.getInstance().getString(R.string.playlist_favourites));
			break;
		case SPECIAL_LAST_ADDED:
			setTitle(MainApp.getInstance().getString(R.string.playlist_last_added));
			break;
		case SPECIAL_STREAMS:
			setTitle(MainApp.getInstance().getString(R.string.playlist_streams));
			break;
		}
	}


	
	private ArrayList<Track> tracks = new ArrayList<Track>();

	@Override
	public void setSelected(boolean selected) {
		// Only common playlists can be selected this way; a special one (which a tap in action mode
		// toggles) can only be deselected, so clearing a selection clears it too.
		if (PlaylistType.COMMON.equals(type2) || !selected) {
			super.setSelected(selected);
		} 
	}
}
