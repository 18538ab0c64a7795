package com.sysatra.lithiumplayer.ui.remotecontrol;

/**
 * Holds a platform remote control client, which RemoteControlHelper registers by reflection.
 */
public class RemoteControlClientCompat {

    protected Object clientObject;

    /**
     * Loads the platform client class; a platform without it ends in ClassNotFoundException.
     */
    public static Class getClientClass(ClassLoader classLoader) throws ClassNotFoundException {
        return classLoader.loadClass("android.media.RemoteControlClient");
    }

    public Object getClientObject() {
        return clientObject;
    }
}
