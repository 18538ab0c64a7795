/*
 * When the current album's tracks finish loading, appends them all to the shared playback queue
 * with addAll, shows a toast with the track count only if the queue reports a change, and then
 * always asks the player fragment to recede its cover.
 */
package com.sysatra.lithiumplayer.fragments;

import android.widget.Toast;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.Track;

import java.util.ArrayList;

class QueueAddCallback implements PlayerFragment.AlbumTracksLoadTask.AlbumTracksCallback
{
    final PlayerFragment fragment;

    QueueAddCallback(PlayerFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onAlbumTracksLoaded(ArrayList<Track> albumTracks)
    {
        if (PlaybackQueue.getInstance().addAll(albumTracks))
            Toast.makeText(fragment.getActivity(),
                           fragment.getString(R.string.n_tracks_added_to_playlist, albumTracks.size()),
                           Toast.LENGTH_LONG).show();

        fragment.recedeCover();
    }
}
