/*
 * Shows artists in a list that mixes section-header rows with artist rows. Each artist row gives
 * the name, a track and album count, and an artist image. getItemViewType and isEnabled both test
 * the item's media type, so headers get their own recycled views and cannot be clicked. Selection
 * is stored on each Artist. It sets the row background and decides which artists' tracks
 * getSelectedTracks queries through MediaQueries.
 */
package com.sysatra.lithiumplayer.adapters;

import static com.sysatra.lithiumplayer.model.MediaItem.MediaType.SECTION_HEADER;
import static com.sysatra.lithiumplayer.util.FormatUtils.FontFace.ROBOTO_CONDENSED_LIGHT;
import static com.sysatra.lithiumplayer.util.FormatUtils.FontFace.ROBOTO_LIGHT;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.model.Artist;
import com.sysatra.lithiumplayer.model.MediaItem.MediaType;
import com.sysatra.lithiumplayer.model.MediaList;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.util.FormatUtils;
import com.sysatra.lithiumplayer.views.ArtistImageView;

import java.util.ArrayList;
import java.util.List;

public class ArtistAdapter extends ItemListAdapter<Artist> {

	public ArtistAdapter(Context context, MediaList<Artist> mediaList) {
		super(context, mediaList);
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let the list recycle header rows and artist rows separately, so a
		// recycled header is not handed to the artist branch.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return SECTION_HEADER.equals(getItemAt(position).getType()) ? 1 : 0;
	}
	
	/**
	 * Header rows report disabled, so the list ignores taps on them.
	 */
	@Override
	public boolean isEnabled(int position) {
		return !SECTION_HEADER.equals(getItemAt(position).getType());
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Artist artist = getItemAt(position);

		if (MediaType.SECTION_HEADER.equals(artist.getType())) {
			// When paged, a header row shows its title. When not paged, a header position gets the
			// dummy layout, and a recycled view is returned unchanged.
			if (isPaged()) {
				ArtistViewHolder viewHolder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.library_item_section_header, parent, false);
					viewHolder = new ArtistViewHolder();
					viewHolder.sectionHeader = (TextView) convertView.findViewById(R.id.textViewHeader);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ArtistViewHolder) convertView.getTag();
				}
				viewHolder.sectionHeader.setText(artist.getTitle());
			} else if (convertView == null) {
				convertView = inflater.inflate(R.layout.dummy, parent, false);
			}
		} else {		
			ArtistViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.library_artist_item, parent, false);
				viewHolder = new ArtistViewHolder();
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.textViewName);
				viewHolder.trackCountText = (TextView) convertView.findViewById(R.id.textViewTracks);
				viewHolder.container = convertView.findViewById(R.id.textBlock);
				viewHolder.cover = (ArtistImageView) convertView.findViewById(R.id.coverImageView);
				
				FormatUtils.setTypeface(viewHolder.nameText, ROBOTO_LIGHT);
				FormatUtils.setTypeface(viewHolder.trackCountText, ROBOTO_CONDENSED_LIGHT);
	
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ArtistViewHolder) convertView.getTag();
			}
			
			viewHolder.nameText.setText(artist.getTitle());
			
			// The count text uses one of three strings. More than one album with more than one
			// track gives tracks-in-albums, for example 12 tracks in 3 albums. One album or fewer
			// gives tracks-in-album when there is more than one track, and the single-track string
			// otherwise.
			if (artist.getAlbumCount() > 1) {
				if (artist.getTrackCount() > 1) {
					viewHolder.trackCountText.setText(inflater.getContext().getString(R.string.artist_ntracks_in_nalbums, artist.getTrackCount(), artist.getAlbumCount()));
				}
			} else {
				if (artist.getTrackCount() > 1) {
					viewHolder.trackCountText.setText(inflater.getContext().getString(R.string.artist_ntracks_in_album, artist.getTrackCount()));
				} else {
					viewHolder.trackCountText.setText(R.string.artist_track_in_album);
				}
			}
	
			// The background is set on every bind so a recycled row does not keep another artist's
			// selected look.
			if (artist.isSelected())
				viewHolder.container.setBackgroundResource(R.drawable.item_selected);
			else
				viewHolder.container.setBackgroundResource(R.drawable.bg_list_item);
			
			// The image view is keyed by the artist's first id.
			viewHolder.cover.setArtistId(artist.getFirstArtistId());
		}
		
		return convertView;
	}
	
	/**
	 * Shared by both row kinds: header rows fill only sectionHeader, and artist rows fill the
	 * other fields.
	 */
	private static class ArtistViewHolder {
		TextView nameText;
		TextView sectionHeader;
		TextView trackCountText;
		ArtistImageView cover;
		View container;
	}

	/**
	 * Collects the tracks of every selected item by querying each of its artist ids in order and
	 * turning every cursor row into a Track. All list items are visited, section headers included.
	 */
	@Override
	public List<Track> getSelectedTracks() {
		List<Track> tracks = new ArrayList<>();
		for (int i = 0; i < getCount(); i++) {
			Artist artist = getItemAt(i);
			for (long id : artist.getArtistIds()) {
				if (artist.isSelected()) {
					Cursor cursor = MediaQueries.getArtistTracks(inflater.getContext(), id);
					try {
						if (cursor != null && cursor.moveToFirst()) {
							do {
								tracks.add(Track.fromCursor(cursor));
							} while (cursor.moveToNext());
						}
					} catch (Exception e) {
						// keep the tracks read so far and go on with the next id
					} finally {
						// Closing in finally frees the cursor even when reading stops on an
						// exception.
						if (cursor != null && !cursor.isClosed())
							cursor.close();
					}
				}
			}
		}
		
		return tracks;
	}
	
	/**
	 * Like getSelectedTracks but ignores selection, so every artist id in the list adds its tracks
	 * in list order.
	 */
	@Override
	public List<Track> getAllTracks() {
		List<Track> tracks = new ArrayList<>();
		for (int i = 0; i < getCount(); i++) {
			Artist artist = getItemAt(i);
			for (long id : artist.getArtistIds()) {
				Cursor cursor = MediaQueries.getArtistTracks(inflater.getContext(), id);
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
	 * Artists are sectioned by their sort key.
	 */
	@Override
	protected String getSectionName(Artist item) {
		return item.getSortKey();
	}
	
	/**
	 * Selects every item, headers included, then notifies the list so rows redraw with the
	 * selected background.
	 */
	@Override
	public void selectAll() {
		for (int i = 0; i < getCount(); i++) {
			getItemAt(i).setSelected(true);
		}
		
		notifyDataSetChanged();
	}
}
