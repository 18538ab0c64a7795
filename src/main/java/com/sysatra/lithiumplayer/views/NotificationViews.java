/*
 * Builds the media playback notification in two ways that share one set of intent factories and
 * request codes. As a RemoteViews over R.layout.notification, setTrack fills in title, artist,
 * 128-pixel album art and the play or pause icon, and wires the art, text box and three buttons to
 * PagerActivity or LithiumMusicService. The static build instead makes a platform MediaStyle
 * notification with previous, toggle and next actions and 256-pixel art, and returns null below
 * Lollipop. Both paths create their PendingIntents with FLAG_CANCEL_CURRENT under the same codes
 * and intents, so each new call cancels the ones the previous call handed out.
 */
package com.sysatra.lithiumplayer.views;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.MediaSession;
import android.os.Build;
import android.widget.RemoteViews;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.util.DisplayUtils;

public class NotificationViews extends RemoteViews {

    /**
     * Takes no Context: the package name comes from the MainApp singleton, which must already
     * exist.
     */
    public NotificationViews() {
        super(MainApp.getInstance().getPackageName(), R.layout.notification);
    }

    /**
     * Returns this so the views can be built and filled in one expression. Every value, including
     * the service's playing flag, is read at the moment of the call, so the views do not follow
     * later changes.
     */
    public NotificationViews setTrack(Track track) {
        super.setTextViewText(R.id.textView1, track.getTitle());
        super.setTextViewText(R.id.textView2, track.getArtist());
        // Art is fetched at 128 by 128 and stored in the RemoteViews as a bitmap, so it travels
        // with the views.
        super.setImageViewBitmap(R.id.imageViewIconLarge, DisplayUtils.fetchArt(track.getAlbumId(), 128, 128).bitmap);

        super.setImageViewResource(R.id.imageButtonPlay, LithiumMusicService.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);

        // Request codes 1 to 4 keep the four PendingIntents distinct. With FLAG_CANCEL_CURRENT,
        // creating another one with the same code cancels the one handed out earlier, so the text
        // box asks with FLAG_UPDATE_CURRENT and shares the large icon's.
        super.setOnClickPendingIntent(R.id.imageViewIconLarge, PendingIntent.getActivity(MainApp.getInstance(), 1, createActivityIntent(), PendingIntent.FLAG_CANCEL_CURRENT));
        super.setOnClickPendingIntent(R.id.textBox, PendingIntent.getActivity(MainApp.getInstance(), 1, createActivityIntent(), PendingIntent.FLAG_UPDATE_CURRENT));
        super.setOnClickPendingIntent(R.id.imageButtonPlay, PendingIntent.getService(MainApp.getInstance(), 2, createToggleIntent(), PendingIntent.FLAG_CANCEL_CURRENT));
        super.setOnClickPendingIntent(R.id.imageButtonNext, PendingIntent.getService(MainApp.getInstance(), 3, createNextIntent(), PendingIntent.FLAG_CANCEL_CURRENT));
        super.setOnClickPendingIntent(R.id.imageButtonPrev, PendingIntent.getService(MainApp.getInstance(), 4, createPrevIntent(), PendingIntent.FLAG_CANCEL_CURRENT));
        return this;
    }

    /**
     * Opens PagerActivity on page 1. Extras take no part in PendingIntent matching, so request
     * code 1 and the component are what identify it.
     */
    private static Intent createActivityIntent() {
        Intent i = new Intent(MainApp.getInstance(), PagerActivity.class);
        i.putExtra(PagerActivity.EXTRA_PAGE, 1);
        return i;
    }

    /**
     * The toggle, next and previous intents name the same component and differ only in their
     * action strings and request codes.
     */
    private static Intent createToggleIntent() {
        Intent i = new Intent(MainApp.getInstance(), LithiumMusicService.class);
        i.setAction("com.sysatra.lithiumplayer.TOGGLE_NOTIFICTN");
        return i;
    }

    private static Intent createNextIntent() {
        Intent i = new Intent(MainApp.getInstance(), LithiumMusicService.class);
        i.setAction("com.sysatra.lithiumplayer.SKIPNEXT");
        return i;
    }

    private static Intent createPrevIntent() {
        Intent i = new Intent(MainApp.getInstance(), LithiumMusicService.class);
        i.setAction("com.sysatra.lithiumplayer.SKIPBACK");
        return i;
    }

    /**
     * callbacks must be non-null, since its media session is read without a check; a session that
     * is present is cast to the platform MediaSession.
     */
    public static Notification build(Context context, Track track, LithiumMusicService.ServiceCallbacks callbacks) {
        Notification notification = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Notification.Builder notificationBuilder = new Notification.Builder(context);
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon);

            // Uses the same codes and intents as setTrack, so making these cancels the
            // PendingIntents of any views built before.
            PendingIntent prevIntent = PendingIntent.getService(MainApp.getInstance(), 4, createPrevIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
            PendingIntent playIntent = PendingIntent.getService(MainApp.getInstance(), 2, createToggleIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
            PendingIntent nextIntent = PendingIntent.getService(MainApp.getInstance(), 3, createNextIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
            PendingIntent activityIntent = PendingIntent.getActivity(MainApp.getInstance(), 1, createActivityIntent(), PendingIntent.FLAG_CANCEL_CURRENT);

            notificationBuilder.addAction(R.drawable.ic_previous, "Previous", prevIntent);
            // Index 1 is the toggle: its icon shows pause while playing and play otherwise, though
            // its label always reads Pause.
            notificationBuilder.addAction(LithiumMusicService.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play, "Pause", playIntent);
            notificationBuilder.addAction(R.drawable.ic_next, "Next", nextIntent);

            // The compact view shows only action index 1, the toggle added second.
            Notification.MediaStyle style = new Notification.MediaStyle().setShowActionsInCompactView(1);
            // The session token lets the system tie this notification to the player's media
            // session; without a session the notification is still built.
            if(null != callbacks.getMediaSession()) {
                style.setMediaSession(((MediaSession)callbacks.getMediaSession()).getSessionToken());
            }

            // A null result or null bitmap falls back to the stream cover for online tracks and to
            // the launcher icon for local ones.
            final DisplayUtils.ArtResult artResult = DisplayUtils.fetchArt(
                    track.getAlbumId(), 256, 256);

            Bitmap bmp = null;
            if (artResult == null || artResult.bitmap == null) {
                if(track.isOnline()) {
                    bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_cover_stream);
                }
                else {
                    bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                }
            } else {
                bmp = artResult.bitmap;
            }
            // setUsesChronometer(false) keeps the header from showing a running timer.
            notification = notificationBuilder.setStyle(style)
                    .setContentTitle(track.getTitle())
                    .setContentText(track.getArtist())
                    .setContentIntent(activityIntent)
                    .setUsesChronometer(false)
                    .setLargeIcon(bmp)
                    .build();
        }
        return notification;
    }

}
