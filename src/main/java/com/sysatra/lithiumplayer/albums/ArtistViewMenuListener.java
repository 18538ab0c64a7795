/*
 * Switches the artist list between its two views from a menu item. A click disables the item and
 * shrinks the list over 300 ms, and ViewToggleAnimationListener then flips the sort and grows the
 * list back. It returns false if there is no list yet.
 */
package com.sysatra.lithiumplayer.albums;

import android.view.MenuItem;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;

class ArtistViewMenuListener implements MenuItem.OnMenuItemClickListener {

	final LibraryDetailsFragment detailsFragment;
	
	ArtistViewMenuListener(LibraryDetailsFragment detailsFragment) {
		this.detailsFragment = detailsFragment;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Animation animation;
		
		if (detailsFragment.listView != null) {
			item.setEnabled(false);
			animation = com.common.android.ui.anim.AnimationHelper.createShrinkAnimation(300l, new AccelerateInterpolator());
			animation.setAnimationListener(new ViewToggleAnimationListener(this));
			detailsFragment.listView.startAnimation(animation);
			return true;
		} else {
			return false;
		}
	}
	
}
