/*
 * Bottom-bar handler that appends the selected tracks to the end of the playback queue, shows a
 * toast and ends the action mode. The mode also ends when the guard fails.
 */
package com.sysatra.lithiumplayer.library;

import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.Toast;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.Track;

import java.util.ArrayList;

class AddToQueueListener implements View.OnClickListener{

	final AbstractLibraryFragment fragment;
	final ActionMode actionMode;
	
	AddToQueueListener(AbstractLibraryFragment fragment, ActionMode actionMode) {
		this.fragment = fragment;
		this.actionMode = actionMode;
	}
	
	@Override
	public void onClick(View v) {
		// Same guard as the other bottom-bar listeners: attached fragment, set adapter and the
		// mode's TRUE tag.
		if(fragment.isAdded() && fragment.selectionAdapter != null && actionMode.getTag() == Boolean.TRUE) {
			final ArrayList<Track> addTracks = (ArrayList<Track>) fragment.selectionAdapter.getSelectedTracks();
			PlaybackQueue.getInstance().addAll(addTracks);
			Toast.makeText(fragment.getActivity(), addTracks.size() > 1 ? fragment.getString(R.string.n_tracks_added_to_playlist, addTracks.size()) : fragment.getString(R.string.track_added_to_playlist), Toast.LENGTH_LONG).show();
			// Finishing runs onDestroyActionMode, which clears the selection, so the tracks are
			// read first.
			actionMode.finish();
		}
		actionMode.finish();
	}
}
