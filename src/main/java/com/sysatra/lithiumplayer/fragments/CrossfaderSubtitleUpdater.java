/*
 * Runnable that sets the hosting activity's action bar subtitle to "Crossfader..." while the
 * owning refresh task's blinking flag is set, and to "Crossfader" otherwise.
 */
package com.sysatra.lithiumplayer.fragments;

import android.support.v7.app.ActionBarActivity;

class CrossfaderSubtitleUpdater implements Runnable {

    final BasePlayListFragment.RefreshTask owner;

    CrossfaderSubtitleUpdater (BasePlayListFragment.RefreshTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ((ActionBarActivity)owner.fragment.getActivity()).getSupportActionBar()
            .setSubtitle(owner.blinking ? "Crossfader..." : "Crossfader");
    }
}
