/*
 * Bottom-bar handler that opens a playlist picker dialog for the selected tracks and ends the
 * action mode.
 */
package com.sysatra.lithiumplayer.library;

import android.support.v7.view.ActionMode;
import android.view.View;

import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.ui.dialogs.AddToPlaylistDialogFragment;

import java.util.ArrayList;

class InsertIntoPlaylistListener implements View.OnClickListener{

	final AbstractLibraryFragment fragment;
	final ActionMode actionMode;
	
	InsertIntoPlaylistListener(AbstractLibraryFragment fragment, ActionMode actionMode) {
		this.fragment = fragment;
		this.actionMode = actionMode;
	}
	
	@Override
	public void onClick(View v) {
		if(fragment.isAdded() && fragment.selectionAdapter != null && actionMode.getTag() == Boolean.TRUE) {
			final ArrayList<Track> addTracks = (ArrayList<Track>) fragment.selectionAdapter.getSelectedTracks();
			// A null selection opens no dialog, but the mode still ends.
			if(addTracks != null) {
				AddToPlaylistDialogFragment playlistDialog = new AddToPlaylistDialogFragment();
				playlistDialog.setTracks(addTracks);
				// The tracks are handed to the dialog before the mode finishes, since finishing
				// clears the adapter's selection.
				playlistDialog.show(fragment.getFragmentManager(), "insert_into_playlist_dialog");
			}
			actionMode.finish();
		}
		actionMode.finish();
	}
}
