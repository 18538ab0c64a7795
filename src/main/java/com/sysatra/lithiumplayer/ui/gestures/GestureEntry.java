package com.sysatra.lithiumplayer.ui.gestures;

import android.gesture.Gesture;

import com.sysatra.lithiumplayer.util.GestureManager;

/**
 * Pairs a recorded gesture with the GestureType it triggers.
 */
public class GestureEntry {
    public Gesture gesture;
    public GestureManager.GestureType handler;

    public GestureEntry(GestureManager.GestureType handler, Gesture gesture) {
        this.gesture = gesture;
        this.handler = handler;
    }

}
