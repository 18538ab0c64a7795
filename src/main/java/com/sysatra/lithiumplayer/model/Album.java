/*
 * Builds an album entry from one MediaStore album row and lets rows that share artist and title
 * collapse into one entry. fromCursor reads a row into a new Album holding a single id. equals and
 * hashCode both use the trimmed artist-plus-title string, so a list keyed by hashCode sends a
 * second row with the same pair to merge, which appends that row's first id.
 */
package com.sysatra.lithiumplayer.model;

import android.database.Cursor;
import android.provider.MediaStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Album extends MediaItem implements Serializable {

	protected String artist;
	protected String albumArt;
	/**
	 * Holds the ids given to addAlbumId, each at most once, in the order they were added.
	 */
	protected List<Long> trackIds = new ArrayList<Long>();
	protected int trackCount;
	
	@Override
	public int hashCode() {
		return (getArtist() + getTitle()).trim().hashCode(); 
	}
	
	@Override
	public boolean equals(Object o) {
		Album a = (Album)o;
		return (a.getArtist() + a.getTitle()).trim().equals((getArtist() + getTitle()).trim()); 
	}
	
	public Album() {
		super(MediaType.ALBUM);
	}
	
	public static Album fromCursor(Cursor cursor) {
		Album a = null;
		if (cursor != null) {
			a = new Album();
			a.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
			a.albumArt = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
			a.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
			a.trackCount = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
			a.addAlbumId(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID)));
		}
		return a;
	}
	
	@Override
	public void merge(MediaItem item) {
		if (item.getType().equals(MediaType.ALBUM)) {
			// Only the first id of the incoming album is taken; fromCursor gives each new album
			// exactly one.
			addAlbumId(((Album)item).getAlbumIds().get(0));
		}
	}

	public List<Long> getAlbumIds() {
		return trackIds;
	}

	public void addAlbumId(long albumId) {
		if (!trackIds.contains(albumId)) {
			this.trackIds.add(albumId);
		}
	}
	
	public long getFirstAlbumId() {
		// Returns -1 when no id was added.
		return (trackIds.size() == 0) ? -1 : trackIds.get(0);
	}

	public String getArtist() {
		return artist;
	}

}
