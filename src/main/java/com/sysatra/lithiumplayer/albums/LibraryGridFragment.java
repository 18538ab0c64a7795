/*
 * Shows one media library category (tracks, artists, genres, playlists or a folder) in a header
 * grid, chosen by the loader id passed in the fragment arguments. onResume, enableActionMode and
 * reloadLibrary start or restart that loader, createLoader maps the id to a MediaLoaders type, and
 * onLoadFinished turns the returned cursor into the matching ItemListAdapter and puts it on the
 * grid. Taps play tracks, open detail fragments or move through folders, and long presses start a
 * multi-select action mode. That action mode shares selectedAdapter and the static
 * activeActionMode between its callbacks and the bottom bar buttons. A ContentObserver and
 * loadContent trigger reloads, and the loading flag stops a second load from starting while one is
 * running.
 */
package com.sysatra.lithiumplayer.albums;

import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.adapters.ArtistGridAdapter;
import com.sysatra.lithiumplayer.adapters.DirectoryListAdapter;
import com.sysatra.lithiumplayer.adapters.GenreGridAdapter;
import com.sysatra.lithiumplayer.adapters.ItemListAdapter;
import com.sysatra.lithiumplayer.adapters.PlaylistAdapter;
import com.sysatra.lithiumplayer.adapters.TrackAdapter;
import com.sysatra.lithiumplayer.library.AbstractLibraryFragment;
import com.sysatra.lithiumplayer.library.BaseLibraryFragment;
import com.sysatra.lithiumplayer.fragments.LibraryFragment;
import com.sysatra.lithiumplayer.loader.FolderLoader;
import com.sysatra.lithiumplayer.loader.MediaLoaders;
import com.sysatra.lithiumplayer.loader.MediaLoaders.LoaderType;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.data.Playlists;
import com.sysatra.lithiumplayer.data.UriLoadTask;
import com.sysatra.lithiumplayer.model.Artist;
import com.sysatra.lithiumplayer.model.Folder;
import com.sysatra.lithiumplayer.model.Genre;
import com.sysatra.lithiumplayer.model.MediaItem;
import com.sysatra.lithiumplayer.model.MediaList;
import com.sysatra.lithiumplayer.model.Playlist;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.ui.bottombar.BottomBarButton;
import com.sysatra.lithiumplayer.ui.bottombar.BottomBarFragment;
import com.sysatra.lithiumplayer.ui.dialogs.EditTrackDialogFragment;
import com.sysatra.lithiumplayer.ui.dialogs.RenameArtistDialog;
import com.sysatra.lithiumplayer.ui.dialogs.RenameGenreDialog;
import com.sysatra.lithiumplayer.ui.dialogs.RenamePlaylistDialog;
import com.sysatra.lithiumplayer.util.AndroidUtils;
import com.sysatra.lithiumplayer.util.DisplayUtils;
import com.sysatra.lithiumplayer.util.FormatUtils;
import com.sysatra.lithiumplayer.views.HeaderGridView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LibraryGridFragment extends BaseLibraryFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ActionMode.Callback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, Serializable {

    /**
     * Static, so every instance shares one saved scroll position. onPause writes it,
     * markForRefresh clears it, and onLoadFinished scrolls back to it after a load.
     */
    public static int savedPosition = 0;
    /**
     * Arguments key for the loader id, which picks the category. onViewCreated and
     * enableActionMode read it, with 0 as the default when the key is missing.
     */
    public final static String loaderIdKey = LibraryListFragment.class.getSimpleName() + ".key_loader_id";
    /**
     * Static, so it survives across instances. It is non-null only between onCreateActionMode and
     * onDestroyActionMode, and the click handlers use it to decide whether a tap toggles selection
     * or opens the item.
     */
    private static ActionMode activeActionMode = null;
    HeaderGridView gridView;
    /**
     * Adapter whose items the action mode works on. It must be set before startSupportActionMode,
     * because onCreateActionMode hands it to the bottom bar button listeners, and
     * onDestroyActionMode sets it back to null.
     */
    ItemListAdapter<?> selectedAdapter;
    private int loaderId = 0;
    /**
     * Created lazily in onLoadFinished and keyed by loader id. Its entry for the current id is
     * what "play all" reads its tracks from.
     */
    private SparseArray<ItemListAdapter<?>> adapters;
    /**
     * Last visible grid position from the previous onScroll call, compared against the new one to
     * decide whether the tab bar hides or shows.
     */
    private int lastVisiblePosition = 0;
    private LibraryObserver observer;
    /**
     * True from the moment a load starts until onLoadFinished or onLoaderReset. While it is set,
     * onResume, reloadLibrary and enableActionMode start nothing.
     */
    private boolean loading = false;
    /**
     * Header row, inflated once on the first successful load; later loads only change its text.
     */
    private View listHeader;
    private View.OnTouchListener touchListener = new FragmentTouchListener(this);

    public LibraryGridFragment() {
        loaderId = 0;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return createLoader(id, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created with a null Handler, so onChange is delivered on a binder thread rather than the
        // UI thread. LibraryObserver posts its work to the view to cope with this. The observer is
        // registered in onLoadFinished and unregistered in onDestroy.
        observer = new LibraryObserver(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembers the first visible position only while no refresh is pending. If needsRefresh
        // is set, the next load starts at the top instead.
        savedPosition = gridView != null && !needsRefresh ?
                gridView.getFirstVisiblePosition() : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.library_gridfragment, container, false);
        gridView = (HeaderGridView) view.findViewById(R.id.gridView1);
        gridView.setSelector(R.drawable.selector_list);

        gridView.setDrawSelectorOnTop(true);

        // Adds room for the status bar only when the layout's top padding is smaller than its
        // height. For example, padding 8 with a 24 px status bar becomes 32. A layout that already
        // reserves the space is left as it is.
        if (gridView.getPaddingTop() < DisplayUtils.getStatusBarHeight(getActivity())) {
            gridView.setPadding(
                    gridView.getPaddingLeft(),
                    gridView.getPaddingTop() + DisplayUtils.getStatusBarHeight(getActivity()),
                    gridView.getPaddingRight(),
                    gridView.getPaddingBottom());
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // The loader id always comes from the arguments. The constructor's 0 stays in place
            // when no arguments were given, and onResume then starts no load.
            loaderId = arguments.getInt(loaderIdKey, 0);
        }
        gridView.setOnTouchListener(touchListener);
        // Long press is turned off for the folder loader (41759), matching onLoadFinished, which
        // gives that loader no long-click listener.
        gridView.setLongClickable(loaderId != 41759);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registrations made in onLoadFinished; only the playlist, genre and artist
        // loaders register the observer.
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu actions are handled only while the inherited actionModeActive flag is set.
        // Otherwise the item falls through to the superclass.
        if (actionModeActive) {
            switch (item.getItemId()) {
                case R.id.menu_item_startactionmode:
                    ListAdapter wrapperAdapter = gridView.getAdapter();
                    // Unwraps the HeaderGridView wrapper so the action mode works on the real
                    // ItemListAdapter. This is done before starting the mode, because
                    // onCreateActionMode needs selectedAdapter.
                    selectedAdapter = wrapperAdapter instanceof HeaderGridView.HeaderAdapterWrapper ?
                            (ItemListAdapter<?>) ((HeaderGridView.HeaderAdapterWrapper) wrapperAdapter).getWrappedAdapter() :
                            (ItemListAdapter<?>) wrapperAdapter;
                    ((BaseActivity) getActivity()).startSupportActionMode(this);
                    return true;
                case R.id.menu_item_playall:
                    if (adapters != null && adapters.get(loaderId) != null) {
                        List<Track> tracks = adapters.get(loaderId).getAllTracks();
                        if (tracks != null && tracks.size() > 0) {
                            PlaybackQueue.getInstance().replaceTracks(tracks, true);
                            // Replaces the queue with every track of the current adapter and
                            // starts at a random index, clamped at 0. For 10 tracks and a random
                            // value of 0.55, the start is (int) max(0, 5.5 - 1) = 4.
                            int start = (int) Math.max(0, Math.random() * tracks.size() - 1);
                            PlaybackQueue.getInstance().playAt(start);
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        gridView.setOnScrollListener(this);

        // A load starts only for a positive id, when no load is already running and while the
        // fragment is attached.
        if (loaderId <= 0 || loading || !isAdded()) {
            return;
        }
        loading = true;

        // initLoader on the first use of an id, restartLoader afterwards, so the data is queried
        // again on each resume instead of reusing the previous result.
        if (getLoaderManager().getLoader(loaderId) == null) {
            getLoaderManager().initLoader(loaderId, getArguments(), this);
        } else {
            getLoaderManager().restartLoader(loaderId, getArguments(), this);
        }
    }

    /**
     * Maps the loader id to a MediaLoaders type: 41756 gives artists, 41757 genres, 41758
     * playlists and 41759 a folder, and any other id falls back to all tracks.
     */
    public android.support.v4.content.AsyncTaskLoader<Cursor> createLoader(int id, Bundle args) {
        android.support.v4.content.AsyncTaskLoader<Cursor> loader;
        switch (id) {
            case 41756:
                loader = MediaLoaders.createLoader(getActivity(), LoaderType.ALL_ARTISTS, args);
                break;
            case 41757:
                loader = MediaLoaders.createLoader(getActivity(), LoaderType.ALL_GENRES, args);
                break;
            case 41758:
                loader = MediaLoaders.createLoader(getActivity(), LoaderType.ALL_PLAYLISTS, args);
                break;
            case 41759:
                // When arguments exist, the folder path is written into that same Bundle, which is
                // the fragment's arguments bundle passed in by the LoaderManager calls.
                if (args == null) {
                    args = new Bundle();
                }
                // The folder to list comes from "pref_key_last_folder", with external storage as
                // the default. onItemClick writes this preference before reloading, which is how
                // tapping a directory moves into it.
                args.putString(FolderLoader.KEY_PATH, MainApp.getPreferences().getString("pref_key_last_folder",
                        Environment.getExternalStorageDirectory().getAbsolutePath()));
                loader = MediaLoaders.createLoader(getActivity(), LoaderType.FOLDER, args);
                break;
            default:
                loader = MediaLoaders.createLoader(getActivity(), LoaderType.ALL_TRACKS, args);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loading UI is undone and the flag cleared before the empty check, so even an empty
        // or failed load allows the next reload.
        getView().findViewById(R.id.progressBar1).setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        loading = false;

        // A null, closed or empty cursor only shows the empty text. The grid keeps whatever
        // adapter it already had.
        if (loader == null || cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
            getView().findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
            return;
        }

        updateActionBar();
        ((BaseActivity) getActivity()).updateLibraryTabIcon(loader.getId());

        // Fast scroll is enabled only for 20 or more rows, so a 19-item list has none.
        gridView.setFastScrollEnabled(cursor.getCount() >= 20);

        if (adapters == null)
            adapters = new SparseArray<>();

        ItemListAdapter<?> adapter = adapters.get(loader.getId());
        String title = null;

        switch (loader.getId()) {
            case 41758:
                title = getString(R.string.playlists_header);
                // A null adapter means this is the first load for the id, so the observer is
                // registered once per id rather than on every reload.
                if (adapter == null) {
                    getActivity().getContentResolver().registerContentObserver
                            (MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, false, observer);
                }
                // The playlist adapter is rebuilt on every load, and three special entries are
                // each inserted at index 0. Because each insert goes in front of the last, the
                // final order is favourites, streams, last added, then the media store playlists.
                adapter = new PlaylistAdapter(getActivity(),
                        MediaList.fromCursor(cursor, MediaItem.MediaType.PLAYLIST));
                Playlist lastAddedPlaylist = new Playlist();
                lastAddedPlaylist.setPlaylistType(Playlist.PlaylistType.SPECIAL_LAST_ADDED);
                ((PlaylistAdapter) adapter).insert(lastAddedPlaylist, 0);
                final Playlist streamsPlaylist = new Playlist();
                streamsPlaylist.setPlaylistType(Playlist.PlaylistType.SPECIAL_STREAMS);
                ((PlaylistAdapter) adapter).insert(streamsPlaylist, 0);
                final Playlist favouritesPlaylist = new Playlist();
                favouritesPlaylist.setPlaylistType(Playlist.PlaylistType.SPECIAL_FAVOURITES);
                ((PlaylistAdapter) adapter).insert(favouritesPlaylist, 0);
                break;
            case 41757:
                title = getString(R.string.genres_button);
                if (adapter == null) {
                    getActivity().getContentResolver().registerContentObserver
                            (MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, false, observer);
                }
                adapter = new GenreGridAdapter(getActivity(),
                        MediaList.fromCursor(cursor, MediaItem.MediaType.GENRE));
                break;
            case 41756:
                title = getString(R.string.artists_button);
                if (adapter == null) {
                    getActivity().getContentResolver().registerContentObserver
                            (MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, false, observer);
                }
                adapter = new ArtistGridAdapter(getActivity(),
                        MediaList.fromCursor(cursor, MediaItem.MediaType.ARTIST));
                break;
            case 41759:
                title = getString(R.string.folders_button);
                adapter = new DirectoryListAdapter(getActivity(),
                        MediaList.fromCursor(cursor, MediaItem.MediaType.FOLDER));
                break;
            default:
                title = getString(R.string.tracks_button);
                adapter = new TrackAdapter(getActivity(),
                        MediaList.fromCursor(cursor, MediaItem.MediaType.TRACK));
                break;
        }
        // The cursor is closed once the adapter has been built from it, unless the loader has
        // already closed it.
        if (!cursor.isClosed())
            cursor.close();

        // Replaces any earlier adapter stored for this id, so "play all" always uses the latest
        // result.
        adapters.put(loader.getId(), adapter);

        // The header is added only once, because addHeaderView on every load would stack extra
        // header rows. Later loads just set the title.
        if (listHeader == null) {
            listHeader = LayoutInflater.from(getActivity())
                    .inflate(R.layout.library_listheader, gridView, false);
            listHeader.setEnabled(false);
            listHeader.setFocusable(true);
            listHeader.setActivated(false);
            listHeader.setSelected(true);
            gridView.addHeaderView(listHeader);
        }
        TextView headerText = (TextView) listHeader.findViewById(R.id.lvheader);
        headerText.setText(title);
        FormatUtils.setTypeface(headerText, FormatUtils.FontFace.ROBOTO_THIN);

        // The selected index is set to -(header count + 1), for example -2 with one header.
        adapter.setSelectedIndex(-(gridView.getHeaderViewCount() + 1));
        gridView.setAdapter(adapter);

        // Restores the position saved in onPause. The value is 0 after markForRefresh or when a
        // refresh was pending.
        if (savedPosition >= 0) {
            gridView.setSelection(savedPosition);
        }

        gridView.setOnItemClickListener(this);
        // The folder loader gets no long-click listener, so folders and files cannot be
        // multi-selected.
        if (loaderId == 41759) {
            gridView.setOnItemLongClickListener(null);
        } else {
            gridView.setOnItemLongClickListener(this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the flag so a reset loader does not block later loads.
        loading = false;
    }

    /**
     * Shared reload path for the content observer, folder navigation and loadContent. A call made
     * while a load is running is dropped rather than queued.
     */
    final void reloadLibrary() {
        if (loading) {
            return;
        }
        if (getView() != null) {
            if (gridView != null) {
                // Hides the grid and shows the progress bar until onLoadFinished swaps them back.
                gridView.setVisibility(View.INVISIBLE);
            }
            getView().findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.empty_text).setVisibility(View.GONE);
        }

        loading = true;

        if (getLoaderManager().getLoader(loaderId) == null) {
            getLoaderManager().initLoader(loaderId, getArguments(), this);
        } else {
            getLoaderManager().restartLoader(loaderId, getArguments(), this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grid positions count header cells, and the code treats each header as filling a full row
        // of numColumns cells. With one header and 3 columns, a tap at position 5 becomes adapter
        // index 2.
        position -= gridView.getHeaderViewCount() * gridView.getNumColumns();

        final Adapter wrapperAdapter = parent.getAdapter();
        ItemListAdapter<?> adapter = wrapperAdapter instanceof HeaderGridView.HeaderAdapterWrapper ?
                (ItemListAdapter<?>) ((HeaderGridView.HeaderAdapterWrapper) wrapperAdapter).getWrappedAdapter() :
                (ItemListAdapter<?>) wrapperAdapter;
        MediaItem mediaItem = adapter.getItemAt(position);

        // While an action mode is open, a tap only toggles selection. invalidate reruns
        // onPrepareActionMode, so the count in the title and the menu follow the change.
        if (activeActionMode != null) {
            mediaItem.toggleSelected();
            activeActionMode.invalidate();
            adapter.notifyDataSetChanged();
        } else {
            LibraryFragment libraryFragment = (LibraryFragment) getParentFragment();
            switch (mediaItem.getType()) {
                case TRACK:
                    ((BaseActivity) getActivity()).showPage(1);
                    // Puts every track of the adapter in the queue and starts at the tapped
                    // track's index from getTrackIndexAt, rather than at the raw grid position.
                    PlaybackQueue.getInstance().replaceTracks
                            (((TrackAdapter) adapter).getAllItems(), true);
                    PlaybackQueue.getInstance().playAt(adapter.getTrackIndexAt(position));
                    break;
                case ARTIST:
                    Artist artist = (Artist) mediaItem;
                    libraryFragment.showDetailFragment(AbstractLibraryFragment.newInstance(getActivity(),
                            AbstractLibraryFragment.ListSource.artistSource(artist.getArtistIds(), artist.getTitle())),
                            12, true);
                    break;
                case GENRE:
                    Genre genre = (Genre) mediaItem;
                    libraryFragment.showDetailFragment(AbstractLibraryFragment.newInstance(getActivity(),
                            AbstractLibraryFragment.ListSource.genreSource(genre.getId(), genre.getTitle())),
                            12, true);
                    break;
                case PLAYLIST:
                    // Tapping a playlist has no effect here.
                    break;
                case FOLDER:
                    Folder folder = (Folder) mediaItem;
                    if (folder.isDirectory()) {
                        // Saves the tapped directory as the last folder before reloading, because
                        // createLoader reads that preference to decide which folder to list.
                        MainApp.getPreferences().edit()
                                .putString("pref_key_last_folder", folder.getPath())
                                .apply();
                        reloadLibrary();
                    } else {
                        try {
                            // A file is opened by passing its parent directory's canonical path as
                            // a Uri, together with the file's track index, to UriLoadTask.
                            // getCanonicalPath can throw IOException, and a file without a parent
                            // gives a null parent and so a NullPointerException. Both are caught
                            // and only printed.
                            Uri uri = Uri.parse(new File(folder.getPath()).getParentFile().getCanonicalPath());
                            new UriLoadTask(getActivity(), adapter.getTrackIndexAt(position))
                                    .execute(uri);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the same header-row offset as onItemClick, so both handlers index the same adapter
        // item.
        position -= gridView.getHeaderViewCount() * gridView.getNumColumns();

        Adapter wrapperAdapter = parent.getAdapter();
        selectedAdapter = wrapperAdapter instanceof HeaderGridView.HeaderAdapterWrapper ?
                (ItemListAdapter<?>) ((HeaderGridView.HeaderAdapterWrapper) wrapperAdapter).getWrappedAdapter() :
                (ItemListAdapter<?>) wrapperAdapter;
        MediaItem mediaItem = selectedAdapter.getItemAt(position);

        // The first long press selects the item and starts the action mode. Later long presses
        // toggle items like plain taps do. Returning true consumes the event, so no click follows
        // it.
        if (activeActionMode == null) {
            mediaItem.setSelected(true);
            selectedAdapter.notifyDataSetChanged();
            ((BaseActivity) getActivity()).startSupportActionMode(this);
        } else {
            mediaItem.toggleSelected();
            activeActionMode.invalidate();
            selectedAdapter.notifyDataSetChanged();
        }

        return true;
    }

    @Override
    public void enableActionMode() {
        super.enableActionMode();
        updateActionBar();

        final Bundle arguments = getArguments();
        if (arguments != null) {
            loaderId = arguments.getInt(loaderIdKey, 0);
        }

        if (loaderId <= 0 || loading || !isAdded() || gridView.getAdapter() != null) {
            return;
        }

        loading = true;

        if (getLoaderManager().getLoader(loaderId) == null) {
            getLoaderManager().initLoader(loaderId, getArguments(), this);
        } else {
            getLoaderManager().restartLoader(loaderId, getArguments(), this);
        }
    }

    @Override
    public void disableActionMode() {
        super.disableActionMode();

        // Drops a load that is still running and clears the flag, so the next enableActionMode can
        // start a fresh one.
        if (loading) {
            getLoaderManager().destroyLoader(loaderId);
            loading = false;
        }
    }

    private void updateActionBar() {
        // Changes the action bar only while the fragment is attached and actionModeActive is set.
        if (!isAdded() || !actionModeActive) {
            return;
        }

        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(null);

        ((BaseActivity) getActivity()).setToolbarElevated(gridView != null && gridView.getFirstVisiblePosition() > 0);

        // Makes the activity rebuild its options menu, so the menu handled in
        // onOptionsItemSelected matches this fragment's state.
        getActivity().invalidateOptionsMenu();

        // Sets the title from the loader id. An id outside 41755–41759 leaves the current title
        // unchanged.
        switch (loaderId) {
            case 41755:
                ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.tracks_button);
                break;
            case 41756:
                ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.artists_button);
                break;
            case 41757:
                ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.genres_button);
                break;
            case 41758:
                ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.playlists_button);
                break;
            case 41759:
                ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.folders_button);
                break;
        }
    }

    @Override
    public void loadContent(ContentType contentType) {
        switch (contentType) {
            case PLAYLISTS:
                // Only the playlist loader reacts, and only to playlist changes. Every other
                // content type is ignored.
                if (loaderId == 41758) {
                    reloadLibrary();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void markForRefresh() {
        super.markForRefresh();
        // Resets the shared position so the next load and the current grid both start at the top.
        savedPosition = 0;
        if (gridView != null) {
            gridView.setSelection(0);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Four bottom bar buttons are bound to the adapter and mode as they are at creation time,
        // in the order play, add next, add to end, add to playlist. pushState saves the previous
        // bar so popState in onDestroyActionMode can restore it.
        mode.setTag(true);
        BottomBarButton addPlayNextButton = new BottomBarButton(R.drawable.bottombar_add_next,
                new GridAddNextClickListener(this, selectedAdapter, mode));
        BottomBarButton addPlayLastButton = new BottomBarButton(R.drawable.bottombar_add_end,
                new GridAddToQueueClickListener(this, selectedAdapter, mode));
        BottomBarButton insertPlaylistButton = new BottomBarButton(R.drawable.bottombar_add_playlist,
                new GridInsertIntoPlaylistClickListener(this, selectedAdapter, mode));
        BottomBarButton playButton = new BottomBarButton(R.drawable.ic_menu_play_clip,
                new GridInsertAndPlayClickListener(this, selectedAdapter, mode));
        ArrayList<BottomBarButton> buttons = new ArrayList<>();
        buttons.add(playButton);
        buttons.add(addPlayNextButton);
        buttons.add(addPlayLastButton);
        buttons.add(insertPlaylistButton);
        BottomBarFragment.pushState(getActivity());
        BottomBarFragment.setButtons(getActivity(), buttons);
        // Publishing the mode here switches taps in onItemClick and onItemLongClick to selection
        // toggling.
        activeActionMode = mode;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns false until the mode has been recorded and an adapter chosen. This covers
        // invalidate calls made before or after the mode's lifetime.
        if (!isAdded() || activeActionMode == null || selectedAdapter == null) {
            return false;
        }

        int selectedCount = selectedAdapter.getSelectedCount();
        activeActionMode.setTitle(getString(R.string.actionmode_nselected, selectedCount));

        // The menu is rebuilt from scratch on each invalidate, so removing items cannot build up
        // across calls.
        menu.clear();
        MenuInflater inflater = mode.getMenuInflater();
        if (selectedCount > 0) {
            if (loaderId == 41758) {
                inflater.inflate(R.menu.library_action_mode_playlists, menu);
                // With several playlists selected, edit is removed, and delete is removed as well
                // if any selected playlist has a negative id.
                if (selectedCount != 1) {
                    final List<?> playlists = selectedAdapter.getSelectedItems();
                    // special playlists have negative ids and cannot be deleted
                    boolean hasSpecial = false;
                    if (playlists != null) {
                        for (Object p : playlists) {
                            if (((Playlist) p).getId() < 0) {
                                hasSpecial = true;
                                break;
                            }
                        }
                    }
                    menu.removeItem(R.id.item_edit);
                    if (hasSpecial) {
                        menu.removeItem(R.id.item_delete);
                    }
                } else {
                    final List<?> playlists = selectedAdapter.getSelectedItems();
                    // With exactly one playlist selected, delete and edit are removed when its id
                    // is -1 or -2.
                    if (playlists != null && playlists.size() == 1 && (((Playlist) playlists.get(0)).getId() == -2
                            || ((Playlist) playlists.get(0)).getId() == -1)) {
                        menu.removeItem(R.id.item_delete);
                        menu.removeItem(R.id.item_edit);
                    }
                }
            } else {
                inflater.inflate(R.menu.library_action_mode, menu);
                // Genres can be edited only one at a time, so edit is removed for any selection
                // size other than 1.
                if (loaderId == 41757 && selectedCount != 1) {
                    menu.removeItem(R.id.item_edit);
                }
            }
        } else {
            // With nothing selected, only the single menu is shown.
            inflater.inflate(R.menu.library_action_mode_single, menu);
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (!actionModeActive) {
            return false;
        }
        switch (item.getItemId()) {
            case R.id.item_delete:
                switch (loaderId) {
                    case 41758:
                        // Deletion results are ANDed together, so one failed playlist shows the
                        // error toast and keeps all selected items in the adapter. Other loaders
                        // have no delete handling, but the mode still finishes.
                        boolean success = true;
                        for (Playlist p : ((PlaylistAdapter) selectedAdapter).getSelectedItems()) {
                            success &= Playlists.deletePlaylist(getActivity(), p.getId());
                        }
                        if (success) {
                            selectedAdapter.removeSelected();
                            Toast.makeText(getActivity(),
                                    selectedAdapter.getSelectedCount() == 1 ? R.string.playlist_deleted :
                                            R.string.playlists_deleted, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.delete_error, Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        break;
                }
                mode.finish();
                break;
            case R.id.item_edit:
                if (selectedAdapter != null) {
                    switch (loaderId) {
                        case 41755:
                            List<Track> tracks = selectedAdapter.getSelectedTracks();
                            if (tracks != null && tracks.size() > 0) {
                                // Show track info editor dialog
                                EditTrackDialogFragment editor = new EditTrackDialogFragment();
                                Bundle bundle = new Bundle();
                                // Passes the selected tracks to the editor as a Serializable
                                // argument; the tracks are read again here rather than reusing the
                                // local list.
                                bundle.putSerializable(EditTrackDialogFragment.trackListKey, (Serializable) selectedAdapter.getSelectedTracks());
                                editor.setArguments(bundle);
                                editor.show(getFragmentManager(), "track_editor_dialog_fragment");
                            }
                            break;
                        case 41756:
                            FragmentManager fragmentManager = getChildFragmentManager();
                            RenameArtistDialog artistDialog = new RenameArtistDialog();
                            List<?> artists = selectedAdapter.getSelectedItems();
                            if (artists != null && artists.size() == 1) {
                                final Artist artist = (Artist) artists.get(0);
                                Bundle args = new Bundle();
                                args.putString(RenameArtistDialog.ARTIST_NAME_KEY, artist.getTitle());
                                // Renames using only the first artist id, even though an artist
                                // holds a list of ids.
                                args.putLong(RenameArtistDialog.ARTIST_ID_KEY, artist.getArtistIds().get(0));
                                artistDialog.setArguments(args);
                                artistDialog.show(fragmentManager, "fragment_dialog_rename_artist");
                            }
                            break;
                        case 41757:
                            fragmentManager = getChildFragmentManager();
                            RenameGenreDialog genreDialog = new RenameGenreDialog();
                            List<?> genres = selectedAdapter.getSelectedItems();
                            if (genres != null && genres.size() == 1) {
                                final Genre genre = (Genre) genres.get(0);
                                Bundle args = new Bundle();
                                args.putString(RenameGenreDialog.GENRE_NAME_KEY, genre.getTitle());
                                args.putLong(RenameGenreDialog.GENRE_ID_KEY, genre.getId());
                                genreDialog.setArguments(args);
                                genreDialog.show(fragmentManager, "fragment_dialog_rename_genre");
                            }
                            break;
                        case 41758:
                            fragmentManager = getChildFragmentManager();
                            RenamePlaylistDialog playlistDialog = new RenamePlaylistDialog();
                            List<?> playlists = selectedAdapter.getSelectedItems();
                            if (playlists != null && playlists.size() == 1) {
                                final Playlist playlist = (Playlist) playlists.get(0);
                                Bundle args = new Bundle();
                                args.putString(RenamePlaylistDialog.PLAYLIST_NAME_KEY, playlist.getTitle());
                                args.putLong(RenamePlaylistDialog.PLAYLIST_ID_KEY, playlist.getId());
                                playlistDialog.setArguments(args);
                                playlistDialog.show(fragmentManager, "fragment_dialog_rename_playlist");
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Every edit branch ends the mode, including the ones that open no dialog because
                // the selection size was wrong.
                mode.finish();
                break;
            case R.id.item_share:
                List<Track> tracks = selectedAdapter.getSelectedTracks();
                if (tracks != null && tracks.size() > 0) {
                    final ArrayList<Uri> uris = new ArrayList<>();
                    for (Track t : tracks) {
                        // Each track is shared as a media store content URI built from its audio
                        // id, not as a file path.
                        uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, t.getAudioId()));
                    }
                    AndroidUtils.shareFiles(getActivity(), uris);
                }
                mode.finish();
                break;
            case R.id.item_selectall:
                // Select all keeps the mode open and refreshes it, so the title shows the new
                // count.
                selectedAdapter.selectAll();
                activeActionMode.invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears selection state only while the fragment is attached and an adapter was set.
        // popState and the reset of the static mode happen in every case, so the bottom bar and
        // click behaviour are always restored.
        if (isAdded() && selectedAdapter != null) {
            ((BaseActivity) getActivity()).onActionModeFinished();
            selectedAdapter.clearSelection();
            selectedAdapter = null;
        }
        BottomBarFragment.popState(getActivity());
        activeActionMode = null;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The grid is this fragment's only scroll source, so events from any other view are
        // ignored.
        if (view.getId() != gridView.getId()) {
            return;
        }

        // shift and fade the header as the grid scrolls
        if (firstVisibleItem == 0 && listHeader != null) {
            // Parallax applies only while the first row is the header row. Later rows leave the
            // header where it was last placed.
            View firstChild = view.getChildAt(firstVisibleItem);

            if (firstChild != null) {
                final int top = -firstChild.getTop();
                final int firstViewPos = view.getFirstVisiblePosition();
                final int rowHeight = firstChild.getHeight();

                final int listPadding = gridView.getPaddingTop();

                // With firstVisibleItem 0, firstViewPos is 0, so scrollY = -top + padding. For a
                // child top of -40 and padding 24, scrollY is 64, the header moves down 32 px, and
                // with a 200 px header the alpha is 1 - 64/100 = 0.36.
                final int scrollY = top + (firstViewPos * rowHeight) + (listPadding);
                listHeader.setTranslationY(scrollY >> 1);
                listHeader.setAlpha(1f - Math.min(1f, scrollY / (listHeader.getMeasuredHeight() * 0.5f)));
            }
        }

        final int lastVisibleItem = gridView.getLastVisiblePosition();

        // Hides the tab bar when the last visible position grows and the grid is past its first
        // item, and shows it when the position shrinks. An unchanged position leaves the bar as it
        // is.
        if (lastVisibleItem > lastVisiblePosition && firstVisibleItem > 0) {
            ((BaseActivity) getActivity()).hideTabBar();
        } else if (lastVisibleItem < lastVisiblePosition) {
            ((BaseActivity) getActivity()).showTabBar();
        }

        ((BaseActivity) getActivity()).setToolbarElevated(firstVisibleItem > 1);

        // Stored for the comparison on the next scroll event.
        lastVisiblePosition = lastVisibleItem;

    }

    /**
     * Watches the media store URIs registered in onLoadFinished and reloads the grid when they
     * change.
     */
    class LibraryObserver extends ContentObserver {
        final LibraryGridFragment gridFragment = LibraryGridFragment.this;

        public LibraryObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument form delegates, so both callback versions take the same path.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The view is checked because the callback can arrive after the view is gone. Posting
            // to the view moves reloadLibrary onto the UI thread, as the observer was built
            // without a Handler.
            if (getView() != null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        reloadLibrary();
                    }
                });
            }
        }
    }
}
