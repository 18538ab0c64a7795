/*
 * Builds the large home-screen widget: each instance shows the current queue track's cover, artist
 * and title, prev, play/pause and next buttons that send actions to LithiumMusicService, and a
 * list filled by PlaylistWidgetService whose rows send SKIPTO. onUpdate reads PlaybackQueue and
 * the static LithiumMusicService.isPlaying() each time it runs. onReceive handles two app
 * broadcasts. A new track rebuilds every instance through onUpdate, while a playback-state change
 * only swaps the play/pause icon. Any other intent goes to AppWidgetProvider, which dispatches the
 * standard widget callbacks.
 */
package com.sysatra.lithiumplayer.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.services.PlaylistWidgetService;
import com.sysatra.lithiumplayer.util.DisplayUtils;

/** Расширенный виджет */
public class WidgetProviderLarge
  extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] ids)
  {
    int n = ids.length;
    Track track = PlaybackQueue.getInstance().getCurrent();
    // Tapping the cover or either text line opens PagerActivity. Each PendingIntent built here has
    // its own request code, 0 to 3. FLAG_CANCEL_CURRENT drops a matching one issued by an earlier
    // update and creates a fresh one, which every instance then receives in the loop below.
    PendingIntent actionPending = PendingIntent.getActivity(context, 0,
        new Intent(context, PagerActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
    // Ивенты на кнопки управления
    Intent actionIntent = new Intent(context, LithiumMusicService.class);
    actionIntent.setAction("com.sysatra.lithiumplayer.SKIPNEXT");
    PendingIntent actionNext = PendingIntent.getService(context, 1, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    actionIntent = new Intent(context, LithiumMusicService.class);
    actionIntent.setAction("com.sysatra.lithiumplayer.SKIPBACK");
    PendingIntent actionPrev = PendingIntent.getService(context, 2, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    actionIntent = new Intent(context, LithiumMusicService.class);
    actionIntent.setAction("com.sysatra.lithiumplayer.TOGGLE");
    PendingIntent actionPlayPause = PendingIntent.getService(context, 3, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);

    // Each instance gets its own RemoteViews, because the list's adapter intent carries that
    // instance's id.
    for (int i = 0; i < n; i++) {
      int widgetId = ids[i];
      RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_large);
      // Without a current track only the empty-playlist text is set, so in that update the buttons
      // get no handlers and the list gets no adapter.
      if (track != null) {
        // Core data
        Bitmap icon = DisplayUtils.fetchArt(track.getAlbumId(),
            DisplayUtils.getDisplaySize(context) >> 1, DisplayUtils.getDisplaySize(context) >> 1).bitmap;
        // The cover is requested at half of DisplayUtils.getDisplaySize in both dimensions, e.g.
        // 1080 >> 1 = 540. A null bitmap falls back to the no_cover drawable.
        if (icon != null)
          remoteView.setImageViewBitmap(R.id.imageView1, icon);
        else
          remoteView.setImageViewResource(R.id.imageView1, R.drawable.no_cover);
        remoteView.setTextViewText(R.id.textView1, track.getArtist());
        remoteView.setTextViewText(R.id.textView2, track.getTitle());
        // Events
        remoteView.setOnClickPendingIntent(R.id.imageView1, actionPending);
        remoteView.setOnClickPendingIntent(R.id.textView1, actionPending);
        remoteView.setOnClickPendingIntent(R.id.textView2, actionPending);
        remoteView.setOnClickPendingIntent(R.id.imageButton1, actionPrev);
        remoteView.setOnClickPendingIntent(R.id.imageButton2, actionPlayPause);
        remoteView.setOnClickPendingIntent(R.id.imageButton3, actionNext);
        // The icon is read at update time. Between full updates, the plbckstatchgd branch of
        // onReceive keeps it current.
        remoteView.setImageViewResource(R.id.imageButton2,
                LithiumMusicService.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        // Список
        Intent intent = new Intent(context, PlaylistWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Extras take no part in Intent equality, so the intent's own URI is set as its data. Each
        // instance's adapter intent is then distinct, and the system binds a separate list factory
        // per widget instead of sharing one.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        // Before Ice Cream Sandwich only the overload that takes the widget id is available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
          remoteView.setRemoteAdapter(widgetId, R.id.listView1, intent);
        else
          remoteView.setRemoteAdapter(R.id.listView1, intent);
        remoteView.setEmptyView(R.id.listView1, R.id.empty_text);
        Intent actionItemIntent = new Intent(context, LithiumMusicService.class);
        actionItemIntent.setAction("com.sysatra.lithiumplayer.SKIPTO");
        PendingIntent actionItemPending = PendingIntent.getService(context, 4, actionItemIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // List rows send SKIPTO through this template. Each row's fill-in intent is merged into it
        // when the row is tapped. Every instance gets the same one: FLAG_UPDATE_CURRENT keeps the
        // template an earlier instance got in this loop instead of cancelling it.
        remoteView.setPendingIntentTemplate(R.id.listView1, actionItemPending);
      } else
        remoteView.setTextViewText(R.id.textView2, context.getString(R.string.widget_playlist_empty));
      // Runs for every instance, with or without a track, so the list factory reloads its rows
      // after the playlist changes.
      appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.listView1);
      appWidgetManager.updateAppWidget(widgetId, remoteView);
    }
    super.onUpdate(context, appWidgetManager, ids);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null) {
      if ("com.sysatra.lithiumplayer.brdcst.newtrack".equals(intent.getAction())) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderLarge.class));
        // Rebuilds every placed large instance with the new track's art, text and list.
        this.onUpdate(context, AppWidgetManager.getInstance(context), ids);
        return;
      } else if ("com.sysatra.lithiumplayer.brdcst.plbckstatchgd".equals(intent.getAction())) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        if (widgetManager != null) {
          int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderLarge.class));
          RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_large);
          // Меняем пиктограмку плей/пауз
          view.setImageViewResource(R.id.imageButton2,
                  LithiumMusicService.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
          // partiallyUpdateAppWidget merges this one icon change into what each instance already
          // shows, so the art, text and handlers set by onUpdate stay. A full updateAppWidget with
          // this bare view would drop them.
          widgetManager.partiallyUpdateAppWidget(ids, view);
        }
        // Returning here keeps these app broadcasts away from AppWidgetProvider.onReceive.
        return;
      }
    }
    super.onReceive(context, intent);
  }

}
