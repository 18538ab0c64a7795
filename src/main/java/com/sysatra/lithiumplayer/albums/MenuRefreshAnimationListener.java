/*
 * When the grow animation ends, this invalidates the options menu. onCreateOptionsMenu then adds
 * the artist switcher again with the title and icon for the updated singleArtistCollapse setting.
 */
package com.sysatra.lithiumplayer.albums;

import android.view.animation.Animation;

class MenuRefreshAnimationListener implements Animation.AnimationListener {

	final ViewToggleAnimationListener toggleListener;
	
	MenuRefreshAnimationListener(ViewToggleAnimationListener toggleListener) {
		this.toggleListener = toggleListener;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		toggleListener.artistMenuListener.detailsFragment.getActivity()
		.invalidateOptionsMenu();
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {}
	
}
