/*
 * Shows tracks in a list that mixes section-header rows with track rows. Each track row gives
 * title, artist and duration, plus either cover art or a track number. The singleAlbum flag, set
 * through setSingleAlbum, decides which row layout is inflated and whether a row shows art or a
 * number. Selection is stored on each Track, so getSelectedTracks and getAllTracks read the list
 * items directly rather than querying storage.
 */
package com.sysatra.lithiumplayer.adapters;

import static com.sysatra.lithiumplayer.model.MediaItem.MediaType.SECTION_HEADER;
import static com.sysatra.lithiumplayer.util.FormatUtils.FontFace.ROBOTO_CONDENSED_LIGHT;
import static com.sysatra.lithiumplayer.util.FormatUtils.FontFace.ROBOTO_LIGHT;
import static com.sysatra.lithiumplayer.util.FormatUtils.FontFace.ROBOTO_THIN;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.model.MediaItem.MediaType;
import com.sysatra.lithiumplayer.model.MediaList;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class TrackAdapter extends ItemListAdapter<Track> {
	
	/**
	 * Read in getView, both when a row is inflated and each time it is bound.
	 */
	private boolean singleAlbum = false;
	
	public TrackAdapter(Context context, MediaList<Track> mediaList) {
		super(context, mediaList);
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return SECTION_HEADER.equals(getItemAt(position).getType()) ? 1 : 0;
	}
	
	/**
	 * While the music service reports a fade, every row is disabled; otherwise only header rows
	 * are.
	 */
	@Override
	public boolean isEnabled(int position) {
		return (LithiumMusicService.isFading()) ? false : !SECTION_HEADER.equals(getItemAt(position).getType());
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Track item = getItemAt(position);

		if (MediaType.SECTION_HEADER.equals(item.getType())) {
			// A paged header shows its title; an unpaged one gets the dummy layout.
			if (isPaged()) {
				TrackViewHolder viewHolder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.library_item_section_header, parent, false);
					viewHolder = new TrackViewHolder();
					viewHolder.sectionHeader = (TextView) convertView.findViewById(R.id.textViewHeader);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (TrackViewHolder) convertView.getTag();
				}
				viewHolder.sectionHeader.setText(item.getTitle());
			} else if (convertView == null) {
				convertView = inflater.inflate(R.layout.dummy, parent, false);
			}
		} else {		
			TrackViewHolder viewHolder;
			// The layout is picked only when a row is first inflated, so a recycled row keeps the
			// layout it was built with even if singleAlbum has changed since.
			if (convertView == null) {
				convertView = inflater.inflate((singleAlbum) ? R.layout.library_track_item_singlealbum : R.layout.library_track_item, parent, false);
				viewHolder = new TrackViewHolder();
				viewHolder.cover = (ImageView) convertView.findViewById(R.id.coverImageView);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.textViewName);
				viewHolder.trackNumberText = (TextView) convertView.findViewById(R.id.textViewTrack);
				viewHolder.nameText.setSelected(false);
				viewHolder.artistText = (TextView) convertView.findViewById(R.id.textViewArtist);
				viewHolder.durationText = (TextView) convertView.findViewById(R.id.textViewDuration);
				viewHolder.container = convertView.findViewById(R.id.textBlock);
				
				FormatUtils.setTypeface(viewHolder.nameText, ROBOTO_LIGHT);
				FormatUtils.setTypeface(viewHolder.artistText, ROBOTO_CONDENSED_LIGHT);
				FormatUtils.setTypeface(viewHolder.durationText, ROBOTO_THIN);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (TrackViewHolder) convertView.getTag();
			}
			
			viewHolder.nameText.setText(item.getTitle());
			viewHolder.durationText.setText(item.getDurationText());
			viewHolder.artistText.setText(item.getArtist());
			
			// With singleAlbum the row shows the track number (4 becomes "4") and loads no art;
			// otherwise cover art is loaded by the track's album id.
			if (singleAlbum)
				viewHolder.trackNumberText.setText(String.format("%d", item.getTrackNumber()));
			else
				MainApp.getInstance().getBitmapCache().loadArt(viewHolder.cover, item.getAlbumId(), item.getArtist(), item.getAlbum());
			
			// The background is set on every bind so a recycled row does not keep another track's
			// selected look.
			if (item.isSelected())
				viewHolder.container.setBackgroundResource(R.drawable.item_selected);
			else
				viewHolder.container.setBackgroundResource(R.drawable.bg_list_item);
		}
		
		return convertView;
	}
	
	public void setSingleAlbum(boolean value) {
		singleAlbum = value;
	}
	
	/**
	 * One holder type serves both row kinds: header rows fill only sectionHeader, and track rows
	 * fill the rest.
	 */
	private static class TrackViewHolder {
		ImageView cover;
		TextView artistText;
		TextView nameText;
		TextView trackNumberText;
		TextView durationText;
		TextView sectionHeader;
		View container;
	}

	/**
	 * Returns the selected Track objects themselves in list order; no query is made.
	 */
	@Override
	public List<Track> getSelectedTracks() {
		List<Track> selectedTracks = new ArrayList<>();
		for (int i = 0; i < getCount(); i++) {
			Track track = getItemAt(i);
			if (track.isSelected())
				selectedTracks.add(track);
		}
		return selectedTracks;
	}

	@Override
	protected String getSectionName(Track item) {
		return item.getSortKey();
	}
	
	/**
	 * Copies every item, headers included, into a new list, so callers can change the result
	 * without touching the adapter.
	 */
	@Override
	public List<Track> getAllTracks() {
		List<Track> tracks = new ArrayList<>();
		for (int i = 0; i < getCount(); i++)
			tracks.add(getItemAt(i));
		return tracks;
	}
	
	/**
	 * Selects every item, then notifies the list so rows redraw with the selected background.
	 */
	@Override
	public void selectAll() {
		for (int i = 0; i < getCount(); i++) {
			getItemAt(i).setSelected(true);
		}
		
		notifyDataSetChanged();
	}
}
