/*
 * Listens to the artist label's fade back to full opacity that TrackTextAnimListener starts.
 * Whether the fade finishes or is cancelled, it sets the artist view's animator duration to that
 * of the animator captured before the fade was set up. Start and repeat events are ignored.
 */
package com.sysatra.lithiumplayer.fragments;

import android.animation.Animator;
import android.view.ViewPropertyAnimator;

class SubtitleRestoreListener implements Animator.AnimatorListener
{
    final TrackTextAnimListener parent;
    final ViewPropertyAnimator animator;

    SubtitleRestoreListener(TrackTextAnimListener parent, ViewPropertyAnimator animator)
    {
        this.parent = parent;
        this.animator = animator;
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
        // Will do nothing
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        parent.fragment.artistView.animate().setDuration(animator.getDuration());
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
        parent.fragment.artistView.animate().setDuration(animator.getDuration());
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
        // Will do nothing
    }
}
