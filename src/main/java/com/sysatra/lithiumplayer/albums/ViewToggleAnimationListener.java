package com.sysatra.lithiumplayer.albums;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.adapters.LibraryTrackAdapter;

/**
 * Runs after the shrink animation ends. It flips the artist sort and stores the opposite value as
 * singleArtistCollapse, so sorted by title gives collapse false and sort off. It then grows the
 * list back over 300 ms, and MenuRefreshAnimationListener refreshes the menu.
 */
class ViewToggleAnimationListener implements Animation.AnimationListener {

	final ArtistViewMenuListener artistMenuListener;
	
	ViewToggleAnimationListener(ArtistViewMenuListener menuListener) {
		this.artistMenuListener = menuListener;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		Animation scaleAnimation;
		
		// The cast holds because only an artist list builds a LibraryTrackAdapter, and the
		// switcher menu item exists only for artists.
		boolean sortedByTitle = ((LibraryTrackAdapter)(artistMenuListener.detailsFragment.adapter)).isSortByTitle();
		
		AppSettings.getInstance().setSingleArtistCollapse(!sortedByTitle);
		// setSingleArtistCollapse only writes the preference; the field is what the menu and the
		// next adapter read.
		AppSettings.getInstance().singleArtistCollapse = !sortedByTitle;
		((LibraryTrackAdapter)(artistMenuListener.detailsFragment.adapter)).setSortByTitle(!sortedByTitle);
		scaleAnimation = com.common.android.ui.anim.AnimationHelper.createGrowAnimation(300l, new DecelerateInterpolator());
		scaleAnimation.setAnimationListener(new MenuRefreshAnimationListener(this));
		artistMenuListener.detailsFragment.listView.startAnimation(scaleAnimation);
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}
	
}
