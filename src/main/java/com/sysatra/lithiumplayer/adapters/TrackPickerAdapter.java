/*
 * Lists tracks for picking, each row showing title, artist and track position, on top of a plain
 * ArrayAdapter over the given list. Each row is built once with a view holder cached in its tag,
 * then rebound on every getView call.
 */
package com.sysatra.lithiumplayer.adapters;

import static com.sysatra.lithiumplayer.util.FormatUtils.FontFace.ROBOTO_CONDENSED_LIGHT;
import static com.sysatra.lithiumplayer.util.FormatUtils.FontFace.ROBOTO_LIGHT;
import static com.sysatra.lithiumplayer.util.FormatUtils.FontFace.ROBOTO_THIN;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.util.FormatUtils;

import java.util.List;

public class TrackPickerAdapter extends ArrayAdapter<Track> {
	
	private LayoutInflater inflater;
	
	public TrackPickerAdapter(Context context, List<Track> items) {
		// Resource id 0 is passed because getView inflates its own layout and never uses the
		// ArrayAdapter default.
		super(context, 0, items);
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Track item = getItem(position);
		TrackPickerViewHolder viewHolder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.track_picker_item, parent, false);
			viewHolder = new TrackPickerViewHolder();
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.textViewName);
			viewHolder.nameText.setSelected(false);
			viewHolder.artistText = (TextView) convertView.findViewById(R.id.textViewArtist);
			viewHolder.positionText = (TextView) convertView.findViewById(R.id.textViewPosition);

			FormatUtils.setTypeface(viewHolder.nameText, ROBOTO_LIGHT);
			FormatUtils.setTypeface(viewHolder.artistText, ROBOTO_CONDENSED_LIGHT);
			FormatUtils.setTypeface(viewHolder.positionText, ROBOTO_THIN);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (TrackPickerViewHolder) convertView.getTag();
		}
		
		viewHolder.nameText.setText(item.getTitle());
		viewHolder.artistText.setText(item.getArtist());
		// A track number of 0 is shown as a dash; any other number is printed as it is, so 7 shows
		// "7".
		viewHolder.positionText.setText((item.getTrackNumber() == 0) ? "-" : String.format("%d", item.getTrackNumber()));
		
		return convertView;
	}

	/**
	 * Holds the three text views of one picker row, kept in the row's tag across recycling.
	 */
	private static class TrackPickerViewHolder {
		TextView nameText;
		TextView artistText;
		TextView positionText;
	}
}
