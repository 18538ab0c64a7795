/*
 * Represents a file or directory row from a cursor with filename, abspath and isdirectory columns,
 * ordered by absolute path.
 */
package com.sysatra.lithiumplayer.model;

import android.database.Cursor;

import java.io.Serializable;

public class Folder extends MediaItem implements Serializable, Comparable {

	protected boolean directory;
	protected String path;
	@Override
	public int compareTo(Object another) {
		return compareByPath((Folder)another);
	}

	public Folder() {
		super(MediaType.FOLDER);
	}
	
	public static Folder fromCursor(Cursor cursor) {
		Folder f = null;
		if (cursor != null) {
			f = new Folder();
			f.title = cursor.getString(cursor.getColumnIndex("filename"));
			f.path = cursor.getString(cursor.getColumnIndex("abspath"));
			// Any positive value marks a directory.
			f.directory = cursor.getInt(cursor.getColumnIndex("isdirectory")) > 0;
		}
		return f;
	}

	public int compareByPath(Folder another) {
		// A null folder sorts after this one.
		if (another == null) return -1;
		return path.compareTo(another.path);
	}

	public boolean isDirectory() {
		return directory;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String getTitle() {
		// Directories show a trailing slash, so "Music" becomes "Music/"; the inherited getTitle
		// already returns "" for a null title.
		return (isDirectory()) ? super.getTitle() + "/" : super.getTitle();
	}

}
