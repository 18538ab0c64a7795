/*
 * Shows albums as list rows with cover art, title and artist, and expands albums into their tracks
 * by querying each album id through MediaQueries. getView builds each row once with a view holder
 * kept in the row's tag and rebinds it on reuse. Selection is stored on each Album. It is read
 * when drawing the selector overlay and when choosing which albums getSelectedTracks queries.
 * getSectionName gives the base class each album's sort key.
 */
package com.sysatra.lithiumplayer.adapters;

import static com.sysatra.lithiumplayer.util.FormatUtils.FontFace.ROBOTO_CONDENSED_BOLD;
import static com.sysatra.lithiumplayer.util.FormatUtils.FontFace.ROBOTO_CONDENSED_LIGHT;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.model.Album;
import com.sysatra.lithiumplayer.model.MediaList;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends ItemListAdapter<Album> {

	public AlbumAdapter(Context context, MediaList<Album> mediaList) {
		super(context, mediaList, false);
		// getView below has no section-header branch, and paging is turned off right after the
		// base constructor runs.
		super.setPaged(false);
	}
	
	@Override
	public int getViewTypeCount() {
		// Only one row layout exists, so every position reports view type 0 and any recycled view
		// is an album row.
		return 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Album album = getItemAt(position);
		AlbumViewHolder viewHolder;
		
		// A new row is inflated once, its child views are looked up and given typefaces, and the
		// holder is stored in the tag so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.library_album_item, parent, false);
			viewHolder = new AlbumViewHolder();
			viewHolder.cover = (ImageView) convertView.findViewById(R.id.imageView1);
			viewHolder.artistText = (TextView) convertView.findViewById(R.id.textViewArtist);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.textViewName);
			viewHolder.selector = convertView.findViewById(R.id.selector);

			FormatUtils.setTypeface(viewHolder.nameText, ROBOTO_CONDENSED_BOLD);
			FormatUtils.setTypeface(viewHolder.artistText, ROBOTO_CONDENSED_LIGHT);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AlbumViewHolder) convertView.getTag();
		}
		
		// The selector is shown or removed on every bind, because a recycled row may still show a
		// previous album's selection.
		viewHolder.selector.setVisibility(album.isSelected() ? View.VISIBLE : View.GONE);
		
		viewHolder.nameText.setText(album.getTitle());
		viewHolder.artistText.setText(album.getArtist());

		// The cover is looked up by the album's first id, so every album must carry at least
		// one id or this throws.
		MainApp.getInstance().getBitmapCache().loadArt(viewHolder.cover, album.getAlbumIds().get(0), album.getArtist(), album.getTitle());
		
		return convertView;
	}
	
	/**
	 * Holds the looked-up child views of one album row, kept in the row's tag while the row is
	 * recycled.
	 */
	private static class AlbumViewHolder {
		ImageView cover;
		TextView nameText;
		TextView artistText;
		View selector;
	}

	/**
	 * Builds a flat track list from every selected album by querying each of its ids in turn, so a
	 * selected album with ids 5 and 9 yields the tracks of 5 and then those of 9. Unselected
	 * albums and null or empty cursors add nothing.
	 */
	@Override
	public List<Track> getSelectedTracks() {
		List<Track> tracks = new ArrayList<>();
		for (int i = 0; i < getCount(); i++) {
			Album album = getItemAt(i);
			for (long id : album.getAlbumIds()) {
				if (album.isSelected()) {
					Cursor cursor = MediaQueries.getAlbumTracks(inflater.getContext(), id);
					try {
						if (cursor != null && cursor.moveToFirst()) {
							do {
								tracks.add(Track.fromCursor(cursor));
							} while (cursor.moveToNext());
						}
					} catch (Exception e) {
						// keep the tracks read so far and go on with the next id
					} finally {
						// Closing in finally releases the cursor even when a read fails part way.
						if (cursor != null && !cursor.isClosed())
							cursor.close();
					}
				}
			}
		}
		
		return tracks;
	}

	@Override
	protected String getSectionName(Album item) {
		return item.getSortKey();
	}

	/**
	 * Same walk as getSelectedTracks without the selection test: every album's ids are queried in
	 * list order and all rows are appended.
	 */
	@Override
	public List<Track> getAllTracks() {
		List<Track> tracks = new ArrayList<>();
		for (int i = 0; i < getCount(); i++) {
			Album album = getItemAt(i);
			for (long id : album.getAlbumIds()) {
				Cursor cursor = MediaQueries.getAlbumTracks(inflater.getContext(), id);
				try {
					if (cursor != null && cursor.moveToFirst()) {
						do {
							tracks.add(Track.fromCursor(cursor));
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					// keep the tracks read so far and go on with the next id
				} finally {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
			}
		}
		
		return tracks;
	}
	
	/**
	 * Marks every album selected, then notifies the list so visible rows redraw their selector.
	 */
	@Override
	public void selectAll() {
		for (int i = 0; i < getCount(); i++) {
			getItemAt(i).setSelected(true);
		}
		
		notifyDataSetChanged();
	}
}
