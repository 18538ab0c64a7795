package com.sysatra.lithiumplayer.fragments.albums;

import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.adapters.StreamUrlAdapter;
import com.sysatra.lithiumplayer.albums.LibraryDetailsFragment;
import com.sysatra.lithiumplayer.data.StreamCache;
import com.sysatra.lithiumplayer.data.UriLoadTask;
import com.sysatra.lithiumplayer.model.TextItem;

/**
 * Details of a playlist. Stored playlists, favourites and last added load their tracks as
 * LibraryDetailsFragment does for a playlist source. The streams playlist lists the remembered
 * stream addresses instead; a tap plays the stream.
 */
public class PlaylistDetailsFragment extends LibraryDetailsFragment {

	private StreamUrlAdapter streamAdapter;

	private boolean isStreams() {
		return sourceType == ListSource.SourceType.PLAYLIST_STREAMS;
	}

	/**
	 * The streams come from the StreamCache at once, without a loader.
	 */
	@Override
	public void enableSelection() {
		if (!isStreams()) {
			super.enableSelection();
			return;
		}
		if (getView() == null) {
			return;
		}
		ListView listView = (ListView) getView().findViewById(R.id.list);
		streamAdapter = new StreamUrlAdapter(getActivity(), 0, StreamCache.INSTANCE.getEntries());
		getView().findViewById(R.id.progressBar1).setVisibility(View.GONE);
		getView().findViewById(R.id.empty_text).setVisibility(streamAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(streamAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!isStreams()) {
			super.onItemClick(parent, view, position, id);
			return;
		}
		TextItem stream = streamAdapter.getItem(position);
		((BaseActivity) getActivity()).showPage(1);
		new UriLoadTask(getActivity(), 0).execute(Uri.parse(stream.getText()));
	}

	/**
	 * Stream addresses are not tracks, so the streams list offers no selection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (isStreams() && item.getItemId() == R.id.menu_item_startactionmode) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
