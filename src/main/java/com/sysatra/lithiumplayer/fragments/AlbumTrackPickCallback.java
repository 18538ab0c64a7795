/*
 * After the current album's tracks are loaded, opens a track picker dialog that lists them
 * together with the album the music service holder reports as current, then tells the player
 * fragment to recede its cover.
 */
package com.sysatra.lithiumplayer.fragments;

import android.support.v4.app.FragmentManager;

import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.ui.dialogs.PickTrackDialogFragment;

import java.util.ArrayList;

class AlbumTrackPickCallback implements PlayerFragment.AlbumTracksLoadTask.AlbumTracksCallback
{
    final PlayerFragment fragment;

    AlbumTrackPickCallback(PlayerFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onAlbumTracksLoaded(ArrayList<Track> albumTracks)
    {
        // The dialog is shown through the player fragment's child fragment manager, so it is
        // nested in that fragment rather than in the activity.
        FragmentManager fragmentManager = fragment.getChildFragmentManager();
    
        PickTrackDialogFragment picker =
                PickTrackDialogFragment.newInstance(albumTracks,
                                                    LithiumMusicService.MusicServiceHolder.getCurrentAlbum());
        picker.show(fragmentManager, "fragment_dialog_pick_album_track");

        fragment.recedeCover();
    }
}
