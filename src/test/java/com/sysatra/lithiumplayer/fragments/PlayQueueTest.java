/*
 * Robolectric tests of the play queue page, each building a MainScreen with chosen sample rows and
 * waiting for the list loader before it acts. Actions come from taps and touches, toolbar menu
 * items, or direct calls on PlaybackQueue and the DragSortListView. Each test then checks the
 * shared PlaybackQueue singleton against the list rows, the action bar title and subtitle, and the
 * service's static current track. idle advances fake time frame by frame for the UI, later jumps
 * the looper clock for playback, and await covers work posted by real timers.
 */
package com.sysatra.lithiumplayer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mobeta.android.dslv.DragSortListView;
import com.sysatra.lithiumplayer.Await;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.services.LithiumMusicService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PlayQueueTest {
    private MainScreen screen;

    @After
    public void close() {
        screen.close();
    }

    /** The main screen on the queue page, its list loaded. */
    private void open(int... rows) throws Exception {
        // Page 2 is the queue page; the swipe test shows this by checking that pagerOffset reaches
        // 2 after a swipe from page 1.
        screen = new MainScreen(rows).open(2);
        loaded();
    }

    private DragSortListView list() {
        return screen.find(R.id.playlistFragment, android.R.id.list);
    }

    private CharSequence subtitle() {
        return screen.activity.getSupportActionBar().getSubtitle();
    }

    /** A tap on the row of the list. */
    private void tapRow(int position) {
        // getChildAt counts only rows that are laid out, so the adapter position is shifted by the
        // first visible one. For example, position 3 with first visible 0 gives child 3. A row
        // that is off screen gives null.
        screen.tap(list().getChildAt(position - list().getFirstVisiblePosition()));
        // The idle lets the tap settle, then serve hands the play intents the fragment sent to the
        // service, so currentTrack and isPlaying reflect the tap.
        screen.idle(200);
        screen.serve();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // titles reads the queue model and rows reads the list adapter; comparing the two checks
        // that the list follows the model.
        for (Track t : PlaybackQueue.getInstance()) titles.add(t.getTitle());
        return titles;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) rows.add(((Track) list().getItemAtPosition(i)).getTitle());
        return rows;
    }

    private void menu(int item) throws Exception {
        ((Toolbar) screen.activity.findViewById(R.id.my_awesome_toolbar)).getMenu().performIdentifierAction(item, 0);
        loaded();
    }

    /** Waits for the list to come back from its loader. */
    private void loaded() throws Exception {
        screen.idle(0);
        // await keeps re-running idle(0) until the list is visible, and the test fails with "timed
        // out" if Await.until gives up.
        screen.await(() -> list().getVisibility() == View.VISIBLE);
    }

    @Test
    public void swipeToTheQueueShowsItsTracksAndTime() throws Exception {
        // Page 1 holds the cover; the default MainScreen queues all eight sample rows.
        screen = new MainScreen().open(1);
        // a swipe to the left across the cover
        screen.touch(MotionEvent.ACTION_DOWN, 380, 200);
        // Moves land at x 340, 280, 220, 160 and 100, each 16 ms after the last. With the up at
        // 30, the finger travels 350 px in 96 ms, enough for the pager to turn.
        for (int x = 340; x > 40; x -= 60) {
            screen.touch(MotionEvent.ACTION_MOVE, x, 200);
        }
        screen.touch(MotionEvent.ACTION_UP, 30, 200);
        screen.idle(1000);
        loaded();
        assertEquals(2f, PagerActivity.pagerOffset, 0f);
        assertEquals(8, list().getCount());
        assertEquals("8 tracks", screen.activity.getSupportActionBar().getTitle());
        // The subtitle is the summed length of the eight queued tracks, as minutes:seconds.
        assertEquals("28:28 remaining", screen.activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void remainingTimeIsRefreshedEverySecondWhilePlaying() throws Exception {
        open();
        tapRow(0);
        // Playback runs on the looper clock, so 59.5 s of it plus the tap's 200 ms takes 28:28
        // down to 27:28. The refresh is posted by a timer, hence await.
        screen.later(59500);
        screen.await(() -> "27:28 remaining".equals(subtitle()));
        assertEquals("27:28 remaining", subtitle());
    }

    @Test
    public void whileCrossfadingTheSubtitleBlinksAndRowsWait() throws Exception {
        open();
        tapRow(0);
        // four seconds before the end the next track fades in
        screen.later(178000);
        screen.await(LithiumMusicService::isFading);
        screen.await(() -> subtitle().toString().startsWith("Crossfader"));
        String first = subtitle().toString();
        // The subtitle alternates between two texts; waiting for a change and comparing the set of
        // both seen values accepts either order.
        screen.await(() -> !first.equals(subtitle().toString()));
        assertEquals(new HashSet<>(Arrays.asList("Crossfader", "Crossfader...")), new HashSet<>(Arrays.asList(first, subtitle().toString())));
        // the rows are disabled until the fade ends
        tapRow(5);
        assertEquals("Open Sky", LithiumMusicService.currentTrack.getTitle());
    }

    @Test
    public void tapOnARowPlaysItAndOnThePlayingRowToggles() throws Exception {
        open();
        // Row 3 of the default queue is Copper Wire; tapping it a second time pauses instead of
        // restarting.
        tapRow(3);
        assertEquals("Copper Wire", LithiumMusicService.currentTrack.getTitle());
        assertTrue(LithiumMusicService.isPlaying());
        tapRow(3);
        assertFalse(LithiumMusicService.isPlaying());
    }

    @Test
    public void dragMovesATrack() throws Exception {
        open(0, 1, 2, 3);
        // the list hands the drop of row 1 on row 3 to the queue
        list().moveItem(1, 3);
        screen.idle(0);
        List<String> moved = Arrays.asList("Morning Light", "Quiet Harbour", "Copper Wire", "Open Sky");
        assertEquals(moved, titles());
        assertEquals(moved, rows());
    }

    @Test
    public void aTapOnTheDeleteIconRemovesTheRowButNotThePlayingOne() throws Exception {
        open(0, 1, 2, 3);
        // Child 2 is Quiet Harbour. Child 0 holds the track the queue is on, so its delete icon
        // leaves the queue at three.
        screen.tap(list().getChildAt(2).findViewById(R.id.delete_icon));
        screen.idle(500);
        List<String> left = Arrays.asList("Morning Light", "Open Sky", "Copper Wire");
        assertEquals(left, titles());
        assertEquals(left, rows());
        assertEquals("3 tracks", screen.activity.getSupportActionBar().getTitle());
        screen.tap(list().getChildAt(0).findViewById(R.id.delete_icon));
        screen.idle(500);
        assertEquals(3, PlaybackQueue.getInstance().size());
    }

    @Test
    public void menuSavesTheQueueAsPlaylist() throws Exception {
        // Rows 6, 7 and 0 are Blue Hour, Paper Boats and Morning Light; the playlist must keep
        // this order, read back by PLAY_ORDER.
        open(6, 7, 0);
        menu(R.id.menu_item_save);
        DialogFragment dialog = (DialogFragment) screen.queue().getChildFragmentManager().findFragmentByTag("fragment_dialog_new_playlist");
        EditText name = (EditText) dialog.getDialog().findViewById(R.id.txt_your_name);
        name.setText("Evening");
        // The dialog lives in the queue fragment's child manager; IME_ACTION_DONE submits the name
        // as the keyboard's done key would.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        screen.idle(0);
        assertEquals(screen.app.getString(R.string.playlist_created_success, "Evening"), ShadowToast.getTextOfLatestToast());
        ContentResolver resolver = screen.app.getContentResolver();
        // The playlist is looked up by name in the MediaStore provider, then its members are
        // listed by their play order.
        Cursor playlist = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Playlists.NAME + " = ?", new String[] {"Evening"}, null);
        playlist.moveToFirst();
        Cursor members = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getLong(playlist.getColumnIndex("_id"))),
                null, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        List<String> saved = new ArrayList<>();
        while (members.moveToNext()) saved.add(members.getString(members.getColumnIndex(MediaStore.Audio.Media.TITLE)));
        assertEquals(Arrays.asList("Blue Hour", "Paper Boats", "Morning Light"), saved);
    }

    @Test
    public void menuSortsTheQueue() throws Exception {
        open();
        menu(R.id.menu_item_sort_bytitle);
        assertEquals(Arrays.asList("Blue Hour", "Copper Wire", "Late Train", "Morning Light", "Neon Rain", "Open Sky", "Paper Boats", "Quiet Harbour"), titles());
        // by artist, "The" left aside
        menu(R.id.menu_item_sort_byartist);
        assertEquals(Arrays.asList("Morning Light", "Open Sky", "Quiet Harbour", "Blue Hour", "Paper Boats", "Copper Wire", "Late Train", "Neon Rain"), titles());
        menu(R.id.menu_item_sort_byduration);
        List<String> byDuration = Arrays.asList("Neon Rain", "Morning Light", "Copper Wire", "Open Sky", "Paper Boats", "Late Train", "Quiet Harbour", "Blue Hour");
        assertEquals(byDuration, titles());
        menu(R.id.menu_item_sort_byreverse);
        List<String> reversed = new ArrayList<>(byDuration);
        Collections.reverse(reversed);
        assertEquals(reversed, titles());
        assertEquals(reversed, rows());
        // A random order can only be checked as the same set of tracks, with the list still
        // matching the model.
        menu(R.id.menu_item_sort_byrandom);
        assertEquals(new HashSet<>(byDuration), new HashSet<>(titles()));
        assertEquals(titles(), rows());
    }

    @Test
    public void menuClearsTheQueueButThePlayingTrack() throws Exception {
        open();
        // Row 2 (Quiet Harbour) is started, so clearing the queue keeps only it.
        tapRow(2);
        menu(R.id.menu_item_clear);
        assertEquals(Arrays.asList("Quiet Harbour"), titles());
        assertEquals(Arrays.asList("Quiet Harbour"), rows());
        assertEquals("1 track", screen.activity.getSupportActionBar().getTitle());
        // the program starts again with the kept track
        screen.close();
        // Dropping the controller lets serve create a fresh service. newProcess resets the
        // statics, so the kept queue must come back from the stored preferences.
        screen.service = null;
        Await.newProcess();
        screen.open(2);
        loaded();
        assertEquals("Quiet Harbour", screen.text(R.id.textViewTrack));
        assertEquals("04:01 remaining", subtitle());
    }

    @Test
    public void queueChangedWhileTheScreenWasAwayShowsOnReturn() throws Exception {
        open(0, 1);
        // another screen (search, open with) adds to the queue meanwhile
        screen.controller.pause().stop();
        PlaybackQueue.getInstance().addAll(new ArrayList<>(PlaybackQueue.getInstance()));
        screen.controller.start().resume();
        loaded();
        assertEquals(Arrays.asList("Morning Light", "Open Sky", "Morning Light", "Open Sky"), rows());
    }

    @Test
    public void queueTabScrollsToThePlayingTrack() throws Exception {
        open();
        // the queue grows while it is shown
        List<Track> more = new ArrayList<>();
        // Seven copies of the eight tracks join the original eight, giving 64 rows.
        for (int i = 0; i < 7; i++) more.addAll(PlaybackQueue.getInstance());
        PlaybackQueue.getInstance().addAll(more);
        loaded();
        assertEquals(64, list().getCount());
        PlaybackQueue.getInstance().playAt(60);
        screen.serve();
        // playAt alone leaves the list where it was; only the tap on the queue tab scrolls the
        // playing row into view, and the 1000 ms of idle lets that scroll finish.
        assertTrue(list().getLastVisiblePosition() < 60);
        screen.activity.findViewById(R.id.tabPlaylist).performClick();
        screen.idle(1000);
        assertTrue(list().getFirstVisiblePosition() <= 60 && 60 <= list().getLastVisiblePosition());
    }
}
