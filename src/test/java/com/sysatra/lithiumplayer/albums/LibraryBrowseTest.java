/*
 * Drives the library page through the LibraryScreen rule. Each test shows a category, reads titles
 * and headers from the list or grid, taps rows, and checks the details fragment, the action bar
 * title and subtitle, the playback queue and the played track. In a grid the first row is not an
 * item, so grid items start at getNumColumns(). In top-level lists the first item is at position
 * 1. Tests change what the library sees by adding tracks through the content resolver, creating
 * files in a temporary folder, or registering a stub provider.
 */
package com.sysatra.lithiumplayer.albums;

import static com.sysatra.lithiumplayer.activities.LibraryScreen.click;
import static com.sysatra.lithiumplayer.activities.LibraryScreen.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.providers.media.MediaProvider;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.TrackLibrary;
import com.sysatra.lithiumplayer.activities.LibraryScreen;
import com.sysatra.lithiumplayer.data.FavouritesManager;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.data.Playlists;
import com.sysatra.lithiumplayer.data.StreamCache;
import com.sysatra.lithiumplayer.fragments.LibraryFragment;
import com.sysatra.lithiumplayer.fragments.albums.PlaylistDetailsFragment;
import com.sysatra.lithiumplayer.model.MediaItem;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.views.librarynavigators.Navigator.Category;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Browsing each category of the library page, its details, and playing from them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryBrowseTest {

    /**
     * A new folder for each test, used by the folder tests as the music directory.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public LibraryScreen screen = new LibraryScreen();

    /**
     * Casts the row to MediaItem, so it only suits adapters whose items are MediaItems.
     */
    static String title(AdapterView<?> list, int position) {
        return ((MediaItem) list.getItemAtPosition(position)).getTitle();
    }

    static String header(AdapterView<?> list) {
        // Reads the header from the root view rather than the list, so it finds R.id.lvheader
        // wherever the page places it.
        return ((TextView) list.getRootView().findViewById(R.id.lvheader)).getText().toString();
    }

    private String subtitle() {
        CharSequence subtitle = screen.activity.getSupportActionBar().getSubtitle();
        // Gives "title / subtitle", or just the title when there is no subtitle, e.g. "Jazz /
        // Genre".
        return screen.activity.getSupportActionBar().getTitle() + (subtitle == null ? "" : " / " + subtitle);
    }

    @Test
    public void tappedTrackReplacesQueueAndPlays() throws Exception {
        AdapterView<?> list = screen.show(Category.TRACKS);
        assertEquals("Tracks", header(list));
        assertEquals("Blue Hour", title(list, 1));
        assertEquals("Open Sky", title(list, 6));
        click(list, 4);
        // Tapping a track moves the pager to the player page, 1, and queues all 8 tracks of the
        // list.
        assertEquals(1, screen.page());
        assertEquals(8, PlaybackQueue.getInstance().size());
        assertEquals("Morning Light", screen.played().getTitle());
    }

    @Test
    public void artistGridOpensDetailsThatBackCloses() throws Exception {
        GridView grid = (GridView) screen.show(Category.ARTISTS);
        // Items begin after the first grid row, so the first artist sits at numColumns.
        int row = grid.getNumColumns();
        assertEquals("Artists", header(grid));
        assertEquals("Aurora Fields", title(grid, row));
        assertEquals("The Static Lines", title(grid, row + 2));
        TextView counts = (TextView) grid.getAdapter().getView(row, null, grid).findViewById(R.id.textViewNTracks);
        assertEquals("3 tracks in 2 albums", counts.getText().toString());
        click(grid, row);
        AdapterView<?> details = list(screen.details());
        assertEquals("Aurora Fields / Artist", subtitle());
        // tracks grouped under their albums
        assertEquals(MediaItem.MediaType.SECTION_HEADER, ((MediaItem) details.getItemAtPosition(0)).getType());
        assertEquals("First Steps", ((Track) details.getItemAtPosition(0)).getAlbum());
        assertEquals("Quiet Harbour", title(details, 4));
        // A tap on a section header plays nothing.
        click(details, 0);
        assertNull(screen.played());

        screen.activity.onBackPressed();
        assertFalse(LibraryFragment.isDetailsShown());
        // Back closes the details, and the flipper shows child 0 again.
        assertEquals(0, ((ViewFlipper) screen.library.getView()).getDisplayedChild());
    }

    @Test
    public void artistDetailsKeepAnAlbumTogetherWhenDiscAndTrackAreOneNumber() throws Exception {
        ContentValues disc2 = new ContentValues();
        disc2.put(MediaStore.Audio.Media.TITLE, "Far Shore");
        disc2.put(MediaStore.Audio.Media.ARTIST, "Aurora Fields");
        disc2.put(MediaStore.Audio.Media.ALBUM, "First Steps");
        // The value 201 holds disc and track in one number; the artist details must still keep
        // First Steps as one group.
        disc2.put(MediaStore.Audio.Media.TRACK, 201);
        disc2.put(MediaStore.Audio.Media.DURATION, 1000);
        screen.activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, disc2);
        GridView grid = (GridView) screen.show(Category.ARTISTS);
        click(grid, grid.getNumColumns());
        AdapterView<?> details = list(screen.details());
        // a header and three tracks of First Steps, a header and one track of Second Tide
        assertEquals(6, details.getCount());
        // Far Shore comes last in First Steps, after the header and the two other tracks.
        assertEquals("Far Shore", title(details, 3));
    }

    /** Under a locale whose digits are not ASCII, as Persian. */
    @Test
    @Config(qualifiers = "fa")
    public void genreGridOpensItsTracks() throws Exception {
        // Under the fa qualifier the grid keeps the same layout: header row, then Ambient and
        // Jazz.
        GridView grid = (GridView) screen.show(Category.GENRES);
        int row = grid.getNumColumns();
        assertEquals("Genres", header(grid));
        assertEquals("Ambient", title(grid, row));
        assertEquals("Jazz", title(grid, row + 1));
        click(grid, row + 1);
        AdapterView<?> details = list(screen.details());
        assertEquals("Jazz / Genre", subtitle());
        // Genre details have no header row: the 2 Jazz tracks sit at 0 and 1.
        assertEquals(2, details.getCount());
        assertEquals("Paper Boats", title(details, 1));
    }

    @Test
    public void albumGridOpensAlbumAndPlaysFromIt() throws Exception {
        GridView grid = (GridView) screen.show(Category.ALBUMS);
        int row = grid.getNumColumns();
        assertEquals("Albums", header(grid));
        // The grid count minus the first row leaves 4 albums.
        assertEquals(4, grid.getAdapter().getCount() - row);
        assertEquals("Signals", title(grid, row + 2));
        click(grid, row + 2);
        AdapterView<?> details = list(screen.details());
        assertEquals("Signals / Album", subtitle());
        assertEquals("Late Train", title(details, 1));
        click(details, 1);
        // Playing from an album queues only that album's 3 tracks.
        assertEquals(3, PlaybackQueue.getInstance().size());
        assertEquals("Late Train", screen.played().getTitle());
    }

    @Test
    public void playlistsListSpecialOnesFirstAndOpenStoredAndLastAdded() throws Exception {
        // The playlist is built from screen.tracks(5, 0), and its details list them in that order.
        Playlists.createPlaylistWithTracks(screen.activity, "Road Trip", screen.tracks(5, 0));
        AdapterView<?> list = screen.show(Category.PLAYLISTS);
        assertEquals("Playlists", header(list));
        // The three special lists come before any stored playlist.
        assertEquals("Favourites", title(list, 1));
        assertEquals("Streams", title(list, 2));
        assertEquals("Last added", title(list, 3));
        assertEquals("Road Trip", title(list, 4));
        click(list, 4);
        assertTrue(screen.details() instanceof PlaylistDetailsFragment);
        AdapterView<?> details = list(screen.details());
        assertEquals("Road Trip / Playlist", subtitle());
        assertEquals("Neon Rain", title(details, 0));
        assertEquals("Morning Light", title(details, 1));
        screen.activity.onBackPressed();

        ContentValues newest = new ContentValues();
        newest.put(MediaStore.Audio.Media.TITLE, "Fresh Paint");
        newest.put(MediaStore.Audio.Media.DURATION, 1000);
        // DATE_ADDED is in seconds, so adding 60 puts the new track a minute ahead of the rest and
        // makes it the newest.
        newest.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000 + 60);
        screen.activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newest);
        // The list read before the back press is reused to open Last added.
        click(list, 3);
        details = list(screen.details());
        // 8 fixture tracks plus Fresh Paint, newest first.
        assertEquals(9, details.getCount());
        assertEquals("Fresh Paint", title(details, 0));
    }

    @Test
    public void favouritesListMostPlayedFirst() throws Exception {
        FavouritesManager favourites = FavouritesManager.getInstance();
        favourites.clearPlayCounts();
        for (int line : new int[] {7, 7, 7, 6, 1, 1}) {
            favourites.recordPlay(screen.tracks(line).get(0));
        }
        click(screen.show(Category.PLAYLISTS), 1);
        AdapterView<?> details = list(screen.details());
        assertEquals("Favourites / Playlist", subtitle());
        assertEquals(3, details.getCount());
        assertEquals("Paper Boats", title(details, 0));
        assertEquals("Open Sky", title(details, 1));
        assertEquals("Blue Hour", title(details, 2));
    }

    @Test
    public void streamsListPlaysTappedStream() throws Exception {
        StreamCache.INSTANCE.addStream(Uri.parse("http://127.0.0.1:8000/radio"));
        click(screen.show(Category.PLAYLISTS), 2);
        final AdapterView<?> details = list(screen.details());
        assertEquals("Streams / Playlist", subtitle());
        // The added stream is read from the last row.
        int row = details.getCount() - 1;
        // The row shows the stream address without its scheme.
        assertEquals("127.0.0.1:8000/radio", ((TextView) details.getAdapter().getView(row, null, details).findViewById(R.id.text)).getText().toString());
        click(details, row);
        // Playing a stream is awaited by polling until played() is set, not asserted at once.
        LibraryScreen.waitFor(() -> screen.played() != null);
        assertEquals("http://127.0.0.1:8000/radio", screen.played().getUri().toString());
        assertEquals(1, screen.page());
    }

    @Test
    public void foldersGoUpAndDownAndPlayTappedFile() throws Exception {
        File music = folder.newFolder("Music");
        new File(music, "sub").mkdir();
        for (String name : new String[] {"a.mp3", "b.mp3", "notes.txt"}) {
            File file = new File(music, name);
            file.createNewFile();
            // Only the .mp3 files go into the MediaStore; notes.txt exists on disk alone.
            if (!name.endsWith(".mp3")) continue;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, file.getPath());
            values.put(MediaStore.Audio.Media.DURATION, 1000);
            screen.activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The stored last folder makes the folder view open on Music.
        MainApp.getPreferences().edit().putString("pref_key_last_folder", music.getPath()).commit();
        AdapterView<?> list = screen.show(Category.FOLDERS);
        assertEquals("Music/", header(list));
        // With ../ at 1, a count of 5 leaves room for sub/ and the two .mp3 files but not
        // notes.txt.
        assertEquals(5, list.getCount());
        assertEquals("../", title(list, 1));

        click(list, position(list, "sub/"));
        list = list(screen.content());
        assertEquals("sub/", header(list));
        assertEquals(2, list.getCount());
        // In sub/ the ../ row at 1 leads back to Music.
        click(list, 1);
        list = list(screen.content());
        assertEquals("Music/", header(list));

        click(list, position(list, "b.mp3"));
        LibraryScreen.waitFor(() -> screen.played() != null);
        assertEquals("b", screen.played().getTitle());
        // The queue holds just the two tracks of that folder.
        assertEquals(2, PlaybackQueue.getInstance().size());
    }

    @Test
    public void aGridOfTracksOrFoldersShowsThemAndPlaysTheTappedTrack() throws Exception {
        File music = folder.newFolder("Music");
        new File(music, "sub").mkdir();
        MainApp.getPreferences().edit().putString("pref_key_last_folder", music.getPath()).commit();
        // Each grid call puts a LibraryGridFragment on the given loader id in place of the
        // content.
        GridView folders = grid(41759);
        assertEquals("Folders", header(folders));
        // sub/ follows the first item in the folder grid.
        assertEquals("sub/", title(folders, folders.getNumColumns() + 1));

        GridView tracks = grid(41755);
        assertEquals("Tracks", header(tracks));
        // The fourth grid item, Morning Light, plays with all 8 tracks queued.
        click(tracks, tracks.getNumColumns() + 3);
        assertEquals(8, PlaybackQueue.getInstance().size());
        assertEquals("Morning Light", screen.played().getTitle());
    }

    /** The library's grid fragment on the category of this loader id, in place of the content. */
    private GridView grid(int loaderId) throws Exception {
        LibraryGridFragment grid = new LibraryGridFragment();
        Bundle args = new Bundle();
        args.putInt(LibraryGridFragment.loaderIdKey, loaderId);
        grid.setArguments(args);
        // commitNow attaches the fragment at once, so its view exists when list reads it.
        screen.library.getChildFragmentManager().beginTransaction().replace(R.id.content_fragment, grid).commitNow();
        return (GridView) list(grid);
    }

    private static int position(AdapterView<?> list, String title) {
        // Starts at 1, skipping the row at 0, and gives -1 when no row has that title.
        for (int i = 1; i < list.getCount(); i++) {
            if (title.equals(title(list, i))) return i;
        }
        return -1;
    }

    /** A MediaStore with no tracks that gives no answer to the playlists query, as a failing provider does. */
    public static class SilentPlaylistsProvider extends MediaProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the playlists URI returns null; every other query reaches the real provider.
            return MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.equals(uri) ? null : super.query(uri, projection, selection, args, order);
        }
    }

    @Test
    public void anEmptyLibraryShowsTheEmptyTextAndPlayAllQueuesNothing() throws Exception {
        // Registered under the "media" authority in place of the default provider for this test.
        Robolectric.setupContentProvider(SilentPlaylistsProvider.class, "media");
        for (Category empty : new Category[] {Category.ALBUMS, Category.ARTISTS, Category.TRACKS, Category.PLAYLISTS}) {
            screen.activity.loadContent(empty);
            // Waits until the empty text is visible, so Play All runs against a loaded empty view.
            LibraryScreen.waitFor(() -> screen.content().getView() != null
                    && screen.content().getView().findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
            shadowOf(screen.activity).clickMenuItem(R.id.menu_item_playall);
            assertEquals(0, PlaybackQueue.getInstance().size());
        }
    }

    @Test
    public void playAllQueuesEveryTrackOfTheView() throws Exception {
        screen.show(Category.TRACKS);
        shadowOf(screen.activity).clickMenuItem(R.id.menu_item_playall);
        assertEquals(8, PlaybackQueue.getInstance().size());
        assertTrue(PlaybackQueue.getInstance().contains(screen.played()));

        for (Category grid : new Category[] {Category.ARTISTS, Category.ALBUMS}) {
            screen.show(grid);
            // Clearing first makes the count of 8 come from this grid's Play All alone.
            PlaybackQueue.getInstance().clear();
            shadowOf(screen.activity).clickMenuItem(R.id.menu_item_playall);
            assertEquals(8, PlaybackQueue.getInstance().size());
        }
    }
}
