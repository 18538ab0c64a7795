package com.sysatra.lithiumplayer.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that can refuse drags where the finger moves right, i.e. back toward the first page.
 * Taps and drags toward the later pages still go through; setCurrentItem is never blocked.
 */
public class CustomViewPager extends ViewPager {

	private boolean disallowSwipeRight = false;
	private float downX;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDisallowSwipeRight(boolean disallowSwipeRight) {
		this.disallowSwipeRight = disallowSwipeRight;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return isSwipeAllowed(event) && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isSwipeAllowed(event) && super.onTouchEvent(event);
	}

	// a move to the right of where the finger went down is refused while the flag is set
	private boolean isSwipeAllowed(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		} else if (disallowSwipeRight && event.getActionMasked() == MotionEvent.ACTION_MOVE
				&& event.getX() > downX) {
			return false;
		}
		return true;
	}
}
