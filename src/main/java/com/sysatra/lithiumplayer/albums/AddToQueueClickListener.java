/*
 * Appends the tracks selected in a LibraryListFragment's current adapter to the end of the
 * playback queue, confirms with a toast, and ends the action mode. It has the same guards as the
 * add-next listener: attached fragment, an adapter, and a mode tag of Boolean.TRUE.
 */
package com.sysatra.lithiumplayer.albums;

import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.Toast;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.Track;

import java.util.ArrayList;

class AddToQueueClickListener implements View.OnClickListener {
    final LibraryListFragment fragment;
    final ActionMode mode;

    AddToQueueClickListener(LibraryListFragment fragment, ActionMode mode) {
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
                // The result of addAll is not checked, so the toast appears for any non-null list.
                // An empty list takes the single-track message, because 0 > 1 is false.
                PlaybackQueue.getInstance().addAll(items);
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
