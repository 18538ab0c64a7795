package com.sysatra.lithiumplayer.albums;

import android.support.v7.view.ActionMode;
import android.view.View;

import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.ui.dialogs.AddToPlaylistDialogFragment;

import java.util.ArrayList;

/**
 * Opens the playlist picker with the tracks of the selected albums. The action mode ends after
 * every click.
 */
class AlbumsPlaylistListener implements View.OnClickListener {
    final AlbumsFragment fragment;
    final ActionMode actionMode;

    AlbumsPlaylistListener(AlbumsFragment fragment, ActionMode actionMode) {
        this.fragment = fragment;
        this.actionMode = actionMode;
    }

    @Override
    public void onClick(View v) {
        if (fragment.isAdded() && fragment.activeAdapter != null && actionMode.getTag() == Boolean.TRUE) {
            ArrayList<Track> tracks = (ArrayList<Track>) fragment.activeAdapter.getSelectedTracks();
            if (tracks != null) {
                AddToPlaylistDialogFragment dialog = new AddToPlaylistDialogFragment();
                dialog.setTracks(tracks);
                dialog.show(fragment.getFragmentManager(), "insert_into_playlist_dialog");
            }
        }
        actionMode.finish();
    }
}
