/*
 * Keeps BottomNavigator's list visible while a layout animation plays, then sets its final
 * visibility. At the start it shows a hidden list with a 50 ms fade to full alpha, and at the end
 * it toggles the animating flag.
 */
package com.sysatra.lithiumplayer.views.librarynavigators;

import android.view.View;
import android.view.animation.Animation;

class ListAnimationListener implements Animation.AnimationListener {
	final BottomNavigator navigator;

	ListAnimationListener(BottomNavigator navigator) {
		this.navigator = navigator;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (this.navigator.listView.getVisibility() != View.VISIBLE) {
			this.navigator.listView.setVisibility(View.VISIBLE);
			navigator.listView.animate().cancel();
			navigator.listView.animate().alpha(1f).setDuration(50).start();
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.navigator.animating = !this.navigator.animating;
		// Expanded is read only at the end, so a leave animation that finishes after a new press
		// leaves the list shown.
		this.navigator.listView.setVisibility(this.navigator.expanded ? View.VISIBLE : View.GONE);
	}
}
