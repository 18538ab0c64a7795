/*
 * Resets a list item's background animator start delay to 1 when its fade ends or is cancelled,
 * which BottomNavigator's move handling reads as the sign that no fade is running and a new one
 * may start.
 */
package com.sysatra.lithiumplayer.views.librarynavigators;

import android.animation.Animator;

class ItemAnimatorListener implements Animator.AnimatorListener {
	final BottomNavigator navigator;

	ItemAnimatorListener(BottomNavigator navigator) {
		this.navigator = navigator;
	}

	@Override
	public void onAnimationCancel(Animator animator) {
		animator.setStartDelay(1);
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		animator.setStartDelay(1);
	}

	@Override
	public void onAnimationRepeat(Animator animator) {
	}

	@Override
	public void onAnimationStart(Animator animator) {
	}
}
