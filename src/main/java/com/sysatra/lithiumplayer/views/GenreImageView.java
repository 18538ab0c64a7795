package com.sysatra.lithiumplayer.views;

import android.content.Context;
import android.util.AttributeSet;

import com.sysatra.lithiumplayer.BitmapCache;
import com.sysatra.lithiumplayer.data.MediaQueries;

import java.util.List;

/**
 * Square image of a genre: the cover of one of the albums of its tracks, looked up and cached as
 * ArtistImageView does for an artist.
 */
public class GenreImageView extends ArtistImageView {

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
		showAlbumOf(genreId);
	}

	@Override
	String cacheKey(long genreId) {
		return BitmapCache.genreKey(genreId);
	}

	@Override
	List<Long> findAlbumIds(long genreId) {
		return MediaQueries.getGenreAlbumIds(getContext(), genreId);
	}
}
