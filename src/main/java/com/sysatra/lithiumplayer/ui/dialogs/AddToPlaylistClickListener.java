package com.sysatra.lithiumplayer.ui.dialogs;

import android.view.View;
import android.widget.Toast;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.Playlists;

/**
 * Handles a click on the shortcut row for the last-used playlist in the add-to-playlist dialog. It
 * appends the dialog's tracks to the stored playlist id, shows a toast chosen by the outcome and
 * the track count, and then closes the dialog in every case.
 */
class AddToPlaylistClickListener implements View.OnClickListener {

    /**
     * Source of the activity, the strings and the track list; the dialog's tracks must be set
     * before a click arrives.
     */
    final AddToPlaylistDialogFragment dialog;
    final long playlistId;
    final String playlistName;

    AddToPlaylistClickListener(AddToPlaylistDialogFragment dialog, long id,
            String name) {
        this.dialog = dialog;
        this.playlistId = id;
        this.playlistName = name;
    }

    @Override
    public void onClick(View v) {
        boolean success = Playlists.addTracks(dialog.getActivity(), playlistId,
                dialog.tracks);

        if (success) {
            // More than one track, for example 3, uses the counted message. A single track, or an
            // empty list, falls to the single-track message.
            if (dialog.tracks.size() > 1) {
                Toast.makeText(
                        dialog.getActivity(),
                        dialog.getString(R.string.playlist_add_success,
                                dialog.tracks.size(), playlistName),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(
                        dialog.getActivity(),
                        dialog.getString(R.string.playlist_add_single_success,
                                playlistName), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    dialog.getActivity(),
                    dialog.getString(R.string.playlist_add_error, playlistName),
                    Toast.LENGTH_SHORT).show();
        }

        dialog.dismiss();
    }
}
