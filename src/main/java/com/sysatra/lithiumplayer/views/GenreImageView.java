package com.sysatra.lithiumplayer.views;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.sysatra.lithiumplayer.BitmapCache;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.data.MediaQueries;

import java.util.HashMap;
import java.util.List;

/**
 * Square image of a genre: the cover of one of the albums of its tracks. The album ids are looked
 * up off the main thread and remembered per genre; the cover comes from the BitmapCache.
 */
public class GenreImageView extends QuadraticImageView {

	private static final HashMap<String, Long> albumIds = new HashMap<String, Long>();

	private long genreId = -1;

	public GenreImageView(Context context) {
		super(context);
	}

	public GenreImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GenreImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Takes the genre's MediaStore id. A recycled view that got another id meanwhile drops the
	 * answer of the earlier lookup.
	 */
	public void setGenreId(long genreId) {
		this.genreId = genreId;
		Long albumId = albumIds.get(BitmapCache.genreKey(genreId));
		if (albumId != null) {
			MainApp.getInstance().getBitmapCache().loadArt(this, albumId, null, null);
		} else {
			setImageDrawable(null);
			new AlbumLookupTask(genreId).execute();
		}
	}

	private class AlbumLookupTask extends AsyncTask<Void, Void, Long> {

		private final long requestedId;

		AlbumLookupTask(long requestedId) {
			this.requestedId = requestedId;
		}

		@Override
		protected Long doInBackground(Void... params) {
			List<Long> ids = MediaQueries.getGenreAlbumIds(getContext(), requestedId);
			// 0 makes the cache show its no-cover image.
			return ids.isEmpty() ? 0L : ids.get(0);
		}

		@Override
		protected void onPostExecute(Long albumId) {
			albumIds.put(BitmapCache.genreKey(requestedId), albumId);
			if (genreId == requestedId) {
				MainApp.getInstance().getBitmapCache().loadArt(GenreImageView.this, albumId, null, null);
			}
		}
	}
}
