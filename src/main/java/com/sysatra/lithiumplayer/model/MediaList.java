/*
 * Keeps media items in insertion order, keyed by each item's hashCode, so items that hash alike
 * are stored once. fromCursor picks a reader for the given type, which walks every row, builds an
 * item with that type's fromCursor and adds it. add merges a row whose hash is already present
 * into the stored item, which is how duplicate album and artist rows collapse. The cursor is
 * closed once reading is done, and callers read the result through getItems or by position.
 */
package com.sysatra.lithiumplayer.model;

import android.database.Cursor;

import com.sysatra.lithiumplayer.model.MediaItem.MediaType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class MediaList <T extends MediaItem> {

	/**
	 * The LinkedHashMap keeps the order in which rows were first seen; a merged duplicate keeps
	 * its first position.
	 */
	private LinkedHashMap<Integer, T> items;
	private MediaItem.MediaType type;

	public MediaList(MediaType type) {
		// Creates the empty map so that later calls find it present.
		addAll(new ArrayList<T>());
		this.type = type;
	}

	public List<T> getItems() {
		// Returns a new list each time; adding to or removing from it leaves this MediaList
		// unchanged.
		List<T> list = new ArrayList<T>();
		if (items != null) {
			list.addAll(items.values());
		}
		return list;
	}

	public void addAll(List<T> list) {
		if (items == null) {
			items = new LinkedHashMap<Integer, T>();
		}
		for (T item : list) {
			// Unlike add, a second item with the same hash replaces the stored one instead of
			// merging, and it takes the first item's position.
			items.put(Integer.valueOf(item.hashCode()), item);
		}
	}
	public void add(T item) {
		if (items == null) {
			items = new LinkedHashMap<Integer, T>();
		}
		MediaItem oldItem = items.get(Integer.valueOf(item.hashCode()));
		if (oldItem == null) {
			items.put(Integer.valueOf(item.hashCode()), item);
		} else {
			// For two album rows with the same artist and title and ids 5 and 9, the second row is
			// not stored; the first album ends with ids 5 and 9.
			oldItem.merge(item);
		}
	}
	
	public T get(int position) {
		T result = null;
		// Positions at or past the size give null.
		if (items == null || items.size() <= position) {
			result = null;
		} else {
			// Steps through the values one by one, so reading position n costs n steps.
			Iterator<T> it = items.values().iterator();
			for (int i = 0; i < position; i++) {
				it.next();
			}
			result = it.next();
		}
		return result;
	}

	public static MediaList fromCursor(Cursor cursor, MediaItem.MediaType type) {
		MediaList<?> result = null;
		
		// Types without a reader, such as STREAM, give null.
		switch (type) {
			case ALBUM:
				result = MediaList.albumsFromCursor(cursor);
				break;
			case ARTIST:
				result = MediaList.artistsFromCursor(cursor);
				break;
			case PLAYLIST:
				result = MediaList.playlistsFromCursor(cursor);
				break;
			case TRACK:
				result = MediaList.tracksFromCursor(cursor);
				break;
			case GENRE:
				result = MediaList.genresFromCursor(cursor);
				break;
			case FOLDER:
				result = MediaList.foldersFromCursor(cursor);
				break;
		}
		
		// The readers close the cursor only when it has a first row, so this close also covers an
		// empty cursor.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		return result;
	}

	
	private static MediaList<Track> tracksFromCursor(Cursor cursor) {
		MediaList<Track> result = new MediaList<Track>(MediaType.TRACK);
		if (cursor != null) {
			// An empty cursor yields an empty list and leaves closing to fromCursor.
			if (cursor.moveToFirst()) {
				try {
					do {
						result.add(Track.fromCursor(cursor));
					} while (cursor.moveToNext());
				} finally {
					// Closing in finally releases the cursor even if building a row throws.
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			}
		}
		return result;
	}

	private static MediaList<Genre> genresFromCursor(Cursor cursor) {
		MediaList<Genre> result = new MediaList<Genre>(MediaType.GENRE);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				try {
					do {
						result.add(Genre.fromCursor(cursor));
					} while (cursor.moveToNext());
				} finally {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			}
		}
		return result;
	}

	private static MediaList<Artist> artistsFromCursor(Cursor cursor) {
		MediaList<Artist> result = new MediaList<Artist>(MediaType.ARTIST);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				try {
					do {
						result.add(Artist.fromCursor(cursor));
					} while (cursor.moveToNext());
				} finally {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			}
		}
		return result;
	}

	private static MediaList<Album> albumsFromCursor(Cursor cursor) {
		MediaList<Album> result = new MediaList<Album>(MediaType.ALBUM);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				try {
					do {
						result.add(Album.fromCursor(cursor));
					} while (cursor.moveToNext());
				} finally {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			}
		}
		return result;
	}

	private static MediaList<Playlist> playlistsFromCursor(Cursor cursor) {
		MediaList<Playlist> result = new MediaList<Playlist>(MediaType.PLAYLIST);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				try {
					do {
						result.add(Playlist.fromCursor(cursor));
					} while (cursor.moveToNext());
				} finally {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			}
		}
		return result;
	}

	private static MediaList<Folder> foldersFromCursor(Cursor cursor) {
		MediaList<Folder> result = new MediaList<Folder>(MediaType.FOLDER);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				try {
					do {
						result.add(Folder.fromCursor(cursor));
					} while (cursor.moveToNext());
				} finally {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			}
		}
		return result;
	}

}
