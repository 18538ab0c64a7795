/*
 * Finishes a fade-out of the bottom bar. When the container's animation ends or is cancelled, the
 * container is taken out of layout, and after a normal end its alpha is also left at zero.
 */
package com.sysatra.lithiumplayer.ui.bottombar;

import android.animation.Animator;
import android.view.View;

class BottomBarAnimatorListener implements Animator.AnimatorListener {
    final BottomBarFragment fragment;

    BottomBarAnimatorListener(BottomBarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        fragment.container.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Alpha is reset only after a normal end, because a cancelled fade can stop partway.
        fragment.container.setAlpha(0.0f);
        fragment.container.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

}
