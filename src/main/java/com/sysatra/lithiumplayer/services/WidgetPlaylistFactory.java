/*
 * Supplies the rows of a home-screen widget list from the shared playback queue. The widget host
 * calls getCount and getViewAt for each row, and each row shows a track's title and artist, marks
 * the entry that is playing now, and carries a fill-in intent with its queue index. Between
 * onCreate and onDestroy the factory listens to the app preferences. When the stored queue
 * position or entries change, it tells every large widget instance to refetch its list, which
 * sends the host back into getCount and getViewAt.
 */
package com.sysatra.lithiumplayer.services;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.ui.widgets.WidgetProviderLarge;

class WidgetPlaylistFactory implements SharedPreferences.OnSharedPreferenceChangeListener,
        RemoteViewsService.RemoteViewsFactory {

    /**
     * Application context taken in the constructor. It is used for the package name in rows and
     * for AppWidgetManager lookups, and onDestroy sets it to null.
     */
    private Context context = null;

    /**
     * The intent is not read; only the application context is kept.
     */
    public WidgetPlaylistFactory(Context context, Intent intent) {
        this.context = context.getApplicationContext();
    }

    public void onCreate() {
        // Make sure the playback queue instance exists.
        PlaybackQueue.getInstance();

        // Pairs with the unregister call in onDestroy; while registered, preference changes drive
        // widget refreshes.
        MainApp.getPreferences().registerOnSharedPreferenceChangeListener(
                this);
    }

    public void onDestroy() {
        context = null;
        MainApp.getPreferences().unregisterOnSharedPreferenceChangeListener(
                this);
    }

    public int getCount() {
        return PlaybackQueue.getInstance().size();
    }

    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(),
                R.layout.widget_playlist_item);
        // Guards against a queue that shrank after the host read getCount. An out-of-range
        // position returns the bare layout instead of reading past the end of the queue.
        if (position < PlaybackQueue.getInstance().size()) {
            final Track track = PlaybackQueue.getInstance().get(position);
            row.setTextViewText(R.id.textView1, track.getTitle());
            row.setTextViewText(R.id.textView2, track.getArtist());

            // The indicator image shows only on the row whose index equals the queue's current
            // position. With position 2, row 2 shows it and rows 0, 1 and 3 hide it with GONE.
            row.setViewVisibility(R.id.imageView1,
                    position == PlaybackQueue.getPosition() ? View.VISIBLE
                            : View.GONE);

            // The host merges this fill-in intent into the widget's click template; it carries
            // only the queue index under the service's playlist-position extra.
            Intent intent = new Intent();
            intent.putExtra(LithiumMusicService.EXTRA_PL_POSITION, position);
            row.setOnClickFillInIntent(R.id.widget_item, intent);

        }

        return (row);
    }

    public RemoteViews getLoadingView() {
        // Null lets the host use its default loading view.
        return (null);
    }

    public int getViewTypeCount() {
        return (1);
    }

    /**
     * Ids equal positions, so with stable ids an id names a queue slot, not a particular track.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        return (true);
    }

    /**
     * Nothing is cached here, because getCount and getViewAt read the queue directly on every
     * call.
     */
    public void onDataSetChanged() {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Asks every large widget to refetch its list rows when the queue position or the queue
        // entries change.
        if ("pref_key_playback_queue_position".equals(key)
                || "pref_key_playback_queue_entries".equals(key)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.notifyAppWidgetViewDataChanged(
                    manager.getAppWidgetIds(new ComponentName(
                            context, WidgetProviderLarge.class)),
                    R.id.listView1);
        }
    }
}
