/*
 * Adds the tracks selected in a library grid's action mode in front of the current track of the
 * shared PlaybackQueue and starts playing the first of them. It shows a toast with the number of
 * tracks added and closes the action mode.
 */
package com.sysatra.lithiumplayer.albums;

import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.Toast;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.adapters.ItemListAdapter;
import com.sysatra.lithiumplayer.library.BaseLibraryFragment;
import com.sysatra.lithiumplayer.data.PlaybackQueue;

import java.util.ArrayList;

class GridInsertAndPlayClickListener implements View.OnClickListener {
    final BaseLibraryFragment fragment;
    final ItemListAdapter<?> selectedAdapter;
    final ActionMode actionMode;

    GridInsertAndPlayClickListener(BaseLibraryFragment fragment, ItemListAdapter<?> selectedAdapter, ActionMode actionMode) {
        this.fragment = fragment;
        this.selectedAdapter = selectedAdapter;
        this.actionMode = actionMode;
    }

    @Override
    public void onClick(View v) {
        // The tag is compared by reference, so only the cached Boolean.TRUE instance passes; a
        // separately created true Boolean does not.
        if(fragment.isAdded() && selectedAdapter != null && actionMode.getTag() == Boolean.TRUE) {
            ArrayList list = (ArrayList) selectedAdapter.getSelectedTracks();
            if(list != null) {
                PlaybackQueue.getInstance().insertBeforeCurrent(list);
                // Plays the entry list.size() places before the position read after the insert;
                // for example, position 8 with 3 inserted tracks plays index 5.
                PlaybackQueue.getInstance().playAt(PlaybackQueue.getPosition() - list.size());
                Toast.makeText(fragment.getActivity(), list.size() > 1 ? fragment.getString(R
                        .string.n_tracks_added_to_playlist, list.size()) : fragment.getString(R
                        .string.track_added_to_playlist), Toast.LENGTH_LONG).show();
            }
            actionMode.finish();
        }
        // This runs on every click, so the action mode closes even when the fragment is detached,
        // the adapter is null or the tag check fails.
        actionMode.finish();

    }
}
