/*
 * Builds an artist entry from one MediaStore artist row and folds rows with the same trimmed name
 * into one. equals and hashCode use only the trimmed title, so artists that differ only in
 * surrounding spaces match. merge then adds the other artist's first id and sums its album and
 * track counts.
 */
package com.sysatra.lithiumplayer.model;

import android.database.Cursor;
import android.provider.MediaStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Artist extends MediaItem implements Serializable {

	/**
	 * Holds the ids given to addArtistId, each at most once, in insertion order.
	 */
	protected ArrayList<Long> trackIds = new ArrayList<Long>();
	protected int albumCount;
	protected int trackCount;

	@Override
	public int hashCode() {
		return getTitle().trim().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return ((Artist)o).getTitle().trim().equals(getTitle().trim());
	}
	
	public Artist() {
		super(MediaType.ARTIST);
	}
	
	@Override
	public void merge(MediaItem item) {
		if (item.getType().equals(MediaType.ARTIST)) {
			addArtistId(((Artist)item).getArtistIds().get(0));
			// Counts are summed: an artist with 2 albums and 10 tracks merged with one of 1 album
			// and 3 tracks ends with 3 albums and 13 tracks.
			this.albumCount += ((Artist)item).getAlbumCount();
			this.trackCount += ((Artist)item).getTrackCount();;
		}
	}


	public static Artist fromCursor(Cursor cursor) {
		Artist a = null;
		if (cursor != null) {
			a = new Artist();
			a.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
			a.albumCount = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));
			a.trackCount = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));
			a.addArtistId(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID)));
		}
		return a;
	}


	public List<Long> getArtistIds() {
		return trackIds;
	}

	public void addArtistId(long artistId) {
		if (!trackIds.contains(artistId)) {
			this.trackIds.add(artistId);
		}
	}
	
	public long getFirstArtistId() {
		// Returns -1 when no id was added.
		return (trackIds.size() == 0) ? -1 : trackIds.get(0);
	}

	public int getAlbumCount() {
		return this.albumCount;
	}
	public int getTrackCount() {
		return this.trackCount;
	}

}
