package com.sysatra.lithiumplayer.ui.dialogs;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.Playlists;
import com.sysatra.lithiumplayer.model.Playlist;

/**
 * Handles a tap on a playlist in the add-to-playlist dialog's list. It records that playlist as
 * last used, appends the dialog's tracks to it, reports the outcome in a toast and closes the
 * dialog.
 */
class PlaylistPickListener implements AdapterView.OnItemClickListener {

    final AddToPlaylistDialogFragment dialog;

    PlaylistPickListener(AddToPlaylistDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Position indexes the dialog's playlists field, which is filled in the same order as the
        // list titles.
        Playlist playlist = dialog.playlists.get(position);
        // Stored before the add, so the playlist becomes the last-used one even if adding fails.
        Playlists.setLastPlaylistId(playlist.getId());
        Playlists.setLastPlaylistName(playlist.getTitle());

        boolean success = Playlists.addTracks(dialog.getActivity(),
                playlist.getId(), dialog.tracks);

        if (success) {

            // More than one track uses the counted message; one track uses the single-track
            // message.
            if (dialog.tracks.size() > 1) {
                Toast.makeText(
                        dialog.getActivity(),
                        dialog.getString(R.string.playlist_add_success,
                                dialog.tracks.size(), playlist.getTitle()),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(
                        dialog.getActivity(),
                        dialog.getString(R.string.playlist_add_single_success,
                                playlist.getTitle()), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    dialog.getActivity(),
                    dialog.getString(R.string.playlist_add_error,
                            playlist.getTitle()), Toast.LENGTH_SHORT).show();
        }

        dialog.dismiss();
    }
}
