/*
 * Tracks vertical finger movement on the details list and passes each move's delta to the
 * activity's onScrollDelta, positive when the finger moves up. A delta is sent only once the first
 * row has scrolled away. It returns false so the list still scrolls.
 */
package com.sysatra.lithiumplayer.albums;

import android.view.MotionEvent;
import android.view.View;

import com.sysatra.lithiumplayer.activities.BaseActivity;

class ListTouchListener implements View.OnTouchListener {

	final LibraryDetailsFragment fragment;
	private float lastY;
	
	ListTouchListener(LibraryDetailsFragment fragment) {
		this.fragment = fragment;
		this.lastY = 0.0f;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Resetting the baseline on each new touch keeps a previous gesture's position out
				// of the first delta.
				this.lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (fragment.listView.getFirstVisiblePosition() > 0)
					((BaseActivity)fragment.getActivity()).onScrollDelta(this.lastY - event.getY());
				this.lastY = event.getY();
				break;
			default:
				break;
		}
		
		return false;
	}
	
}
