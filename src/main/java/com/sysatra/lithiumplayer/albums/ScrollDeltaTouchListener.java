/*
 * Converts vertical finger movement over the owner's list into scroll deltas reported to
 * BaseActivity.onScrollDelta, keeping the last touch Y between events.
 */
package com.sysatra.lithiumplayer.albums;

import android.view.MotionEvent;
import android.view.View;

import com.sysatra.lithiumplayer.activities.BaseActivity;

class ScrollDeltaTouchListener
        implements View.OnTouchListener {
    final LibraryListFragment owner;
    private float lastTouchY;

    ScrollDeltaTouchListener(LibraryListFragment owner) {
        this.owner = owner;
        lastTouchY = 0f;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = motionEvent.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas are reported only after the list has scrolled past its first item. They
                // are positive when the finger moves up: 300 to 280 gives 20. lastTouchY still
                // updates, so reporting resumes without a jump.
                if (owner.listView.getFirstVisiblePosition() > 0)
                    ((BaseActivity) owner.getActivity()).
                            onScrollDelta(lastTouchY - motionEvent.getY());
                lastTouchY = motionEvent.getY();
                break;
            default:
                break;
        }
        // Returning false leaves the event to the list, so it still scrolls and handles clicks.
        return false;
    }
}
