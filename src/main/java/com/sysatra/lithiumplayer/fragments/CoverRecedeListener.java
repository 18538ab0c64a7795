/*
 * Drives the switch between the full-size cover and the receded layout, in which a sidebar with
 * three buttons and the album label are shown. recedeRunning is true while the cover's own
 * animation runs. The static coverReceded flag is flipped only when that animation ends and is
 * then saved to preferences, so during the animation it still holds the state being left.
 */
package com.sysatra.lithiumplayer.fragments;

import android.view.View;
import android.view.animation.Animation;

import com.common.android.ui.anim.AnimationHelper;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;

class CoverRecedeListener implements Animation.AnimationListener
{
    final PlayerFragment fragment;

    CoverRecedeListener(PlayerFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        fragment.recedeRunning = true;

        // The flag still holds the old state here. This branch therefore runs when leaving the
        // receded layout, and it starts the recede-start animation on the sidebar and album label
        // alongside the cover.
        if (PlayerFragment.coverReceded) {
            Animation sidebarAnim =
                    AnimationHelper.createRecedeStartAnimation(
                            fragment.getResources().getInteger(R.integer.duration_cover_recede),
                            0);

            fragment.sidebar.startAnimation(sidebarAnim);
            fragment.albumView.startAnimation(AnimationHelper.createRecedeStartAnimation(
                    fragment.getResources().getInteger(R.integer.duration_cover_recede),
                    0));
        }
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        PlayerFragment.coverReceded = !PlayerFragment.coverReceded;
        // The new state is persisted with apply(), which writes to storage asynchronously.
        MainApp.getPreferences().edit().
                putBoolean("pref_key_player_fragment_cover_receded", PlayerFragment.coverReceded).
                apply();

        if (PlayerFragment.coverReceded) {
            Animation coverRecedeAnim =
                    AnimationHelper.createRecedeAnimation(
                            fragment.getResources().getInteger(R.integer.duration_cover_recede),
                            0);

            // This listener makes the sidebar and album label visible only when their animation
            // begins, so they do not appear before they can animate.
            coverRecedeAnim.setAnimationListener(new CoverRecedeStartListener(this));

            fragment.sidebar.startAnimation(coverRecedeAnim);
            fragment.albumView.startAnimation(AnimationHelper.createRecedeAnimation(
                    fragment.getResources().getInteger(R.integer.duration_cover_recede),
                    0));
        }
        else {
            // Going back to the full-size cover hides the sidebar and album label at once, with no
            // animation.
            fragment.sidebar.setVisibility(View.GONE);

            fragment.tracklistButton.setBackgroundResource(R.drawable.selector_ripple_boundless);
            fragment.insertNextButton.setBackgroundResource(R.drawable.selector_ripple_boundless);
            fragment.insertEndButton.setBackgroundResource(R.drawable.selector_ripple_boundless);

            fragment.albumView.setVisibility(View.GONE);
        }

        fragment.recedeRunning = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
        // Will do nothing
    }
}
