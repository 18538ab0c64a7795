/*
 * Implements the service callbacks with methods that do nothing, and getMediaSession returns null;
 * the service installs this on both API branches, so its helper calls have no effect.
 */
package com.sysatra.lithiumplayer.services;

import android.content.Context;

public class NoOpServiceCallbacks implements LithiumMusicService.ServiceCallbacks {
    @Override
    public void prepareNotification() {

    }

    @Override
    public void attach(Context context) {

    }

    @Override
    public void setActive(boolean active) {

    }

    @Override
    public void release() {

    }

    @Override
    public Object getMediaSession() {
        return null;
    }
}
