package com.sysatra.lithiumplayer.albums;

import android.view.MotionEvent;
import android.view.View;

import com.sysatra.lithiumplayer.activities.BaseActivity;

/**
 * Reports the drag distance over the album grid, positive when the finger moves up. Returning
 * false keeps the grid scrolling.
 */
class GridTouchListener implements View.OnTouchListener {

    final AlbumsFragment fragment;
    private float lastY;

    GridTouchListener(AlbumsFragment fragment) {
        this.fragment = fragment;
        this.lastY = 0.0f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (fragment.gridView.getFirstVisiblePosition() > 0)
                    ((BaseActivity) fragment.getActivity()).onScrollDelta(this.lastY - event.getY());
                this.lastY = event.getY();
                break;
            default:
                break;
        }

        return false;
    }
}
