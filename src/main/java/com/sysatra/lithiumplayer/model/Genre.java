/*
 * Reads a genre's name and id from a MediaStore genre row.
 */
package com.sysatra.lithiumplayer.model;

import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;

import java.io.Serializable;

public class Genre extends MediaItem implements Serializable {
	
	
	private long id;
	
	public Genre() {
		super(MediaType.GENRE);
	}

	public long getId() {
		return id;
	}
	

	public static Genre fromCursor(Cursor cursor) {
		Genre g = null;
		if (cursor != null) {
			g = new Genre();
			g.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
			g.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
			// A null or empty name is replaced by the app's localized no-name string, so a genre
			// built here never has a blank title.
			if (TextUtils.isEmpty(g.title)) g.title = MainApp.getInstance().getString(R.string.no_name);
		}
		return g;
	}
}
