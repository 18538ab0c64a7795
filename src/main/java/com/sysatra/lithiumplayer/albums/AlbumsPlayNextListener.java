package com.sysatra.lithiumplayer.albums;

import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.Toast;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.Track;

import java.util.ArrayList;

/**
 * Queues the tracks of the selected albums to play next. The action mode ends after every click.
 */
class AlbumsPlayNextListener implements View.OnClickListener {
    final AlbumsFragment fragment;
    final ActionMode actionMode;

    AlbumsPlayNextListener(AlbumsFragment fragment, ActionMode actionMode) {
        this.fragment = fragment;
        this.actionMode = actionMode;
    }

    @Override
    public void onClick(View v) {
        if (fragment.isAdded() && fragment.activeAdapter != null && actionMode.getTag() == Boolean.TRUE) {
            ArrayList<Track> tracks = (ArrayList<Track>) fragment.activeAdapter.getSelectedTracks();
            if (tracks != null) {
                if (PlaybackQueue.getInstance().addNext(tracks)) {
                    Toast.makeText(fragment.getActivity(), tracks.size() > 1 ?
                            fragment.getString(R.string.n_tracks_added_to_playlist, tracks.size()) :
                            fragment.getString(R.string.track_added_to_playlist), Toast.LENGTH_LONG).show();
                } else if (tracks.size() > 0) {
                    Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error_adding_to_playlist),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        actionMode.finish();
    }
}
