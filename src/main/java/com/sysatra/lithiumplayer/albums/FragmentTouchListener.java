package com.sysatra.lithiumplayer.albums;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.library.BaseLibraryFragment;

/**
 * Reports drag distance the same way for the library and album grids, positive when the finger
 * moves up. Returning false keeps the grid scrolling.
 */
class FragmentTouchListener implements View.OnTouchListener {

	final BaseLibraryFragment fragment;
	private float lastY;
	
	FragmentTouchListener(BaseLibraryFragment fragment) {
		this.fragment = fragment;
		this.lastY = 0.0f;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				this.lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (((AbsListView)v).getFirstVisiblePosition() > 0)
					((BaseActivity)fragment.getActivity()).onScrollDelta(this.lastY - event.getY());
				this.lastY = event.getY();
				break;
			default:
				break;
		}
		
		return false;
	}
	
}
