/*
 * Hands the grid's current selection to AddToPlaylistDialogFragment and shows it. Nothing is added
 * to a playlist here; that is left to the dialog.
 */
package com.sysatra.lithiumplayer.albums;

import android.support.v7.view.ActionMode;
import android.view.View;

import com.sysatra.lithiumplayer.adapters.ItemListAdapter;
import com.sysatra.lithiumplayer.library.BaseLibraryFragment;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.ui.dialogs.AddToPlaylistDialogFragment;

import java.util.ArrayList;

/**
 * Opens the playlist picker with the selected tracks. The action mode is finished right after the
 * dialog is shown, and on every other path too.
 */
class GridInsertIntoPlaylistClickListener implements View.OnClickListener {

	final BaseLibraryFragment fragment;
	final ItemListAdapter<?> selectedAdapter;
	final ActionMode actionMode;
	
	GridInsertIntoPlaylistClickListener(BaseLibraryFragment fragment, ItemListAdapter<?> selectedAdapter, ActionMode mode) {
		this.fragment = fragment;
		this.selectedAdapter = selectedAdapter;
		this.actionMode = mode;
	}
	
	@Override
	public void onClick(View v) {
		ArrayList<Track> tracks;
		AddToPlaylistDialogFragment dialog;
		
		// This is the same guard as in the other grid listeners: an attached fragment, an adapter,
		// and a mode tag that is exactly Boolean.TRUE.
		if (fragment.isAdded() && selectedAdapter != null
				&& actionMode.getTag() == Boolean.TRUE) {
			tracks = (ArrayList<Track>)selectedAdapter.getSelectedTracks();
			if (tracks != null) {
				dialog = new AddToPlaylistDialogFragment();
				// The tracks are set before show, so the dialog already holds them when it is
				// displayed.
				dialog.setTracks(tracks);
				dialog.show(fragment.getFragmentManager(), "insert_into_playlist_dialog");
			}
			actionMode.finish();
		}
		// This runs even when the guard fails, so every click ends the mode.
		actionMode.finish();
	}
	
}
