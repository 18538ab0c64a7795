/*
 * Hands the tracks selected in a LibraryListFragment's current adapter to an
 * AddToPlaylistDialogFragment, where the user picks a playlist, and ends the action mode. It has
 * the same guards as the other listeners.
 */
package com.sysatra.lithiumplayer.albums;

import android.support.v7.view.ActionMode;
import android.view.View;

import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.ui.dialogs.AddToPlaylistDialogFragment;

import java.util.ArrayList;

class InsertIntoPlaylistClickListener implements View.OnClickListener {
    final LibraryListFragment fragment;
    final ActionMode mode;

    InsertIntoPlaylistClickListener(LibraryListFragment fragment, ActionMode mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        if (fragment.isAdded() && fragment.currentAdapter != null &&
                mode.getTag() == Boolean.TRUE) {
            //noinspection unchecked
            ArrayList<Track> items = (ArrayList<Track>) fragment.currentAdapter.getSelectedTracks();
            // The dialog opens only for a non-null list. The action mode finishes regardless, and
            // the dialog stays open under its fragment manager tag.
            if (items != null) {
                AddToPlaylistDialogFragment dialog = new AddToPlaylistDialogFragment();
                dialog.setTracks(items);
                dialog.show(fragment.getFragmentManager(), "insert_into_playlist_dialog");
            }
            mode.finish();
        }
        mode.finish();
    }
}
