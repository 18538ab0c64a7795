package com.sysatra.lithiumplayer.ui.remotecontrol;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 * Lock-screen and remote transport controls of the service, through the platform
 * android.media.RemoteControlClient.
 */
public class RemoteControlClient extends RemoteControlClientCompat {

    private final android.media.RemoteControlClient client;

    public RemoteControlClient(PendingIntent mediaButtonIntent) {
        client = new android.media.RemoteControlClient(mediaButtonIntent);
        clientObject = client;
    }

    public void setPlaybackState(int state) {
        client.setPlaybackState(state);
    }

    public void setFlags(int transportControlFlags) {
        client.setTransportControlFlags(transportControlFlags);
    }

    public Editor editMetadata(boolean startEmpty) {
        return new Editor(client.editMetadata(startEmpty));
    }

    /**
     * Each value goes to the platform editor's method of its type; the platform refuses a key
     * given with another type.
     */
    public static class Editor {

        private final android.media.RemoteControlClient.MetadataEditor editor;

        Editor(android.media.RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        public Editor putMetadata(int key, String value) {
            editor.putString(key, value);
            return this;
        }

        public Editor putMetadata(int key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public Editor putMetadata(int key, Bitmap value) {
            editor.putBitmap(key, value);
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
