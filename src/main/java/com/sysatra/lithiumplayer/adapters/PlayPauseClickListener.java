/*
 * Switches the tapped ImageView to the icon for the state after the toggle, then toggles playback,
 * so a tap while playing shows the play icon.
 */
package com.sysatra.lithiumplayer.adapters;

import android.view.View;
import android.widget.ImageView;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.services.LithiumMusicService;

class PlayPauseClickListener implements View.OnClickListener {

    final TrackListAdapter adapter;

    PlayPauseClickListener(TrackListAdapter adapter){
        this.adapter = adapter;
    }


    @Override
    public void onClick(View v) {
        ((ImageView)v).setImageResource(LithiumMusicService.isPlaying() ? R.drawable.ic_play : R.drawable.ic_pause);
        LithiumMusicService.toggle();
    }
}
