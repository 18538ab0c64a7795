package com.sysatra.lithiumplayer.views;

import android.os.Handler;
import android.os.Message;

/**
 * Handler for the {@link PlayerInterface}.
 */

class PlayerHandler extends Handler {

    final PlayerInterface playerInterface;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this must be
     * constructed on a thread that has one.
     */
    PlayerHandler(PlayerInterface playerInterface) {
        super();
        this.playerInterface = playerInterface;
    }


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Drops queued what-0 messages so a burst leads to at most one drag start.
        removeMessages(0);
        if(playerInterface.isHeldStill()) {
            // Sets a static flag shared by every PlayerInterface.
            PlayerInterface.dragging = true;
            playerInterface.dragTimer = playerInterface.new DragStartTimer();
        }
    }

}
