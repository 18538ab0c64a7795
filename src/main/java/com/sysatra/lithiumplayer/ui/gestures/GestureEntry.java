/*
 * Pairs a Gesture with a GestureManager gesture type, both kept in public fields with no other
 * logic.
 */
package com.sysatra.lithiumplayer.ui.gestures;

import android.gesture.Gesture;

import com.sysatra.lithiumplayer.util.GestureManager;

public class GestureEntry {
    public Gesture gesture;
    public GestureManager.GestureType type;

    public GestureEntry(GestureManager.GestureType type, Gesture gesture) {
        this.gesture = gesture;
        this.type = type;
    }

}
