/*
 * Bottom-bar handler that replaces the playback queue with the selected tracks, starts the first
 * one and ends the action mode.
 */
package com.sysatra.lithiumplayer.library;

import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.Toast;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.Track;

import java.util.ArrayList;

class PlaySelectedListener implements View.OnClickListener{

	final AbstractLibraryFragment fragment;
	final ActionMode actionMode;
	
	PlaySelectedListener(AbstractLibraryFragment fragment, ActionMode actionMode) {
		this.fragment = fragment;
		this.actionMode = actionMode;
	}
	
	@Override
	public void onClick(View v) {
		if(fragment.isAdded() && fragment.selectionAdapter != null && actionMode.getTag() == Boolean.TRUE) {
			final ArrayList<Track> addTracks = (ArrayList<Track>) fragment.selectionAdapter.getSelectedTracks();
			// The queue is replaced before playAt(0), so index 0 is the first selected track.
			PlaybackQueue.getInstance().replaceTracks(addTracks, true);
			PlaybackQueue.getInstance().playAt(0);
			// Same toast rule as the other listeners: the counted message for more than one track,
			// else the single message.
			Toast.makeText(fragment.getActivity(), addTracks.size() > 1 ? fragment.getString(R.string.n_tracks_added_to_playlist, addTracks.size()) : fragment.getString(R.string.track_added_to_playlist), Toast.LENGTH_LONG).show();
			actionMode.finish();
		}
		actionMode.finish();
	}
}
