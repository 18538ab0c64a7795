/*
 * Lists stream entries by their text in a single text view per row, reusing each row's view
 * through a holder stored as its tag.
 */
package com.sysatra.lithiumplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.model.TextItem;

import java.util.List;

public class StreamUrlAdapter extends ArrayAdapter<TextItem> {
	
	private class StreamViewHolder {
		TextView labelText;
	}

	public StreamUrlAdapter(Context context, int resource, List<TextItem> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		StreamViewHolder holder = null;
		View itemView;
		
		if (convertView == null) {
			// Inflates listitem_stream itself, so the resource id given to the constructor does
			// not shape these rows.
			itemView = LayoutInflater.from(getContext())
					.inflate(R.layout.listitem_stream, parent, false);
			holder = new StreamViewHolder();
			holder.labelText = (TextView) itemView.findViewById(R.id.text);
			itemView.setTag(holder);
		} else {
			itemView = convertView;
			holder = (StreamViewHolder) itemView.getTag();
		}
		
		holder.labelText.setText(getItem(pos).getText().replace("http://", ""));
		return itemView;
	}
}
