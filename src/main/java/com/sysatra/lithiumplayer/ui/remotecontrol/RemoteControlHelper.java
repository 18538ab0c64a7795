package com.sysatra.lithiumplayer.ui.remotecontrol;

import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Helper class that calls the AudioManager remote control client
 * methods through reflection, so that the class also loads on
 * platforms where these methods do not exist.
 */
public class RemoteControlHelper {

    /**
     * Becomes true only when both methods are found. Until then registerClient does nothing.
     */
    private static boolean supported  = false;
    private static Method registerMethod;
    private static Method unregisterMethod;

    static {

        // Look up the remote control client methods; if they are missing, stay unsupported.
        try {
            // The client type is also looked up at runtime, so its absence ends up in the catch
            // clauses and leaves the helper unsupported.
            Class paramType = RemoteControlClientCompat.getClientClass(RemoteControlHelper.class.getClassLoader());
            registerMethod = AudioManager.class.getMethod("registerRemoteControlClient", paramType);
            unregisterMethod = AudioManager.class.getMethod("unregisterRemoteControlClient", paramType);
            supported = true;
        }
        catch (java.lang.ClassNotFoundException ex) {}
        catch (NoSuchMethodException ex) {}
        catch(IllegalArgumentException ex) {}
        catch(SecurityException ex) {}
    }

    /**
     * Invokes the method by reflection. Failures are logged and never passed on to the caller.
     */
    public static void registerClient(AudioManager audioManager, RemoteControlClientCompat client) {

        if (supported)
            try {
                registerMethod.invoke(audioManager, client.getClientObject());
            } catch(Exception e) {
                Log.e("RemoteControlHelper", e.getMessage(), e);
            }
    }

}
