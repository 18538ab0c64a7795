/*
 * Shows every album from the media store in a grid with one parallax header, and opens an album's
 * details on click. A long-click or menu item starts an action mode whose bottom-bar buttons and
 * menu act on the selected albums. onViewCreated reads the loader id from the arguments, and
 * onResume or enableActionMode start that loader. onLoadFinished builds an AlbumAdapter stored per
 * loader id, adds the header, and wires the click listeners. A ContentObserver, registered on the
 * first album delivery, posts a refresh to the view when albums change. The static actionMode and
 * savedScrollPosition are shared by all instances, and the loading flag keeps a load from starting
 * twice.
 */
package com.sysatra.lithiumplayer.albums;

import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.adapters.AlbumAdapter;
import com.sysatra.lithiumplayer.adapters.ItemListAdapter;
import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.fragments.LibraryFragment;
import com.sysatra.lithiumplayer.library.AbstractLibraryFragment;
import com.sysatra.lithiumplayer.library.BaseLibraryFragment;
import com.sysatra.lithiumplayer.loader.MediaLoaders;
import com.sysatra.lithiumplayer.model.Album;
import com.sysatra.lithiumplayer.model.MediaItem;
import com.sysatra.lithiumplayer.model.MediaList;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.ui.bottombar.BottomBarButton;
import com.sysatra.lithiumplayer.ui.bottombar.BottomBarFragment;
import com.sysatra.lithiumplayer.ui.dialogs.EditAlbumDialog;
import com.sysatra.lithiumplayer.util.AndroidUtils;
import com.sysatra.lithiumplayer.util.DisplayUtils;
import com.sysatra.lithiumplayer.util.FormatUtils;
import com.sysatra.lithiumplayer.views.HeaderGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlbumsFragment
        extends BaseLibraryFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, ActionMode.Callback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, Serializable {
    /**
     * Argument key for the loader id. onViewCreated reads it with a default of 0, and an id of 0
     * means onResume starts no loader.
     */
    public static final String LOADER_ID_KEY = AlbumsFragment.class.getSimpleName() + ".key_loader_id";
    /**
     * Static, so it outlives the fragment instance. onPause writes the first visible position,
     * onLoadFinished scrolls back to it, and markForRefresh resets it to 0.
     */
    public static int savedScrollPosition;
    /**
     * Static, so it is shared across instances. onCreateActionMode sets it and onDestroyActionMode
     * clears it. While it is non-null, taps toggle selection instead of opening an album.
     */
    private static ActionMode actionMode = null;
    HeaderGridView gridView;
    /**
     * The adapter the action mode acts on. It is assigned before startSupportActionMode so that
     * onCreateActionMode can pass it to the bottom-bar listeners, and onDestroyActionMode sets it
     * back to null.
     */
    ItemListAdapter<?> activeAdapter;
    /**
     * Created on the first successful load and keyed by loader id; menu_item_playall reads the
     * entry for loaderId.
     */
    private SparseArray<ItemListAdapter<?>> adapters;
    private AlbumsObserver observer;
    private View headerView;
    private int loaderId = 0;
    private int lastVisibleIndex = 0;
    /**
     * Set when a loader is started and cleared by onLoadFinished, onLoaderReset or
     * disableActionMode. onResume, enableActionMode and restartLoader skip starting another load
     * while it is true.
     */
    private boolean loading = false;
    private View.OnTouchListener touchListener = new FragmentTouchListener(this);

    public AlbumsFragment() {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        return createAlbumLoader(loaderId, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // With a null Handler, ContentObserver delivers onChange on a binder thread, so the
        // observer posts its work to the view instead of touching the UI itself.
        observer =
                new AlbumsObserver(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // When a refresh is pending, the position is dropped so the reloaded grid starts at the
        // top.
        boolean restore = gridView != null && !needsRefresh;
        savedScrollPosition = restore ? gridView.getFirstVisiblePosition() : 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onLoadFinished, so album changes stop reaching a destroyed
        // fragment.
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.library_gridfragment, container, false);


        gridView = (HeaderGridView)v.findViewById(R.id.gridView1);
        gridView.setSelector(R.drawable.selector_list);
        gridView.setDrawSelectorOnTop(true);

        // Pushes the grid below the status bar only when the top padding is smaller than the bar.
        // For example, padding 8 with a 24 px bar becomes 32, while padding of 24 or more stays
        // unchanged.
        if (gridView.getPaddingTop() < DisplayUtils.getStatusBarHeight(getActivity())) {
            gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop() +
                    DisplayUtils.getStatusBarHeight(getActivity()), gridView.getPaddingRight(),
                    gridView.getPaddingBottom());

        }
        gridView.setOnTouchListener(touchListener);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        gridView.setOnScrollListener(this);
        // Only a positive loader id starts anything. initLoader creates the loader when the
        // manager has none for the id; otherwise restartLoader discards the old result and queries
        // again.
        if (!loading) {
            loading = true;
            if (loaderId > 0)
                if (getLoaderManager().getLoader(loaderId) == null)
                    getLoaderManager().initLoader(loaderId, getArguments(), this);
                else
                    getLoaderManager().restartLoader(loaderId, getArguments(), this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // Runs before onResume in the fragment lifecycle, so loaderId is set before onResume uses
        // it.
        if (args != null)
            loaderId = args.getInt(LOADER_ID_KEY, 0);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        getView().findViewById(R.id.progressBar1).setVisibility(View.GONE);
        loading = false;
        // A missing loader or a null, closed or empty cursor shows the empty text and leaves the
        // grid and its adapter untouched.
        if (loader == null || cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
            getView().findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
        } else {
            updateActionBar();
            // Fast scroll turns on at 20 albums: 19 rows leave it off and 20 turn it on.
            gridView.setFastScrollEnabled(cursor.getCount() >= 20);
            ((BaseActivity)getActivity()).updateLibraryTabIcon(loader.getId());
            if (adapters == null)
                adapters = new SparseArray<>();
            ItemListAdapter<?> adapter = adapters.get(loader.getId());
            switch (loader.getId()) {
                // Only loader id 62933 builds an adapter. For any other id, adapter stays as
                // stored, which is null on a first load, and the setSelectedIndex call below would
                // then fail.
                case 62933:
                    // From the first album delivery on, album changes in the media store reach the
                    // observer; registered once, while no adapter is stored yet.
                    if (adapter == null) getActivity().getContentResolver().registerContentObserver(
                            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, false, observer);
                    // Every delivery builds a fresh adapter from the cursor and replaces the
                    // stored one, so earlier selections are not carried over.
                    adapter = new AlbumAdapter(getActivity(), MediaList.fromCursor(cursor, MediaItem.MediaType.ALBUM));
                    break;

            }
            adapters.put(loader.getId(), adapter);
            //Header in jedem Fall derselbe, d. h. nur einmal einfügen
            if (headerView == null) {
                headerView = LayoutInflater.from(getActivity()).
                        inflate(R.layout.library_listheader, gridView, false);
                headerView.setEnabled(false);
                headerView.setFocusable(true);
                headerView.setActivated(false);
                headerView.setSelected(true);
                gridView.addHeaderView(headerView);
            }
            TextView headerText = (TextView)headerView.findViewById(R.id.lvheader);
            headerText.setText(R.string.albums_button);
            FormatUtils.setTypeface(headerText, FormatUtils.FontFace.ROBOTO_THIN);
            // Sets the selected index to -(header count + 1), for example -2 with one header, a
            // value no grid position reaches.
            adapter.setSelectedIndex(-(gridView.getHeaderViewCount() + 1));

            gridView.setAdapter(adapter);
            gridView.setVisibility(View.VISIBLE);
            if (savedScrollPosition >= 0)
                gridView.setSelection(savedScrollPosition);
            // The click listeners are attached only after data arrives, so taps on the grid before
            // the first load do nothing.
            gridView.setOnItemClickListener(this);
            gridView.setOnItemLongClickListener(this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        loading = false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The header fills a whole row of getNumColumns cells, so that many cells are subtracted.
        // With one header and 3 columns, grid position 5 becomes album index 2.
        position = position - gridView.getHeaderViewCount() * gridView.getNumColumns();
        ItemListAdapter<?> adapter;
        // With headers added, the grid holds a HeaderAdapterWrapper, so the ItemListAdapter has to
        // be unwrapped before getItemAt can be used.
        if (adapterView.getAdapter() instanceof HeaderGridView.HeaderAdapterWrapper)
            adapter = (ItemListAdapter)((HeaderGridView.HeaderAdapterWrapper)adapterView.
                    getAdapter()).getWrappedAdapter();
        else adapter = (ItemListAdapter)adapterView.getAdapter();
        MediaItem item = adapter.getItemAt(position);
        // In action mode a tap toggles selection, and invalidate re-runs onPrepareActionMode to
        // update the count in the title and the menu.
        if (actionMode != null) {
            item.toggleSelected();
            actionMode.invalidate();
            adapter.notifyDataSetChanged();
        } else {
            // Outside action mode, the album's ids and title form the list source for the detail
            // fragment that the parent LibraryFragment shows.
            Album album = (Album)item;
            ((LibraryFragment)getParentFragment()).showDetailFragment(LibraryDetailsFragment.
                    newInstance(getActivity(), AbstractLibraryFragment.ListSource.
                            albumSource(album.getAlbumIds(), album.getTitle())), 12, true);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Same header-row offset as in onItemClick.
        position = position - gridView.getHeaderViewCount() * gridView.getNumColumns();
        if (adapterView.getAdapter() instanceof HeaderGridView.HeaderAdapterWrapper)
            activeAdapter = (ItemListAdapter)((HeaderGridView.HeaderAdapterWrapper)adapterView.
                    getAdapter()).getWrappedAdapter();
        else activeAdapter = (ItemListAdapter)adapterView.getAdapter();
        MediaItem item = activeAdapter.getItemAt(position);
        // The first long-click selects the item and starts the action mode. Later long-clicks only
        // toggle, like a tap.
        if (actionMode == null) {
            item.setSelected(true);
            activeAdapter.notifyDataSetChanged();
            ((BaseActivity)getActivity()).startSupportActionMode(this);
        } else {
            item.toggleSelected();
            actionMode.invalidate();
            activeAdapter.notifyDataSetChanged();
        }
        // Returning true consumes the long-click, so no onItemClick follows it.
        return true;
    }

    @Override
    public void enableActionMode() {
        super.enableActionMode();

        // Refreshes the action bar and options menu, and starts the album load if the grid has no
        // adapter yet and no load is running.
        if (isAdded()) {
            updateActionBar();
            getActivity().invalidateOptionsMenu();
            if (!loading && gridView.getAdapter() == null) {
                loading = true;
                if (loaderId > 0)
                    if (getLoaderManager().getLoader(loaderId) == null)
                        getLoaderManager().initLoader(loaderId, getArguments(), this);
                    else
                        getLoaderManager().restartLoader(loaderId, getArguments(), this);
            }
        }
    }

    @Override
    public void disableActionMode() {
        super.disableActionMode();
        // Destroying the loader cancels its delivery, so onLoadFinished won't clear loading; it is
        // cleared here instead.
        if (loading) {
            loading = false;
            getLoaderManager().destroyLoader(loaderId);
        }
    }

    private void updateActionBar() {
        // Acts only while attached and while actionModeActive is set. It sets the albums title
        // with no up button or subtitle, and raises the toolbar once the grid is scrolled past its
        // first position.
        if (isAdded() && actionModeActive) {
            ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.albums_button);
            ((ActionBarActivity)getActivity()).getSupportActionBar().
                    setDisplayHomeAsUpEnabled(false);
            ((ActionBarActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
            ((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(null);
            ((BaseActivity) getActivity()).
                    setToolbarElevated(gridView != null &&
                            gridView.getFirstVisiblePosition() > 0);
        }
    }

    @Override
    public void loadContent(BaseLibraryFragment.ContentType type) { }

    @Override
    public void markForRefresh() {
        super.markForRefresh();
        // Dropping the saved position means the next onLoadFinished does not scroll back down.
        savedScrollPosition = 0;
        if (gridView != null)
            gridView.setSelection(0);
    }

    /**
     * Hides the grid behind the progress bar. It then destroys any existing loader before
     * initLoader, because initLoader on a live loader would reuse its cached cursor instead of
     * querying again.
     */
    final void restartLoader() {
        if (!loading) {
            if (getView() != null) {
                if (gridView != null)
                    gridView.setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.empty_text).setVisibility(View.GONE);
            }
            if (getLoaderManager().getLoader(loaderId) != null)
                getLoaderManager().destroyLoader(loaderId);
            getLoaderManager().initLoader(loaderId, getArguments(), this);
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) { }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Only the album grid drives the header, tab bar and toolbar.
        if (absListView.getId() == gridView.getId()) {
            // A parallax header while the first row is visible: scrollY is the padding minus the
            // first child's top. With padding 24 and top -16, scrollY is 40. The header then moves
            // 20 px, and with a measured height of 160 its alpha is 1 - 40/80 = 0.5. It is fully
            // transparent from 80 px on.
            if (firstVisibleItem == 0 && headerView != null) {
                View child = absListView.getChildAt(firstVisibleItem);
                if (child != null) {
                    int top = -child.getTop();
                    int scrollY =
                            child.getHeight() * absListView.getFirstVisiblePosition() + top +
                                    gridView.getPaddingTop();
                    headerView.setTranslationY(scrollY >> 1);
                    headerView.setAlpha(1f - Math.min(1f, scrollY /
                            (headerView.getMeasuredHeight() * 0.5f)));
                }
            }
            // A growing last visible position past the first item means scrolling down, which
            // hides the tab bar. A shrinking one shows it again. The toolbar is raised while the
            // first visible position is above 1.
            int lastVisibleItem = gridView.getLastVisiblePosition();
            if (lastVisibleItem > lastVisibleIndex && firstVisibleItem > 0) {
                ((BaseActivity) getActivity()).hideTabBar();
            } else if (lastVisibleItem < lastVisibleIndex) {
                ((BaseActivity) getActivity()).showTabBar();
            }
            ((BaseActivity)getActivity()).setToolbarElevated(firstVisibleItem > 1);
            // Stored so the next onScroll can compare against it and tell the scroll direction.
            lastVisibleIndex = lastVisibleItem;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The bottom-bar listeners act only on a mode whose tag is this Boolean.TRUE.
        mode.setTag(Boolean.TRUE);
        // The grid's listeners, acting on the selected albums' tracks.
        BottomBarButton next = new BottomBarButton(R.drawable.bottombar_add_next, new GridAddNextClickListener(this, activeAdapter, mode));
        BottomBarButton queue = new BottomBarButton(R.drawable.bottombar_add_end, new GridAddToQueueClickListener(this, activeAdapter, mode));
        BottomBarButton playlist = new BottomBarButton(R.drawable.bottombar_add_playlist, new GridInsertIntoPlaylistClickListener(this, activeAdapter, mode));
        BottomBarButton play = new BottomBarButton(R.drawable.icon_pager_player_icon, new GridInsertAndPlayClickListener(this, activeAdapter, mode));
        // The buttons appear in this order: play, add next, add to end, add to playlist.
        ArrayList<BottomBarButton> buttons = new ArrayList<>();
        buttons.add(play);
        buttons.add(next);
        buttons.add(queue);
        buttons.add(playlist);
        // pushState saves the current bottom bar before the buttons are replaced; popState in
        // onDestroyActionMode restores it.
        BottomBarFragment.pushState(getActivity());
        BottomBarFragment.setButtons(getActivity(), buttons);

        actionMode = mode;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // The parameter hides the static field, so this checks the mode being prepared. It returns
        // false until an adapter has been chosen.
        if (actionMode == null || activeAdapter == null)
            return false;
        int selectedCount = activeAdapter.getSelectedCount();
        actionMode.setTitle(getString(R.string.actionmode_nselected, selectedCount));

        menu.clear();
        MenuInflater inf = actionMode.getMenuInflater();
        // The menu follows the selection count: exactly one album inflates the single-album menu,
        // two or more the general menu, and none the single menu.
        if (selectedCount > 0)
            inf.inflate(selectedCount == 1 ? R.menu.library_action_mode_singlealbum :
                R.menu.library_action_mode, menu);
        else
            inf.inflate(R.menu.library_action_mode_single, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // Items are handled only while actionModeActive is set; otherwise returning false leaves
        // the click unhandled.
        if (actionModeActive) {
            List<?> items;
            switch (menuItem.getItemId()) {
                case R.id.item_selectall:
                    activeAdapter.selectAll();
                    // Uses the static field, which onCreateActionMode set to this same mode, so
                    // the title and menu are recomputed for the new selection.
                    this.actionMode.invalidate();
                    break;
                case R.id.item_edit:
                    FragmentManager manager =
                            getFragmentManager();
                    EditAlbumDialog editAlbumDialog = new EditAlbumDialog();
                    Album album;
                    items = activeAdapter.getSelectedItems();
                    // Edit needs exactly one selected album, whose artist, title and first album
                    // id become the dialog arguments. The mode finishes whether or not the dialog
                    // opened.
                    if (items != null && items.size() == 1) {
                        album = (Album)items.get(0);
                        Bundle args = new Bundle();
                        args.putString(EditAlbumDialog.ARTIST_NAME_KEY, album.getArtist());
                        args.putString(EditAlbumDialog.ALBUM_NAME_KEY, album.getTitle());
                        args.putLong(EditAlbumDialog.ALBUM_ID_KEY, album.getFirstAlbumId());
                        editAlbumDialog.setArguments(args);
                        editAlbumDialog.show(manager, "editalbumdialog");
                    }
                    actionMode.finish();
                    break;
                case R.id.item_share:
                    // Share expands the selected albums into their tracks and builds one media
                    // store URI per audio id. For example, id 42 becomes the external audio media
                    // URI with /42 appended.
                    items = activeAdapter.getSelectedTracks();
                    if (items != null && items.size() > 0) {
                        Uri      uri;
                        ArrayList<Uri> uriList = new ArrayList<>();
                        for (Object o : items) {
                            uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    ((Track)o).getAudioId());
                            uriList.add(uri);
                        }
                        AndroidUtils.shareFiles(getActivity(), uriList);
                    }
                    actionMode.finish();
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // The activity callback and selection clearing run only while attached and with an
        // adapter. The bottom-bar pop and the static reset always run, which keeps them paired
        // with onCreateActionMode.
        if (isAdded() && activeAdapter != null) {
            ((BaseActivity)getActivity()).onActionModeFinished();
            activeAdapter.clearSelection();
            activeAdapter = null;
        }
        BottomBarFragment.popState(getActivity());
        this.actionMode = null;
    }

    public android.support.v4.content.AsyncTaskLoader<Cursor> createAlbumLoader(int loaderId, Bundle args) {
        // The loader type is always ALL_ALBUMS. The id only keys the loader inside LoaderManager.
        return MediaLoaders.createLoader(getActivity(), MediaLoaders.LoaderType.ALL_ALBUMS, args);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu items are handled only while actionModeActive is set; anything else goes to
        // the superclass.
        if (actionModeActive) {
            switch (item.getItemId()) {
                case R.id.menu_item_startactionmode:
                    // The adapter is picked from the grid, unwrapping the header wrapper, before
                    // the mode starts, so onCreateActionMode receives it.
                    ListAdapter adapter =
                            gridView.getAdapter();
                    if (adapter instanceof HeaderGridView.HeaderAdapterWrapper)
                        activeAdapter =
                                (ItemListAdapter)((HeaderGridView.HeaderAdapterWrapper) adapter).getWrappedAdapter();
                    else
                        activeAdapter = (ItemListAdapter)adapter;
                    ((BaseActivity)getActivity()).startSupportActionMode(this);
                    return true;
                case R.id.menu_item_playall:
                    // Replaces the queue with every track of the adapter for the current loader
                    // id, then plays from index max(0, random × size − 1), truncated. For example,
                    // 0.55 with 10 tracks gives index 4.
                    if (adapters != null && adapters.get(loaderId) != null) {
                        List<Track> tracklist = adapters.get(loaderId).getAllTracks();
                        if (tracklist != null && tracklist.size() > 0) {
                            PlaybackQueue.getInstance().replaceTracks(tracklist, true);
                            int index = (int) Math.max(0, Math.random() * tracklist.size() - 1);
                            PlaybackQueue.getInstance().playAt(index);
                        }
                    }
                    return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void invalidateItemViews(long albumId) {
        // Redraws all visible grid cells so edited album data shows without reloading.
        if (gridView != null)
            gridView.invalidateViews();
    }

    /**
     * Watches the media store album URI. Both onChange overloads end by posting an
     * AlbumsRefreshRunnable to the fragment's view, so the refresh runs on the UI thread. Once the
     * view is gone, nothing is posted.
     */
    class AlbumsObserver
            extends ContentObserver {
        /**
         * The enclosing fragment, reachable from this observer, which is the object handed to
         * AlbumsRefreshRunnable.
         */
        final AlbumsFragment albumsFragment = AlbumsFragment.this;

        public AlbumsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument callback forwards to the URI overload with a null URI, so both
            // paths share the same refresh.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (getView() != null)
                getView().post(new AlbumsRefreshRunnable(this));
        }
    }

}
