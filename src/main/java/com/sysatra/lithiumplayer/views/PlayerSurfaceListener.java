/*
 * Ties PlayerInterface's animation and rendering to the lifetime of its TextureView surface,
 * writing straight into the interface's package-visible fields. When the surface appears it
 * records the size, updates the layout, restarts a pulse timer and starts a new named render
 * thread. When the surface goes away it stops that thread, waits for it to end, then cancels the
 * timer.
 */
package com.sysatra.lithiumplayer.views;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.Timer;

class PlayerSurfaceListener implements TextureView.SurfaceTextureListener {

    final PlayerInterface playerInterface;

    PlayerSurfaceListener(PlayerInterface playerInterface) {
        this.playerInterface = playerInterface;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {
        playerInterface.viewWidth = width;
        playerInterface.viewHeight = height;

        playerInterface.updateLayout();

        // The previous timer is cancelled first, so a second availability does not leave the old
        // timer running.
        if(playerInterface.animTimer != null) {
            playerInterface.animTimer.cancel();
            playerInterface.animTimer.purge();
        }
        playerInterface.animTimer = new Timer();
        // No initial delay and a 50 ms period, so 20 pulses per second.
        playerInterface.animTimer.scheduleAtFixedRate(playerInterface.new PulseTask(), 0, 50);

        playerInterface.renderThread = playerInterface.new RenderThread(playerInterface.getContext(), playerInterface);
        playerInterface.renderThread.setName("PlayerInterfaceRenderer");
        playerInterface.renderThread.setRunning(true);
        playerInterface.renderThread.start();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        playerInterface.renderThread.setRunning(false);

        // wait until the render thread has finished
        boolean retry = true;
        // join is retried until it returns normally, so an interrupted wait does not skip ahead to
        // cancelling the timer.
        while (retry) {
            try {
                playerInterface.renderThread.join();
                retry = false;
            } catch (Exception e) {
            }
        }
        if(playerInterface.animTimer != null) {
            playerInterface.animTimer.cancel();
            playerInterface.animTimer.purge();
            playerInterface.animTimer = null;
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged (SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
