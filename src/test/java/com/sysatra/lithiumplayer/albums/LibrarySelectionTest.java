/*
 * Drives multi-select on the library page through the LibraryScreen rule: a long press starts the
 * action mode, later clicks toggle rows, and the bottom bar or the mode's menu acts on the
 * selection. Each test starts from the shared PlaybackQueue holding Morning Light, Open Sky and
 * Quiet Harbour, with Open Sky current, so the expected queue strings show where each action puts
 * the chosen tracks. Playlist results are read back from MediaStore members in play order.
 */
package com.sysatra.lithiumplayer.albums;

import static com.sysatra.lithiumplayer.activities.LibraryScreen.click;
import static com.sysatra.lithiumplayer.activities.LibraryScreen.list;
import static com.sysatra.lithiumplayer.activities.LibraryScreen.longClick;
import static com.sysatra.lithiumplayer.albums.LibraryBrowseTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.LibraryScreen;
import com.sysatra.lithiumplayer.data.FavouritesManager;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.data.Playlists;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.ui.dialogs.AddToPlaylistDialogFragment;
import com.sysatra.lithiumplayer.ui.dialogs.EditTrackDialogFragment;
import com.sysatra.lithiumplayer.views.librarynavigators.Navigator.Category;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Multi-select on the library page: the action mode, its menu and the bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class LibrarySelectionTest {

    @Rule
    public LibraryScreen screen = new LibraryScreen();

    private PlaybackQueue queue;

    @Before
    public void start() throws Exception {
        queue = PlaybackQueue.getInstance();
        // playing "Open Sky" in a queue of three
        queue.replaceTracks(screen.tracks(0, 1, 2), true);
        queue.playAt(1);
    }

    /**
     * Titles in the queue's iteration order; the list's toString gives the bracketed form the
     * assertions compare.
     */
    private List<String> queued() {
        List<String> titles = new ArrayList<String>();
        for (Track track : queue) titles.add(track.getTitle());
        return titles;
    }

    @Test
    public void playSelectedInsertsThemBeforeCurrentAndPlaysTheFirst() throws Exception {
        AdapterView<?> list = screen.show(Category.TRACKS);
        // The long press starts the mode with row 1 selected; the click on row 2 then adds that
        // row to the selection instead of opening it.
        longClick(list, 1);
        click(list, 2);
        assertEquals("2 selected", screen.modeTitle());
        // Button 0 inserts the selection before Open Sky, plays its first track and closes the
        // mode, so the title reads null afterwards.
        screen.pressBottomBar(0);
        assertEquals("[Morning Light, Blue Hour, Copper Wire, Open Sky, Quiet Harbour]", queued().toString());
        assertEquals("Blue Hour", screen.played().getTitle());
        assertNull(screen.modeTitle());
    }

    @Test
    public void playNextAndAddToEnd() throws Exception {
        AdapterView<?> list = screen.show(Category.TRACKS);
        longClick(list, 1);
        // Button 1 places Blue Hour right after the current track. The press ends the mode, so the
        // next long press starts a new one-row selection, and button 2 appends that row.
        screen.pressBottomBar(1);
        longClick(list, 2);
        screen.pressBottomBar(2);
        assertEquals("[Morning Light, Open Sky, Blue Hour, Quiet Harbour, Copper Wire]", queued().toString());
    }

    /**
     * Selects Blue Hour and Copper Wire, presses button 3 and returns the dialog that opens, found
     * by its tag. The wait is for the dialog's playlist list to become visible.
     */
    private AddToPlaylistDialogFragment openAddToPlaylist(AdapterView<?> list) throws Exception {
        longClick(list, 1);
        click(list, 2);
        screen.pressBottomBar(3);
        final AddToPlaylistDialogFragment dialog = (AddToPlaylistDialogFragment)
                screen.library.getChildFragmentManager().findFragmentByTag("insert_into_playlist_dialog");
        LibraryScreen.waitFor(() -> dialog.getDialog().findViewById(R.id.list).getVisibility() == android.view.View.VISIBLE);
        return dialog;
    }

    private List<String> members(long playlistId) {
        List<String> titles = new ArrayList<String>();
        Cursor c = screen.activity.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[] {"title"}, null, null, "play_order");
        while (c.moveToNext()) titles.add(c.getString(0));
        c.close();
        return titles;
    }

    @Test
    public void addToPlaylistByNewNameByPickAndToTheLastUsed() throws Exception {
        // Other exists but has never been added to, so the dialog's last-used line, textView1,
        // starts hidden.
        long other = Playlists.createPlaylist(screen.activity, "Other");
        AdapterView<?> list = screen.show(Category.TRACKS);

        AddToPlaylistDialogFragment dialog = openAddToPlaylist(list);
        assertEquals(android.view.View.GONE, dialog.getDialog().findViewById(R.id.textView1).getVisibility());
        EditText name = (EditText) dialog.getDialog().findViewById(R.id.editText1);
        name.setText("Mix");
        // The Done action creates Mix with both tracks and makes it the last-used playlist.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        long mix = Playlists.getLastPlaylistId();
        assertEquals("[Blue Hour, Copper Wire]", members(mix).toString());

        dialog = openAddToPlaylist(list);
        TextView last = (TextView) dialog.getDialog().findViewById(R.id.textView1);
        assertEquals("Mix", last.getText().toString());
        // The last-used line adds the same two tracks again, and the duplicates stay, giving 2 + 2
        // = 4 members.
        last.performClick();
        assertEquals(4, members(mix).size());

        dialog = openAddToPlaylist(list);
        ListView playlists = (ListView) dialog.getDialog().findViewById(R.id.list);
        assertEquals("Other", playlists.getItemAtPosition(1));
        // Picking Other in the list adds to it and makes it the last-used playlist in place of
        // Mix.
        click(playlists, 1);
        assertEquals("[Blue Hour, Copper Wire]", members(other).toString());
        assertEquals(other, Playlists.getLastPlaylistId());
    }

    @Test
    public void selectAllThenShareAndEditTags() throws Exception {
        AdapterView<?> list = screen.show(Category.TRACKS);
        shadowOf(screen.activity).clickMenuItem(R.id.menu_item_startactionmode);
        assertEquals("0 selected", screen.modeTitle());
        screen.pickAction(R.id.item_selectall);
        assertEquals("8 selected", screen.modeTitle());
        // Share starts a single ACTION_SEND_MULTIPLE with one stream URI per selected track; the
        // null after it shows that no second activity started.
        screen.pickAction(R.id.item_share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(8, share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertNull(shadowOf(screen.activity).getNextStartedActivity());

        // The editor receives a one-track list, which shows the share ended the select-all mode;
        // this long press therefore selects row 3 alone.
        longClick(list, 3);
        screen.pickAction(R.id.item_edit);
        EditTrackDialogFragment editor = (EditTrackDialogFragment)
                screen.library.getChildFragmentManager().findFragmentByTag("track_editor_dialog_fragment");
        assertNotNull(editor);
        assertEquals(1, ((List<?>) editor.getArguments().getSerializable(EditTrackDialogFragment.trackListKey)).size());
    }

    @Test
    public void gridPlaySelectedQueuesTheArtistsTracks() throws Exception {
        GridView grid = (GridView) screen.show(Category.ARTISTS);
        // numColumns + 1 is the second cell of the second row at any column count. The chosen
        // artist's tracks, Blue Hour and Paper Boats, are inserted before Open Sky.
        longClick(grid, grid.getNumColumns() + 1);
        screen.pressBottomBar(0);
        assertEquals("[Morning Light, Blue Hour, Paper Boats, Open Sky, Quiet Harbour]", queued().toString());
        assertEquals("Blue Hour", screen.played().getTitle());
    }

    @Test
    public void albumSelectionAddsItsTracksToTheEnd() throws Exception {
        GridView grid = (GridView) screen.show(Category.ALBUMS);
        // numColumns + 3 is the fourth cell of the second row; this album's tracks are appended
        // after Quiet Harbour.
        longClick(grid, grid.getNumColumns() + 3);
        assertEquals("1 selected", screen.modeTitle());
        screen.pressBottomBar(2);
        assertEquals("[Morning Light, Open Sky, Quiet Harbour, Blue Hour, Paper Boats]", queued().toString());
    }

    @Test
    public void detailsSelectionReplacesQueue() throws Exception {
        GridView grid = (GridView) screen.show(Category.GENRES);
        // A plain click opens the genre's details. Playing a selection there replaces the whole
        // queue instead of inserting into it.
        click(grid, grid.getNumColumns() + 2);
        AdapterView<?> details = list(screen.details());
        longClick(details, 2);
        screen.pressBottomBar(0);
        assertEquals("[Neon Rain]", queued().toString());
        assertEquals("Neon Rain", screen.played().getTitle());
    }

    @Test
    public void favouritesSelectedPlayMostPlayedFirstAndStoredPlaylistIsDeleted() throws Exception {
        FavouritesManager.getInstance().clearPlayCounts();
        for (int line : new int[] {3, 5, 5}) {
            FavouritesManager.getInstance().recordPlay(screen.tracks(line).get(0));
        }
        // Road holds Late Train and is set as last used, so deleting it must also clear the
        // dialog's last-used line.
        long road = Playlists.createPlaylistWithTracks(screen.activity, "Road", screen.tracks(4));
        Playlists.setLastPlaylistId(road); // the last one that tracks were added to
        Playlists.setLastPlaylistName("Road");
        AdapterView<?> list = screen.show(Category.PLAYLISTS);
        // A long press on row 1 opens the mode with nothing selected; the click then selects that
        // row. Playing it inserts the counted tracks, most-played first.
        longClick(list, 1);
        assertEquals("0 selected", screen.modeTitle());
        click(list, 1);
        screen.pressBottomBar(0);
        assertEquals("[Morning Light, Neon Rain, Copper Wire, Open Sky, Quiet Harbour]", queued().toString());

        longClick(list, 4);
        assertEquals("Road", title(list, 4));
        assertEquals("1 selected", screen.modeTitle());
        // Deleting Road removes its MediaStore row, shows a toast and reloads the list to four
        // rows.
        screen.pickAction(R.id.item_delete);
        assertEquals("Playlist deleted", ShadowToast.getTextOfLatestToast());
        Cursor c = screen.activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                null, "_id=?", new String[] {String.valueOf(road)}, null);
        assertEquals(0, c.getCount());
        c.close();
        list = list(screen.content());
        assertEquals(4, list.getCount());
        // adding to a playlist no longer offers the deleted one
        list = screen.show(Category.TRACKS);
        longClick(list, 1);
        screen.pressBottomBar(3);
        AddToPlaylistDialogFragment dialog = (AddToPlaylistDialogFragment)
                screen.library.getChildFragmentManager().findFragmentByTag("insert_into_playlist_dialog");
        assertEquals(android.view.View.GONE, dialog.getDialog().findViewById(R.id.textView1).getVisibility());
    }
}
