/*
 * Inserts the tracks selected in a LibraryListFragment's current adapter before the current queue
 * entry and starts playing the first of them. It then confirms with a toast and ends the action
 * mode, under the same attached/adapter/tag guards as the other listeners.
 */
package com.sysatra.lithiumplayer.albums;

import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.Toast;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.Track;

import java.util.ArrayList;

class InsertAndPlayClickListener implements View.OnClickListener {
    final LibraryListFragment fragment;
    final ActionMode mode;

    InsertAndPlayClickListener(LibraryListFragment fragment, ActionMode mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        if (fragment.isAdded() && fragment.currentAdapter != null &&
                mode.getTag() == Boolean.TRUE) {
            //noinspection unchecked
            ArrayList<Track> items = (ArrayList<Track>) fragment.currentAdapter.getSelectedTracks();
            if (items != null) {
                PlaybackQueue.getInstance().insertBeforeCurrent(items);
                // Playback starts at the queue position minus the number of tracks inserted. For
                // example, position 7 after inserting 3 tracks plays index 4.
                PlaybackQueue.getInstance().playAt(PlaybackQueue.getPosition() - items.size());
                // More than one track shows the counted message (for example "3"); one or zero
                // tracks show the single-track message.
                Toast.makeText(fragment.getActivity(), items.size() > 1 ?
                                fragment.getString(R.string.n_tracks_added_to_playlist, items.size()) :
                                fragment.getString(R.string.track_added_to_playlist), Toast.LENGTH_LONG).
                        show();
            }
            mode.finish();
        }
        mode.finish();
    }
}
