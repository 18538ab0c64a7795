/*
 * Checks renaming from the library's action mode, the artist details switch between album groups
 * and a flat track list, and lists reloading when the MediaStore changes. The rename helper
 * long-presses a row, picks the edit action, types into the dialog that the content fragment opens
 * under a given tag, and polls until the list shows the new name. Changes go through the content
 * resolver, and the tests wait for the list to reload rather than asserting at once.
 */
package com.sysatra.lithiumplayer.albums;

import static com.sysatra.lithiumplayer.activities.LibraryScreen.click;
import static com.sysatra.lithiumplayer.activities.LibraryScreen.list;
import static com.sysatra.lithiumplayer.activities.LibraryScreen.longClick;
import static com.sysatra.lithiumplayer.albums.LibraryBrowseTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.LibraryScreen;
import com.sysatra.lithiumplayer.adapters.LibraryTrackAdapter;
import com.sysatra.lithiumplayer.data.Playlists;
import com.sysatra.lithiumplayer.model.MediaItem;
import com.sysatra.lithiumplayer.views.librarynavigators.Navigator.Category;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Renames from the library's action mode, the artist view switch, and lists following MediaStore changes. */
@RunWith(RobolectricTestRunner.class)
public class LibraryEditTest {

    @Rule
    public LibraryScreen screen = new LibraryScreen();

    /** Picks "edit" for the item at this position and types the new name into the dialog that opens. */
    private AdapterView<?> rename(AdapterView<?> list, int position, String tag, String name) throws Exception {
        // The content fragment is taken before the long press, so the dialog is found in its child
        // fragment manager and the list is read again from it.
        Fragment content = screen.content();
        longClick(list, position);
        screen.pickAction(R.id.item_edit);
        DialogFragment dialog = (DialogFragment) content.getChildFragmentManager().findFragmentByTag(tag);
        EditText input = (EditText) dialog.getDialog().findViewById(R.id.txt_your_name);
        input.setText(name);
        // IME_ACTION_DONE submits the dialog as the keyboard's done key would.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Waits until the row at the same position shows the new name.
        LibraryScreen.waitFor(() -> name.equals(title(list(content), position)));
        return list(content);
    }

    @Test
    public void renamedArtistShowsInTheGrid() throws Exception {
        GridView grid = (GridView) screen.show(Category.ARTISTS);
        AdapterView<?> renamed = rename(grid, grid.getNumColumns() + 1, "fragment_dialog_rename_artist", "Mira Q.");
        // Renaming keeps the count at three artists and the artist at the same position.
        assertEquals(3, renamed.getCount() - grid.getNumColumns());
        assertEquals("Mira Q.", title(renamed, grid.getNumColumns() + 1));
    }

    @Test
    public void renamedGenreShowsInTheGrid() throws Exception {
        GridView grid = (GridView) screen.show(Category.GENRES);
        // The rename helper itself waits for the new genre name.
        rename(grid, grid.getNumColumns() + 2, "fragment_dialog_rename_genre", "Rock and Roll");
    }

    @Test
    public void renamedPlaylistShowsInTheList() throws Exception {
        Playlists.createPlaylistWithTracks(screen.activity, "Road", screen.tracks(4));
        // Road follows the three special playlists at position 4.
        rename(screen.show(Category.PLAYLISTS), 4, "fragment_dialog_rename_playlist", "Long Road");
    }

    @Test
    public void trackListFollowsMediaStore() throws Exception {
        AdapterView<?> list = screen.show(Category.TRACKS);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, "Another Day");
        values.put(MediaStore.Audio.Media.DURATION, 1000);
        screen.activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The 8 fixture tracks, the new one and the row at 0 make 10 rows.
        LibraryScreen.waitFor(() -> list(screen.content()).getCount() == 10);
        assertEquals("Another Day", title(list(screen.content()), 1));
    }

    @Test
    public void albumGridFollowsMediaStoreWithOneObserver() throws Exception {
        GridView grid = (GridView) screen.show(Category.ALBUMS);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, "Another Day");
        values.put(MediaStore.Audio.Media.ALBUM, "B-Sides");
        screen.activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The 4 albums plus B-Sides make 5 items after the first grid row.
        LibraryScreen.waitFor(() -> list(screen.content()).getCount() == 5 + grid.getNumColumns());
        assertEquals("B-Sides", title(list(screen.content()), grid.getNumColumns()));
        // Exactly one observer on the albums URI, so reloading does not register it again.
        assertEquals(1, shadowOf(screen.activity.getContentResolver())
                .getContentObservers(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI).size());
    }

    @Test
    public void artistDetailsSwitchBetweenAlbumsAndAllTracks() throws Exception {
        // Turning collapse off makes the details start grouped by album, 5 rows.
        AppSettings.getInstance().singleArtistCollapse = false;
        GridView grid = (GridView) screen.show(Category.ARTISTS);
        click(grid, grid.getNumColumns());
        AdapterView<?> details = list(screen.details());
        assertEquals(5, details.getCount());

        MenuItem item = switchItem();
        assertEquals(screen.activity.getString(R.string.menu_item_artistviewswitcher_tracks), item.getTitle());
        ((MenuBuilder) ((Toolbar) screen.activity.findViewById(R.id.my_awesome_toolbar)).getMenu()).performItemAction(item, 0);
        LibraryScreen.waitFor(() -> ((LibraryTrackAdapter) ((AdapterView<?>) list(screen.details())).getAdapter()).isSortByTitle());
        // The same details view now holds 3 tracks sorted by title and no headers.
        assertEquals(3, details.getCount());
        assertEquals("Morning Light", title(details, 0));
        // The chosen view is stored in the collapse-mode preference.
        assertTrue(MainApp.getPreferences().getBoolean(screen.activity.getString(R.string.pref_key_singleartist_collapse_mode), false));
        LibraryScreen.waitFor(() -> switchItem().getTitle().equals(screen.activity.getString(R.string.menu_item_artistviewswitcher_albums)));

        // a reload keeps the view
        ContentValues values = new ContentValues();
        // A track by another artist triggers a reload of the details.
        values.put(MediaStore.Audio.Media.TITLE, "Echo");
        values.put(MediaStore.Audio.Media.ARTIST, "Nobody");
        screen.activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        LibraryScreen.idle();
        details = list(screen.details());
        assertEquals(3, details.getCount());
        // After the reload, the first row is still a track, not a header.
        assertFalse(MediaItem.MediaType.SECTION_HEADER.equals(((MediaItem) details.getItemAtPosition(0)).getType()));
    }

    /**
     * Finds the switch by item id 0, and returns null if the toolbar menu has none.
     */
    private MenuItem switchItem() {
        Menu menu = ((Toolbar) screen.activity.findViewById(R.id.my_awesome_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == 0) return menu.getItem(i);
        }
        return null;
    }
}
