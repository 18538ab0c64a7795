/*
 * Attached to the sidebar's recede animation by CoverRecedeListener. When that animation starts,
 * it makes the sidebar and the album label visible and gives the three sidebar buttons the
 * boundless ripple background, so these views appear only once the animation begins. End and
 * repeat events are ignored.
 */
package com.sysatra.lithiumplayer.fragments;

import android.view.View;
import android.view.animation.Animation;

import com.sysatra.lithiumplayer.R;

class CoverRecedeStartListener implements Animation.AnimationListener
{
    final CoverRecedeListener parent;

    CoverRecedeStartListener(CoverRecedeListener parent)
    {
        this.parent = parent;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        parent.fragment.sidebar.setVisibility(View.VISIBLE);

        parent.fragment.tracklistButton.setBackgroundResource(R.drawable.selector_ripple_boundless);
        parent.fragment.insertNextButton.setBackgroundResource(R.drawable.selector_ripple_boundless);
        parent.fragment.insertEndButton.setBackgroundResource(R.drawable.selector_ripple_boundless);

        parent.fragment.albumView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Will do nothing
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
        // Will do nothing
    }
}
