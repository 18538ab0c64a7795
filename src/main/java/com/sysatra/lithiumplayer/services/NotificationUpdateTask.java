/*
 * Redraws the player notification for a track without making the service foreground. The
 * notification is built on a background thread by the service's buildNotification and is then
 * posted under id 6661980 on the main thread. pausePlayback uses it to show the paused state. Only
 * the first track argument is read, so execute needs at least one.
 */
package com.sysatra.lithiumplayer.services;

import android.app.Notification;
import android.os.AsyncTask;

import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.util.AndroidUtils;

class NotificationUpdateTask extends AsyncTask<Track, Void, Notification> {

    final LithiumMusicService service;

    NotificationUpdateTask(LithiumMusicService svc) {
        super();
        service = svc;
    }

    @Override
    protected Notification doInBackground(Track... params) {
        return buildNotification(params);
    }

    @Override
    protected void onPostExecute(Notification result) {
        postNotification(result);
    }

    protected Notification buildNotification(Track... track) {
        return service.buildNotification(track[0]);
    }

    protected void postNotification(Notification result) {
        super.onPostExecute(result);
        AndroidUtils.showNotification(service, 6661980, result);
    }
}
