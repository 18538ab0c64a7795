/*
 * Adds the tracks selected in an adapter right after the current item in the playback queue,
 * reports the result in a toast, and closes the action mode.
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

class GridAddNextClickListener implements View.OnClickListener {

	final BaseLibraryFragment fragment;
	final ItemListAdapter<?> selectedAdapter;
	final ActionMode actionMode;
	
	GridAddNextClickListener(BaseLibraryFragment fragment, ItemListAdapter<?> selectedAdapter, ActionMode mode) {
		this.fragment = fragment;
		this.selectedAdapter = selectedAdapter;
		this.actionMode = mode;
	}
	
	@Override
	public void onClick(View v) {
		ArrayList<Track> tracks;
		
		// The tag is compared by reference, so only the shared Boolean.TRUE instance passes, as
		// produced by autoboxing or Boolean.valueOf(true). A null adapter or a detached fragment
		// skips the queue work, but the mode is still finished.
		if (fragment.isAdded() && selectedAdapter != null
				&& actionMode.getTag() == Boolean.TRUE) {
			tracks = (ArrayList<Track>)selectedAdapter.getSelectedTracks();
			if (tracks != null) {
				if (PlaybackQueue.getInstance().addNext(tracks)) {
					// With more than one track the toast uses the counted string, for example "3"
					// for three tracks. With exactly one it uses the singular message.
					Toast.makeText(fragment.getActivity(), tracks.size() > 1
							? fragment.getString(R.string.n_tracks_added_to_playlist,
									tracks.size()) : fragment.getString(R.string.track_added_to_playlist),
							Toast.LENGTH_LONG).show();
				} else if (tracks != null && tracks.size() > 0) {
					Toast.makeText(fragment.getActivity(), fragment
							.getString(R.string.error_adding_to_playlist),
							Toast.LENGTH_LONG).show();
				}
			}
			actionMode.finish();
		}
		actionMode.finish();
	}
	
}
