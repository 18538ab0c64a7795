/*
 * Runnable that sets the action bar subtitle to the remaining-playback-time string with the given
 * preformatted text inserted. It reaches the activity and resources through the refresh task's
 * fragment.
 */
package com.sysatra.lithiumplayer.fragments;

import android.support.v7.app.ActionBarActivity;

import com.sysatra.lithiumplayer.R;

class RemainingTimeSubtitleUpdater implements Runnable {
    
    final BasePlayListFragment.RefreshTask owner;
    final String subtitle;
    
    RemainingTimeSubtitleUpdater (BasePlayListFragment.RefreshTask owner, String subtitle) {
        this.owner = owner;
        this.subtitle = subtitle;
    }
    
    @Override
    public void run() {
        ((ActionBarActivity)owner.fragment.getActivity()).getSupportActionBar().
            setSubtitle (owner.fragment.getString (R.string.playback_time_remaining,
                subtitle));
    }
}
