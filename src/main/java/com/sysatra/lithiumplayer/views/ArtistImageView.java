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
 * Square image of an artist: the cover of one of the artist's albums. The album ids are looked
 * up off the main thread and remembered per artist; the cover comes from the BitmapCache.
 * GenreImageView does the same for a genre.
 */
public class ArtistImageView extends QuadraticImageView {

	private static final HashMap<String, Long> albumIds = new HashMap<String, Long>();

	private long itemId = -1;

	public ArtistImageView(Context context) {
		super(context);
	}

	public ArtistImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ArtistImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Takes the artist's MediaStore id. A recycled view that got another id meanwhile drops the
	 * answer of the earlier lookup.
	 */
	public void setArtistId(long artistId) {
		showAlbumOf(artistId);
	}

	void showAlbumOf(long itemId) {
		this.itemId = itemId;
		Long albumId = albumIds.get(cacheKey(itemId));
		if (albumId != null) {
			MainApp.getInstance().getBitmapCache().loadArt(this, albumId, null, null);
		} else {
			setImageDrawable(null);
			new AlbumLookupTask(itemId).execute();
		}
	}

	String cacheKey(long artistId) {
		return BitmapCache.artistKey(artistId);
	}

	List<Long> findAlbumIds(long artistId) {
		return MediaQueries.getArtistAlbumIds(getContext(), artistId);
	}

	private class AlbumLookupTask extends AsyncTask<Void, Void, Long> {

		private final long requestedId;

		AlbumLookupTask(long requestedId) {
			this.requestedId = requestedId;
		}

		@Override
		protected Long doInBackground(Void... params) {
			List<Long> ids = findAlbumIds(requestedId);
			// 0 makes the cache show its no-cover image.
			return ids.isEmpty() ? 0L : ids.get(0);
		}

		@Override
		protected void onPostExecute(Long albumId) {
			albumIds.put(cacheKey(requestedId), albumId);
			if (itemId == requestedId) {
				MainApp.getInstance().getBitmapCache().loadArt(ArtistImageView.this, albumId, null, null);
			}
		}
	}
}
