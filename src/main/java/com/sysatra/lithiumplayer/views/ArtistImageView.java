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
 */
public class ArtistImageView extends QuadraticImageView {

	private static final HashMap<String, Long> albumIds = new HashMap<String, Long>();

	private long artistId = -1;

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
		this.artistId = artistId;
		Long albumId = albumIds.get(BitmapCache.artKey(artistId));
		if (albumId != null) {
			MainApp.getInstance().getBitmapCache().loadArt(this, albumId, null, null);
		} else {
			setImageDrawable(null);
			new AlbumLookupTask(artistId).execute();
		}
	}

	private class AlbumLookupTask extends AsyncTask<Void, Void, Long> {

		private final long requestedId;

		AlbumLookupTask(long requestedId) {
			this.requestedId = requestedId;
		}

		@Override
		protected Long doInBackground(Void... params) {
			List<Long> ids = MediaQueries.getArtistAlbumIds(getContext(), requestedId);
			// 0 makes the cache show its no-cover image.
			return ids.isEmpty() ? 0L : ids.get(0);
		}

		@Override
		protected void onPostExecute(Long albumId) {
			albumIds.put(BitmapCache.artKey(requestedId), albumId);
			if (artistId == requestedId) {
				MainApp.getInstance().getBitmapCache().loadArt(ArtistImageView.this, albumId, null, null);
			}
		}
	}
}
