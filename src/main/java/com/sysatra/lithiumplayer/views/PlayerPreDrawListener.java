package com.sysatra.lithiumplayer.views;

import android.view.ViewTreeObserver;

/**
 * A pre-draw listener for the {@link PlayerInterface} which updates before draw.
 */
class PlayerPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    final PlayerInterface playerInterface;

    PlayerPreDrawListener(PlayerInterface playerInterface) {
        this.playerInterface = playerInterface;
    }

    @Override
    public boolean onPreDraw() {
        playerInterface.updateLayout();

        // One-shot: it removes itself after the first pre-draw and returns true so the frame still
        // draws.
        playerInterface.getViewTreeObserver().removeOnPreDrawListener(this);

        return true;
    }
}
