/*
 * Drives the small and large home-screen widgets against a running playback service, with the
 * queue left in the preferences by PlaybackTestBase. Widget buttons and list rows send intents,
 * which the test hands to the service with deliver(). The service's updates reach the widget views
 * through the LauncherWidgets shadow. Rows of the large widget's list come from a
 * RemoteViewsFactory of PlaylistWidgetService, which the test builds and asks for views directly.
 */
package com.sysatra.lithiumplayer.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.services.PlaybackTestBase;
import com.sysatra.lithiumplayer.services.PlaylistWidgetService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets as the launcher shows them, fed by the service's broadcasts. */
@Config(shadows = WidgetsTest.LauncherWidgets.class)
public class WidgetsTest extends PlaybackTestBase {

    /** The launcher's part Robolectric lacks: a partial update changes the views it names. */
    @Implements(AppWidgetManager.class)
    public static class LauncherWidgets extends ShadowAppWidgetManager {
        /**
         * Each id's view is the one Robolectric created for it; reapplying the partial RemoteViews
         * onto it changes only the views its actions name and keeps the rest.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }

    @Test
    public void theSmallWidgetShowsTheTrackAndItsButtonsDrivePlayback() {
        // Tracks 1, 2 and 3, with row 0 current; the service starts before the widget is created,
        // so the widget shows the track at once.
        queue("1,2,3", 0);
        startService();
        View widget = widget(WidgetProviderSmall.class, R.layout.widget_small);
        assertEquals("Morning Light", text(widget, R.id.textView2));
        assertEquals("- Aurora Fields", text(widget, R.id.textView1));
        // Before playback the play/pause button shows the play icon.
        assertEquals(R.drawable.ic_play, icon(widget, R.id.imageButton2));

        widget.findViewById(R.id.imageButton2).performClick();
        // The click only sends an intent; deliver hands it to the service, whose update turns the
        // button to pause.
        deliver();
        assertEquals(R.drawable.ic_pause, icon(widget, R.id.imageButton2));
        // imageButton3 steps to the next track, row 1, "Open Sky".
        widget.findViewById(R.id.imageButton3).performClick();
        deliver();
        assertEquals("Open Sky", text(widget, R.id.textView2));
    }

    @Test
    public void theLargeWidgetListsTheQueueAndFollowsTheTrack() {
        queue("1,2,3", 0);
        startService();
        View widget = widget(WidgetProviderLarge.class, R.layout.widget_large);
        assertEquals("Aurora Fields", text(widget, R.id.textView1));
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(PlaylistWidgetService.class).create().get()
                .onGetViewFactory(new Intent());
        // onCreate loads the queue, giving three rows for the three tracks.
        rows.onCreate();
        assertEquals(3, rows.getCount());
        View first = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Morning Light", text(first, R.id.textView1));
        assertEquals("Aurora Fields", text(first, R.id.textView2));
        // imageView1 marks the current row: it is shown on row 0 before the skip and moves to row
        // 1 after it.
        assertEquals(View.VISIBLE, first.findViewById(R.id.imageView1).getVisibility());

        widget.findViewById(R.id.imageButton3).performClick();
        deliver();
        assertEquals("Open Sky", text(widget, R.id.textView2));
        assertEquals(View.GONE, rows.getViewAt(0).apply(app, new FrameLayout(app)).findViewById(R.id.imageView1).getVisibility());
        assertEquals(View.VISIBLE, rows.getViewAt(1).apply(app, new FrameLayout(app)).findViewById(R.id.imageView1).getVisibility());
    }

    @Test
    public void aTapOnARowOfEitherOfTwoLargeWidgetsPlaysThatRow() {
        queue("1,2,3", 0);
        startService();
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(PlaylistWidgetService.class).create().get()
                .onGetViewFactory(new Intent());
        rows.onCreate();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Two large widgets are created, so the row tap is checked on each.
        int[] ids = shadowOf(manager).createWidgets(WidgetProviderLarge.class, R.layout.widget_large, 2);
        for (int i = 0; i < 2; i++) {
            // the launcher shows row 2 - i in the widget's list as a list row, and the user taps it
            ListView list = shadowOf(manager).getViewFor(ids[i]).findViewById(R.id.listView1);
            // With i = 0 the first widget taps row 2, and with i = 1 the second taps row 1, so
            // each tap moves to a row that is not already playing.
            RemoteViews item = rows.getViewAt(2 - i);
            // Marks the row as a collection child, as the launcher does for rows from a
            // RemoteViewsFactory, so the click the row carries takes effect when it is applied.
            item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            View row = item.apply(app, list);
            // The adapter returns the applied row for its one position, so the list's child 0 is
            // that row.
            list.setAdapter(new ArrayAdapter<String>(app, 0, new String[] {""}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return row;
                }
            });
            // Layout makes the adapter's view a child of the list, which performItemClick needs as
            // the clicked view.
            list.layout(0, 0, 400, 400);
            list.performItemClick(list.getChildAt(0), 0, 0);
            deliver(); // SKIPTO, which asks the service to play the row
            // The second delivery is the play request that SKIPTO led to; after it, the playing
            // title is the tapped row's.
            deliver();
            assertEquals(PlaybackQueue.getInstance().get(2 - i).getTitle(), title());
        }
    }

    @Test
    public void withAnEmptyQueueBothWidgetsSayItIsEmpty() {
        // This test stores no queue and starts no service, so both widgets show the empty-queue
        // text in textView2.
        String empty = app.getString(R.string.widget_playlist_empty);
        assertEquals(empty, text(widget(WidgetProviderSmall.class, R.layout.widget_small), R.id.textView2));
        assertEquals(empty, text(widget(WidgetProviderLarge.class, R.layout.widget_large), R.id.textView2));
    }

    private View widget(Class<? extends AppWidgetProvider> provider, int layout) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // createWidget adds a widget of the provider with this layout and returns its id;
        // getViewFor gives the view the test then reads and clicks.
        return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(provider, layout));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View view, int id) {
        // The shadow records which drawable resource built the icon, so the button's state is
        // compared by resource id.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
