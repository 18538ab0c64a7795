/*
 * Bottom-bar handler that inserts the selected tracks next in the playback queue, reports the
 * outcome in a toast and ends the action mode.
 */
package com.sysatra.lithiumplayer.library;

import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.Toast;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.Track;

import java.util.ArrayList;

class AddNextListener implements View.OnClickListener{

	final AbstractLibraryFragment fragment;
	final ActionMode actionMode;
	
	AddNextListener(AbstractLibraryFragment fragment, ActionMode actionMode) {
		this.fragment = fragment;
		this.actionMode = actionMode;
	}
	
	@Override
	public void onClick(View v) {
		// Acts only while the fragment is attached, a selection adapter is set and the mode
		// carries its tag. setTag(true) boxes to the Boolean.TRUE instance, so the identity check
		// holds.
		if(fragment.isAdded() && fragment.selectionAdapter != null && actionMode.getTag() == Boolean.TRUE) {
			final ArrayList<Track> addTracks = (ArrayList<Track>) fragment.selectionAdapter.getSelectedTracks();
			if(PlaybackQueue.getInstance().addNext(addTracks)) {
				// More than one track, for example 4, uses the counted message with 4; one track
				// uses the single message.
				Toast.makeText(fragment.getActivity(), addTracks.size() > 1 ? fragment.getString(R.string.n_tracks_added_to_playlist, addTracks.size()) : fragment.getString(R.string.track_added_to_playlist), Toast.LENGTH_LONG).show();
			} else if(addTracks != null && addTracks.size() > 0) {
				Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error_adding_to_playlist), Toast.LENGTH_LONG).show();
			}
			actionMode.finish();
		}
		actionMode.finish();
	}
}
