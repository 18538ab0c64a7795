/*
 * Shows search results in a list in which some entries are section headers and the rest are
 * tracks. getItemViewType splits them into two view types, and getView gives headers a title
 * layout or a placeholder, and tracks a row with title, artist, album, cover art and a selection
 * background. Selection is kept on the Track objects, so getSelectedTracks, selectAll and
 * getAllTracks walk positions 0 to getCount through getItemAt.
 */
package com.sysatra.lithiumplayer.adapters;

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
import com.sysatra.lithiumplayer.util.FormatUtils.FontFace;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends ItemListAdapter<Track> {

	/**
	 * Header rows fill only headerText, track rows fill the other fields, and placeholder rows get
	 * no holder at all.
	 */
	private static class SearchResultViewHolder {

		View textBlock;
		TextView nameText;
		TextView artistText;
		TextView albumText;
		ImageView coverImage;
		TextView headerText;
	}

	public SearchResultAdapter(Context context, MediaList<Track> items) {
		super(context, items, false);
	}

	@Override
	public int getViewTypeCount() {
		// Must cover the two values getItemViewType returns, 0 for tracks and 1 for headers.
		return 2;
	}

	@Override
	public int getItemViewType(int pos) {
		return MediaType.SECTION_HEADER.equals(getItemAt(pos).getType()) ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int pos) {
		// While the music service is fading every row is disabled; otherwise only headers are.
		return (!LithiumMusicService.isFading()) ?
			!MediaType.SECTION_HEADER.equals(getItemAt(pos).getType())
			: false;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		SearchResultViewHolder holder = null;
		View itemView;
		Track item = getItemAt(pos);

		if (MediaType.SECTION_HEADER.equals(item.getType())) {
			// Headers show their title only in paged mode; otherwise they get a placeholder layout
			// with no text bound.
			if (isPaged()) {
				if (convertView == null) {
					itemView = inflater.inflate(R.layout.library_item_section_header, parent, false);
					holder = new SearchResultViewHolder();
					holder.headerText = (TextView) itemView.findViewById(R.id.textViewHeader);
					itemView.setTag(holder);
				} else {
					itemView = convertView;
					holder = (SearchResultViewHolder) itemView.getTag();
				}

				holder.headerText.setText(item.getTitle());
			} else {
				if (convertView == null) {
					itemView = inflater.inflate(R.layout.dummy, parent, false);
				} else {
					itemView = convertView;
				}
			}
		} else {
			if (convertView == null) {
				itemView = inflater.inflate(R.layout.search_result_item, parent, false);
				holder = new SearchResultViewHolder();
				holder.nameText = (TextView) itemView.findViewById(R.id.textViewName);
				holder.nameText.setSelected(false);
				holder.artistText = (TextView) itemView.findViewById(R.id.textViewArtist);
				holder.coverImage = (ImageView) itemView.findViewById(R.id.imageView);
				holder.textBlock = itemView.findViewById(R.id.textBlock);
				holder.albumText = (TextView) itemView.findViewById(R.id.textViewAlbum);

				FormatUtils.setTypeface(holder.nameText, FontFace.ROBOTO_LIGHT);
				FormatUtils.setTypeface(holder.artistText, FontFace.ROBOTO_CONDENSED_LIGHT);
				FormatUtils.setTypeface(holder.albumText, FontFace.ROBOTO_CONDENSED_LIGHT);

				itemView.setTag(holder);
			} else {
				itemView = convertView;
				holder = (SearchResultViewHolder) itemView.getTag();
			}

			holder.nameText.setText(item.getTitle());
			holder.artistText.setText(item.getArtist());
			holder.albumText.setText(item.getAlbum());

			MainApp.getInstance().getBitmapCache().loadArt(holder.coverImage,
				item.getAlbumId(), item.getArtist(), item.getAlbum());

			// Set in both branches because a recycled view may still carry the previous row's
			// background.
			if (item.isSelected()) {
				holder.textBlock.setBackgroundResource(R.drawable.item_selected);
			} else {
				holder.textBlock.setBackgroundResource(R.drawable.bg_list_item);
			}
		}

		return itemView;
	}

	@Override
	public List<Track> getSelectedTracks() {
		List<Track> selectedTracks = new ArrayList<Track>();

		// Header entries are included if they are selected, and the result follows list order.
		for (int pos = 0; pos < getCount(); pos++) {
			Track item = getItemAt(pos);
			if (item.isSelected()) {
				selectedTracks.add(item);
			}
		}

		return selectedTracks;
	}

	@Override
	protected String getSectionName(Track item) {
		// Entries with equal sort keys fall under the same section name.
		return item.getSortKey();
	}

	@Override
	public void selectAll() {
		for (int pos = 0; pos < getCount(); pos++) {
			getItemAt(pos).setSelected(true);
		}
		notifyDataSetChanged();
	}

	@Override
	public List<Track> getAllTracks() {
		List<Track> tracks = new ArrayList<Track>();

		for (int pos = 0; pos < getCount(); pos++) {
			tracks.add(getItemAt(pos));
		}

		return tracks;
	}

}
