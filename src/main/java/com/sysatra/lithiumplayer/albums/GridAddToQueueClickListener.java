/*
 * Handles a click on the queue button of a grid's action mode. It reads the selection from the
 * adapter it was built with, appends it through PlaybackQueue.addAll and reports the count.
 */
package com.sysatra.lithiumplayer.albums;

import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.Toast;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.adapters.ItemListAdapter;
import com.sysatra.lithiumplayer.library.BaseLibraryFragment;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.data.PlaybackQueue;

import java.util.ArrayList;

/**
 * Appends the selected tracks to the end of the queue under the same guards. No failure toast is
 * shown, since addAll's result is not read.
 */
class GridAddToQueueClickListener implements View.OnClickListener {

	final BaseLibraryFragment fragment;
	final ItemListAdapter<?> selectedAdapter;
	final ActionMode actionMode;
	
	GridAddToQueueClickListener(BaseLibraryFragment fragment, ItemListAdapter<?> selectedAdapter, ActionMode mode) {
		this.fragment = fragment;
		this.selectedAdapter = selectedAdapter;
		this.actionMode = mode;
	}
	
	@Override
	public void onClick(View v) {
		ArrayList<Track> tracks;
		
		// The identity test against Boolean.TRUE ignores a mode that closeActionMode tagged false,
		// and one with no tag.
		if (fragment.isAdded() && selectedAdapter != null
				&& actionMode.getTag() == Boolean.TRUE) {
			tracks = (ArrayList<Track>)selectedAdapter.getSelectedTracks();
			if (tracks != null) {
				PlaybackQueue.getInstance().addAll(tracks);
				// Three tracks give the plural message with 3; one track, or an empty list, gives
				// the singular message.
				Toast.makeText(fragment.getActivity(), tracks.size() > 1
						? fragment.getString(R.string.n_tracks_added_to_playlist,
								tracks.size()) : fragment.getString(R.string.track_added_to_playlist),
						Toast.LENGTH_LONG).show();
			}
			actionMode.finish();
		}
		// This is reached on every path, so an ignored click still ends the mode.
		actionMode.finish();
	}
	
}
