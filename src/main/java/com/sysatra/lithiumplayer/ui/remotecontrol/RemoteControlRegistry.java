/*
 * Static pass-throughs to AudioManager that add or remove a media button event receiver, named by
 * its ComponentName.
 */
package com.sysatra.lithiumplayer.ui.remotecontrol;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver that gets the media button events.
 */
public class RemoteControlRegistry {

    public static void register(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }

    /**
     * Takes the same ComponentName that register was given; no state is kept here.
     */
    public static void unregister(AudioManager audioManager, ComponentName receiver) {
        audioManager.unregisterMediaButtonEventReceiver(receiver);
    }
}
