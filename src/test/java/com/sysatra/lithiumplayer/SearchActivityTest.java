/*
 * Drives SearchActivity with the intents Android would send: ACTION_SEARCH with a query,
 * ACTION_VIEW with an album, artist or track content URI, and a plain start. start keeps the
 * ActivityController in a field, so later newIntent calls and results reach the same instance.
 * results waits for the loader and then builds each row through the adapter to read its title.
 * Tests that play something check the shared PlaybackQueue and Await.assertPlays.
 */
package com.sysatra.lithiumplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The search screen, started by the intents Android sends it (a query, or a suggestion's content URI). */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * The expected matches for "ir", in title order as the list shows them.
     */
    private static final List<String> IR = Arrays.asList("Blue Hour", "Copper Wire", "Morning Light", "Open Sky", "Paper Boats");
    private Context context;
    private List<Uri> tracks;
    /**
     * Set by start. results and the newIntent calls use it, so start must run first in each test.
     */
    private ActivityController<SearchActivity> controller;

    @Before
    public void setUp() throws Exception {
        Await.newProcess();
        context = RuntimeEnvironment.getApplication();
        tracks = TrackLibrary.installSample(context);
    }

    private SearchActivity start(Intent intent) {
        controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        return controller.get();
    }

    private static Intent search(String query) {
        // SearchManager.QUERY is the extra the system search puts the typed text in.
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    /** The titles the result list shows, once the loader has delivered (the progress bar is gone). */
    private List<String> results() throws InterruptedException {
        ListView list = (ListView) controller.get().findViewById(R.id.listView1);
        View progress = controller.get().findViewById(R.id.progressBar1);
        // Both conditions are needed: the adapter may be set before loading ends, and the progress
        // bar may hide before an adapter exists.
        Await.until(() -> progress.getVisibility() != View.VISIBLE && list.getAdapter() != null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so the text can be read
            // without a layout pass.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        }
        return titles;
    }

    @Test
    public void aQueryListsTracksWhoseTitleArtistOrAlbumMatch() throws Exception {
        // "ir": the title Copper Wire, the artist Mira Quell, the album First Steps
        start(search("ir"));
        // Copper Wire matches by title; the other four match through their artist or album.
        assertEquals(IR, results());
    }

    @Test
    public void tappingAResultQueuesAllResultsAndPlaysIt() throws Exception {
        SearchActivity activity = start(search("ir"));
        // Called only to wait until the list is loaded before clicking.
        results();
        ListView list = (ListView) activity.findViewById(R.id.listView1);
        // Position 3 of IR is Open Sky. The tap queues all five results in list order and makes
        // the tapped one current.
        shadowOf(list).performItemClick(3);
        List<String> queue = new ArrayList<>();
        for (Track track : PlaybackQueue.getInstance()) queue.add(track.getTitle());
        assertEquals(IR, queue);
        assertEquals("Open Sky", PlaybackQueue.getInstance().getCurrent().getTitle());
        assertTrue(activity.isFinishing());
        // tracks.get(1) is Open Sky's row in the sample list.
        Await.assertPlays(tracks.get(1));
    }

    @Test
    public void anAlbumOrArtistUriListsItsTracks() throws Exception {
        // Looks up the album's id by name and views its content URI, as a search suggestion would.
        start(new Intent(Intent.ACTION_VIEW, uriOf(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "album", "Signals")));
        assertEquals(Arrays.asList("Copper Wire", "Late Train", "Neon Rain"), results());
        // singleTop: the next suggestion reaches the open screen
        controller.newIntent(new Intent(Intent.ACTION_VIEW, uriOf(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, "artist", "Aurora Fields")));
        // results reads the same list again, now filled for the artist delivered by the new
        // intent.
        assertEquals(Arrays.asList("Morning Light", "Open Sky", "Quiet Harbour"), results());
    }

    @Test
    public void aTrackUriIsPlayedBeforeTheCurrentTrackAndTheScreenCloses() throws Exception {
        Await.playingSecondOf(tracks);
        // Track 6 (Blue Hour) by content URI. It goes before the current track, and the screen
        // closes.
        SearchActivity activity = start(new Intent(Intent.ACTION_VIEW, tracks.get(6)));
        assertTrue(activity.isFinishing());
        assertEquals("Blue Hour", PlaybackQueue.getInstance().get(1).getTitle());
        // Index 1 of 3: Blue Hour now sits between the two original tracks.
        assertEquals(Arrays.asList(1, 3), Arrays.asList(PlaybackQueue.getPosition(), PlaybackQueue.getInstance().size()));
        Await.assertPlays(tracks.get(6));
    }

    @Test
    public void theMenuHoldsAnOpenSearchFieldThatSearchesHere() throws Exception {
        // A plain start with no action or query shows the empty screen.
        SearchActivity activity = start(new Intent(context, SearchActivity.class));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_awesome_toolbar);
        // The menu may be filled after setup returns, so this waits for the search item.
        Await.until(() -> toolbar.getMenu().findItem(R.id.menu_item_search) != null);
        SearchView field = (SearchView) toolbar.getMenu().findItem(R.id.menu_item_search).getActionView();
        // The field must be expanded at once, not shown as an icon.
        assertFalse(field.isIconified());
        // the device reads the declared searchable XML; Robolectric's SearchManager gives none
        ActivityInfo info = context.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        // Without searchable info, submitting the field sends no intent.
        field.setSearchableInfo(SearchableInfo.getActivityMetaData(context, info, 0));
        // Passing true submits, which should send ACTION_SEARCH to this same activity.
        field.setQuery("ir", true);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, sent.getAction());
        assertEquals(activity.getComponentName(), sent.getComponent());
        // Delivers the sent intent to the open instance, as singleTop would.
        controller.newIntent(sent);
        assertEquals(IR, results());
    }

    @Test
    public void theEmptyScreenShowsThePlaceholderAndNoResultsTheText() throws Exception {
        SearchActivity activity = start(new Intent(context, SearchActivity.class));
        View placeholder = activity.findViewById(R.id.imageView1);
        TextView empty = (TextView) activity.findViewById(R.id.emptyText);
        // At first only the placeholder image shows and the empty text is hidden.
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertNotEquals(View.VISIBLE, empty.getVisibility());
        // A query with no matches gives an empty list. The empty text then shows the no-results
        // string, and the placeholder becomes GONE.
        controller.newIntent(search("nothing like this"));
        assertEquals(Arrays.asList(), results());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(context.getString(R.string.search_no_results), empty.getText().toString());
        assertEquals(View.GONE, placeholder.getVisibility());
    }

    @Test
    public void theLibraryPageMenuOpensSearch() throws Exception {
        Intent library = new Intent(context, PagerActivity.class).putExtra(PagerActivity.EXTRA_PAGE, 0);
        // Page 0 is the library page. startBehindLicence returns its controller once the licence
        // step is passed.
        PagerActivity pager = Await.startBehindLicence(library).get();
        Toolbar toolbar = (Toolbar) pager.findViewById(R.id.my_awesome_toolbar);
        Await.until(() -> toolbar.getMenu().findItem(R.id.menu_item_lpsearch) != null);
        // Clicks the menu item's view in the toolbar, as a user tap would.
        toolbar.findViewById(R.id.menu_item_lpsearch).performClick();
        assertEquals(new ComponentName(context, SearchActivity.class), shadowOf(pager).getNextStartedActivity().getComponent());
    }

    /** The content URI of the album or artist with this name. */
    private Uri uriOf(Uri table, String column, String name) {
        // Passes the name as a selection argument, so the "?" needs no quoting. If no row matches,
        // moveToFirst fails and getLong throws.
        try (Cursor c = context.getContentResolver().query(table, new String[] {"_id"}, column + "=?", new String[] {name}, null)) {
            c.moveToFirst();
            return ContentUris.withAppendedId(table, c.getLong(0));
        }
    }
}
