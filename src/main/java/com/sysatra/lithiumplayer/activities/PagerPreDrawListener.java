package com.sysatra.lithiumplayer.activities;

import android.view.ViewTreeObserver;

/**
 * One-shot listener that triggers the first background render once layout is done.
 */
class PagerPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	final BasePagerActivity activity;
	PagerPreDrawListener(final BasePagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreDraw() {
		// render the background once the view is laid out, then stop listening
		activity.backgroundView.requestRender();
		activity.getWindow().getDecorView().getViewTreeObserver()
				.removeOnPreDrawListener(this);
		// Returning true lets this frame draw; the listener has already removed itself.
		return true;
	}
}
