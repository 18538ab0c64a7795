/*
 * Feeds a list view with one artist's tracks in either of two orders, both built once in the
 * constructor: by name, or grouped by album with a header entry before each album's run. A static
 * flag, seeded from the singleArtistCollapse setting and changed by setSortByTitle, picks which
 * list getCount and getTrackAt read, and the other accessors go through these two. getItemViewType
 * tags each entry as header, album track or other, and getView inflates the matching layout and
 * caches its views in a holder on the row.
 */
package com.sysatra.lithiumplayer.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.model.MediaComparators;
import com.sysatra.lithiumplayer.model.MediaItem;
import com.sysatra.lithiumplayer.model.MediaItem.MediaType;
import com.sysatra.lithiumplayer.model.MediaList;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.util.FormatUtils;
import com.sysatra.lithiumplayer.util.FormatUtils.FontFace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibraryTrackAdapter extends ItemListAdapter {
	// cache sorted copies
	private List<Track> sectionedItems;
	/**
	 * Holds the same Track references as the media list, ordered by NameComparator, while
	 * sectionedItems holds new Track objects, so a selection made in one mode is not seen in the
	 * other.
	 */
	private List<Track> titleSortedItems;
	/**
	 * Static, so every instance of this adapter shares it: each new adapter resets it from the
	 * setting, and setSortByTitle on any instance changes what all of them show.
	 */
	private static boolean sortByTitle = false;

	/**
	 * Header rows fill albumTitleText and coverImage, album rows fill name, track, duration and
	 * textBlock, and track rows add cover and artist; fields a row type does not use stay null.
	 */
	private static class LibraryTrackViewHolder {
		
		ImageView coverImage;
		TextView nameText;
		TextView trackText;
		TextView artistText;
		TextView durationText;
		TextView albumTitleText;
		View textBlock;
	}

	/**
	 * With a null media list or null items, both lists stay null and getCount reports 0, so
	 * nothing is shown.
	 */
	public LibraryTrackAdapter(Context context, MediaList mediaList) {
		super(context, 0);

		sortByTitle = AppSettings.getInstance().singleArtistCollapse;

		if (mediaList != null && mediaList.getItems() != null) {
			titleSortedItems = new ArrayList<Track>(mediaList.getItems());
			sectionedItems = new ArrayList<Track>(mediaList.getItems());

			Collections.sort(titleSortedItems, new MediaComparators.NameComparator());

			List<Track> sortedItems =
				new ArrayList<Track>(mediaList.getItems());

			Collections.sort(sortedItems, new MediaComparators.AlbumTrackComparator());

			// Headers are inserted at each change of album, so the album sort is what makes
			// each album a single run.
			sectionedItems = withSectionHeaders(sortedItems);
		}

		super.setPaged(false);
		
		if (mediaList != null) {
			linkSectionHeaders(mediaList.getItems());
		}
	}
	
	/**
	 * Emits a header, built from the first track of an album, whenever the trimmed album name
	 * differs from the one before, then a copy of the track typed ALBUM. For albums A, A, B the
	 * output is header A, A1, A2, header B, B1: three tracks become five entries. setType is
	 * called only on the new Track objects, never on the input tracks.
	 */
	private List<Track> withSectionHeaders(List<Track> list) {
		// sentinel that never matches a real album name
		String currentSection = "\u00a7($fjd8dmAA23";
		List<Track> listWithHeaders = new ArrayList<Track>();

		for (Track track : list) {
			String itemSection;

			// Trimming lets names that differ only by surrounding spaces share one header.
			itemSection = track.getAlbum().trim();

			if (!currentSection.equals(itemSection)) {
				Track header = new Track(track);
				header.setType(MediaType.SECTION_HEADER);
				listWithHeaders.add(header);

				currentSection = track.getAlbum().trim();
			}

			Track albumTrack = new Track(track);
			albumTrack.setType(MediaType.ALBUM);
			listWithHeaders.add(albumTrack);
		}
		
		return listWithHeaders;
	}
	
	/**
	 * Sectioned mode counts header entries too, so 3 tracks over 2 albums give 5; title mode gives
	 * the track count.
	 */
	@Override
	public int getCount() {
		return sortByTitle ?
			(titleSortedItems == null ? 0 : titleSortedItems.size()) :
			(sectionedItems == null ? 0 : sectionedItems.size());
	}

	@Override
	public MediaItem getItemAt(int pos) {
		return getTrackAt(pos);
	}

	@Override
	public Object getItem(int pos) {
		return getTrackAt(pos);
	}

	public Track getTrackAt(int pos) {
		return sortByTitle ? titleSortedItems.get(pos) :  sectionedItems.get(pos);
	}

	/**
	 * Copies the album id of the previous entry into each SECTION_HEADER entry, in place. Only
	 * positions 1 through size minus 2 are visited, so the first and last entries are never
	 * changed and a list of fewer than three entries is returned as is.
	 */
	private static List<Track> linkSectionHeaders(List<Track> list) {
		if (list != null) {
			for (int pos = 1; pos < list.size() - 1; pos++) {
				if (MediaType.SECTION_HEADER.equals(list.get(pos).getType())) {
					list.get(pos).setAlbumId(list.get(pos - 1).getAlbumId());
				}
			}
		}
		return list;
	}

	@Override
	protected String getSectionName(MediaItem item) {
		// The cast selects the Track overload below by its more specific parameter type, so this
		// does not call itself; the item must be a Track or null.
		return getSectionName((Track) item);
	}

	@Override
	public int getViewTypeCount() {
		// Must cover the values 0 to 2 that getItemViewType returns, so a recycled row is handed
		// back only to a position of the same kind.
		return 3;
	}

	@Override
	public int getItemViewType(int pos) {
		int itemViewType;

		switch (getTrackAt(pos).getType()) {
		case SECTION_HEADER: itemViewType = 0; break;
		case ALBUM:          itemViewType = 1; break;
		default:             itemViewType = 2; break;
		}

		return itemViewType;
	}

	@Override
	public boolean isEnabled(int pos) {
		// While the music service is fading every row is disabled; otherwise only headers are.
		return (!LithiumMusicService.isFading()) ?
			!MediaType.SECTION_HEADER.equals(getTrackAt(pos).getType())
			: false;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		LibraryTrackViewHolder holder = null;
		View itemView;
		Track item = getTrackAt(pos);

		switch (item.getType()) {
		case SECTION_HEADER: {
			if (convertView == null) {
				itemView = inflater.inflate(R.layout.library_track_item_singleartist_header, parent, false);
				holder = new LibraryTrackViewHolder();
				holder.albumTitleText = (TextView) itemView.findViewById(R.id.albumTitle);
				FormatUtils.setTypeface(holder.albumTitleText, FontFace.ROBOTO_LIGHT);
				holder.coverImage = (ImageView) itemView.findViewById(R.id.imageView1);
				itemView.setTag(holder);
			} else {
				itemView = convertView;
				holder = (LibraryTrackViewHolder) itemView.getTag();
			}

			// The %s format writes "null" for a null album rather than throwing.
			holder.albumTitleText.setText(String.format("%s", item.getAlbum()));

			// Load album art
			MainApp.getInstance().getBitmapCache().loadArt(holder.coverImage,
				item.getAlbumId(), item.getArtist(), item.getAlbum());

			break;
		}
		case ALBUM: {
			if (convertView == null) {
				itemView = inflater.inflate(R.layout.library_track_item_singleartist, parent, false);
				holder = new LibraryTrackViewHolder();
				holder.nameText = (TextView) itemView.findViewById(R.id.textViewName);
				holder.trackText = (TextView) itemView.findViewById(R.id.textViewTrack);
				holder.nameText.setSelected(false);
				holder.textBlock = itemView.findViewById(R.id.textBlock);
				holder.durationText = (TextView) itemView.findViewById(R.id.textViewDuration);
				FormatUtils.setTypeface(holder.nameText, FontFace.ROBOTO_LIGHT);
				FormatUtils.setTypeface(holder.durationText, FontFace.ROBOTO_THIN);
				itemView.setTag(holder);
			} else {
				itemView = convertView;
				holder = (LibraryTrackViewHolder) itemView.getTag();
			}

			holder.nameText.setText(item.getTitle());
			holder.durationText.setText(item.getDurationText());
			holder.trackText.setText(String.format("%d", item.getTrackNumber()));

			// Update bg according to selection state
			if (item.isSelected()) {
				// Set in both branches because a recycled view may still carry the previous row's
				// background.
				holder.textBlock.setBackgroundResource(R.drawable.item_selected);
			} else {
				holder.textBlock.setBackgroundResource(R.drawable.bg_list_item);
			}
			break;
		}
		case TRACK: {
			if (convertView == null) {
				itemView = inflater.inflate(R.layout.library_track_item, parent, false);
				holder = new LibraryTrackViewHolder();
				holder.nameText = (TextView) itemView.findViewById(R.id.textViewName);
				holder.trackText = (TextView) itemView.findViewById(R.id.textViewTrack);
				holder.nameText.setSelected(false);
				holder.durationText = (TextView) itemView.findViewById(R.id.textViewDuration);
				holder.coverImage = (ImageView) itemView.findViewById(R.id.coverImageView);
				holder.textBlock = itemView.findViewById(R.id.textBlock);
				holder.artistText = (TextView) itemView.findViewById(R.id.textViewArtist);
				FormatUtils.setTypeface(holder.nameText, FontFace.ROBOTO_LIGHT);
				FormatUtils.setTypeface(holder.durationText, FontFace.ROBOTO_THIN);
				itemView.setTag(holder);
			} else {
				itemView = convertView;
				holder = (LibraryTrackViewHolder) itemView.getTag();
			}

			holder.nameText.setText(item.getTitle());
			holder.durationText.setText(item.getDurationText());
			// The album name goes into the field named artistText on this row.
			holder.artistText.setText(item.getAlbum());

			// Update bg according to selection state
			if (item.isSelected()) {
				holder.textBlock.setBackgroundResource(R.drawable.item_selected);
			} else {
				holder.textBlock.setBackgroundResource(R.drawable.bg_list_item);
			}

			// Load album art
			MainApp.getInstance().getBitmapCache().loadArt(holder.coverImage,
				item.getAlbumId(), item.getArtist(), item.getAlbum());

			break;
		}
		default:
			itemView = convertView;
			break;
		}

		return itemView;
	}

	@Override
	public List<Track> getSelectedTracks() {
		List<Track> selectedTracks = new ArrayList<Track>();

		// Walks the active list only, so the result follows the current order, and in sectioned
		// mode a selected header entry is included too.
		for (int pos = 0; pos < getCount(); pos++) {
			Track item = getTrackAt(pos);
			if (item.isSelected()) {
				selectedTracks.add(item);
			}
		}

		return selectedTracks;
	}

	public void setSortByTitle(boolean shouldSortByTitle) {
		if (sortByTitle != shouldSortByTitle) {
			sortByTitle = shouldSortByTitle;
			super.notifyDataSetChanged();
		}
	}

	public boolean isSortByTitle() {
		return sortByTitle;
	}

	protected String getSectionName(Track item) {
		// A null item gives "0"; otherwise album id 7 gives "albumid_7", so every entry of one
		// album shares a key.
		return (item == null ? "0" : "albumid_" + item.getAlbumId());
	}

	@Override
	public List<Track> getAllTracks() {
		List<Track> tracks = new ArrayList<Track>();

		for (int pos = 0; pos < getCount(); pos++) {
			tracks.add(getTrackAt(pos));
		}

		return tracks;
	}

	@Override
	public void selectAll() {
		// Marks every entry of the active list, headers included, then redraws; entries of the
		// other list keep their state.
		for (int pos = 0; pos < getCount(); pos++) {
			getTrackAt(pos).setSelected(true);
		}
		notifyDataSetChanged();
	}

}
