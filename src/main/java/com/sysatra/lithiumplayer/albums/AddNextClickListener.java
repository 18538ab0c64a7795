/*
 * Adds the tracks selected in a LibraryListFragment's current adapter right after the current
 * queue entry, shows a toast with the outcome, and then ends the action mode. It acts only when
 * the fragment is attached, has an adapter, and the mode's tag is Boolean.TRUE.
 */
package com.sysatra.lithiumplayer.albums;

import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.Toast;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.Track;

import java.util.ArrayList;

class AddNextClickListener implements View.OnClickListener {
    final LibraryListFragment fragment;
    final ActionMode mode;

    AddNextClickListener(LibraryListFragment fragment, ActionMode mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        // The tag is compared by reference, so only a tag set to the Boolean.TRUE constant passes,
        // as onCreateActionMode sets it.
        if (fragment.isAdded() && fragment.currentAdapter != null &&
                mode.getTag() == Boolean.TRUE) {
            //noinspection unchecked
            ArrayList<Track> items = (ArrayList<Track>) fragment.currentAdapter.getSelectedTracks();
            if (items != null) {
                // The result of addNext picks the toast. On success, more than one track (for
                // example 3) uses the counted message and one track uses the single message. On
                // failure, a non-empty selection shows an error and an empty one shows nothing.
                if (PlaybackQueue.getInstance().addNext(items))
                    Toast.makeText(fragment.getActivity(), items.size() > 1 ?
                                    fragment.getString(R.string.n_tracks_added_to_playlist, items.size()) :
                                    fragment.getString(R.string.track_added_to_playlist), Toast.LENGTH_LONG).
                            show();
                else if (items != null && items.size() > 0)
                    Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error_adding_to_playlist), Toast.LENGTH_LONG).
                            show();
            }
            mode.finish();
        }
        mode.finish();
    }
}
