/*
 * Promotes the service to the foreground with a freshly built notification. doInBackground builds
 * the notification for the first track argument through the service. onPostExecute, on the main
 * thread, calls startForeground with the stored id, then resumes the visualizer and marks the
 * service callbacks active. startForegroundTask runs one each time playback starts or resumes; the
 * id it passes is always 6661980.
 */
package com.sysatra.lithiumplayer.services;

import android.app.Notification;
import android.os.AsyncTask;

import com.sysatra.lithiumplayer.equalizer.VisualizerController;
import com.sysatra.lithiumplayer.model.Track;

class StartForegroundTask extends AsyncTask<Track, Void, Notification> {

    final LithiumMusicService service;
    final int notificationId;

    StartForegroundTask(LithiumMusicService service, int notificationId) {
        super();
        this.service = service;
        this.notificationId = notificationId;
    }

    @Override
    protected Notification doInBackground(Track... params) {
        return buildNotification(params);
    }

    @Override
    protected void onPostExecute(Notification result) {
        showForeground(result);
    }

    protected Notification buildNotification(Track... track) {
        return service.buildNotification(track[0]);
    }

    protected void showForeground(Notification result) {
        super.onPostExecute(result);
        // startForeground needs the notification, so it runs only after the background build has
        // finished; the visualizer resumes after that.
        service.startForeground(notificationId, result);
        VisualizerController.resumeVisualizer();
        service.foregroundHelper.setActive(true);
    }
}
