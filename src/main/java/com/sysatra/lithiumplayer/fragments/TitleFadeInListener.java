/*
 * Listens to the title label's fade-in that CoverAnimationListener starts. Whether the fade
 * finishes or is cancelled, it sets the title view's animator duration to that of the animator
 * captured before the fade was set up. Start and repeat events are ignored.
 */
package com.sysatra.lithiumplayer.fragments;

import android.animation.Animator;
import android.view.ViewPropertyAnimator;

class TitleFadeInListener implements Animator.AnimatorListener
{
    final CoverAnimationListener parent;
    final ViewPropertyAnimator animator;

    TitleFadeInListener(CoverAnimationListener parent, ViewPropertyAnimator animator)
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
        parent.fragment.trackView.animate().setDuration(animator.getDuration());
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
        parent.fragment.trackView.animate().setDuration(animator.getDuration());
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
        // Will do nothing
    }
}
