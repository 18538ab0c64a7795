/*
 * Builds the compact widget: one RemoteViews with the current track's cover, a dashed artist line,
 * the title and prev, play/pause and next buttons is pushed to every instance. Unlike the large
 * widget it has no list. Its click handlers are attached before the track check, so the controls
 * and the PagerActivity shortcut work even when the queue has no current track. onReceive answers
 * the same two app broadcasts as the large widget: a new track reruns onUpdate, and a
 * playback-state change only swaps the play/pause icon in place.
 */
package com.sysatra.lithiumplayer.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.util.DisplayUtils;

/** Стандартный виджет */
public class WidgetProviderSmall
  extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] ids)
  {
    int n = ids.length;
    Track track = PlaybackQueue.getInstance().getCurrent();
    // Request codes 4 to 7 keep these PendingIntents apart from the large widget's 0 to 3. Code 4
    // is also used by the large widget's list template, but that is a service PendingIntent and
    // this is an activity one.
    PendingIntent actionPending = PendingIntent.getActivity(context, 4,
            new Intent(context, PagerActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
    // Ивенты на кнопки управления
    Intent actionIntent = new Intent(context, LithiumMusicService.class);
    actionIntent.setAction("com.sysatra.lithiumplayer.SKIPNEXT");
    PendingIntent actionNext = PendingIntent.getService(context, 5, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    actionIntent = new Intent(context, LithiumMusicService.class);
    actionIntent.setAction("com.sysatra.lithiumplayer.SKIPBACK");
    PendingIntent actionPrev = PendingIntent.getService(context, 6, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    actionIntent = new Intent(context, LithiumMusicService.class);
    actionIntent.setAction("com.sysatra.lithiumplayer.TOGGLE");
    PendingIntent actionPlayPause = PendingIntent.getService(context, 7, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    // A single RemoteViews serves all instances, since nothing in it depends on the widget id.
    RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_small);
    // Events
    remoteView.setOnClickPendingIntent(R.id.imageView1, actionPending);
    remoteView.setOnClickPendingIntent(R.id.textView1, actionPending);
    remoteView.setOnClickPendingIntent(R.id.textView2, actionPending);
    remoteView.setOnClickPendingIntent(R.id.imageButton1, actionPrev);
    remoteView.setOnClickPendingIntent(R.id.imageButton2, actionPlayPause);
    remoteView.setOnClickPendingIntent(R.id.imageButton3, actionNext);
    if (track != null) {
      // Core data
      Bitmap icon = DisplayUtils.fetchArt(track.getAlbumId(),
          DisplayUtils.getDisplaySize(context) >> 2, DisplayUtils.getDisplaySize(context) >> 2).bitmap;
      // The cover is requested at a quarter of DisplayUtils.getDisplaySize, e.g. 1080 >> 2 = 270,
      // with no_cover when no bitmap comes back.
      if (icon != null)
        remoteView.setImageViewBitmap(R.id.imageView1, icon);
      else
        remoteView.setImageViewResource(R.id.imageView1, R.drawable.no_cover);
      // The artist gets a dash prefix, e.g. "- Artist".
      remoteView.setTextViewText(R.id.textView1, String.format("- %s", track.getArtist()));
      remoteView.setTextViewText(R.id.textView2, track.getTitle());
      remoteView.setImageViewResource(R.id.imageButton2,
              LithiumMusicService.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
    } else remoteView.setTextViewText(R.id.textView2, context.getString(R.string.widget_playlist_empty));
    // Every instance receives the same views object.
    for (int i = 0; i < n; i++)
      appWidgetManager.updateAppWidget(ids[i], remoteView);
    super.onUpdate(context, appWidgetManager, ids);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null) {
      if ("com.sysatra.lithiumplayer.brdcst.newtrack".equals(intent.getAction())) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderSmall.class));
        // Rebuilds every placed small instance with the new track.
        this.onUpdate(context, AppWidgetManager.getInstance(context), ids);
        return;
      } else if ("com.sysatra.lithiumplayer.brdcst.plbckstatchgd".equals(intent.getAction())) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        if (widgetManager != null) {
          int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderSmall.class));
          RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_small);
          // Меняем пиктограмку плей/пауз
          view.setImageViewResource(R.id.imageButton2,
                  LithiumMusicService.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
          // The partial update merges only the icon change, keeping the cover, text and click
          // handlers already shown.
          widgetManager.partiallyUpdateAppWidget(ids, view);
        }
        // Returning here keeps these app broadcasts away from AppWidgetProvider.onReceive.
        return;
      }
    }
    super.onReceive(context, intent);
  }

}
