/*
 * Hosts one browsable library section (tracks, artists, playlists, genres or folders), picked by
 * the section ID passed in the arguments under KEY_LOADER_ID. The LoaderManager builds a Cursor
 * loader for that ID in createLoader. onLoadFinished then turns the cursor into a section adapter,
 * caches it per ID, registers the ContentObserver and fills the shared list header. Clicks either
 * navigate or play. Long clicks and the start-action-mode menu item put the fragment into a
 * contextual ActionMode, whose menu and bottom-bar buttons act on the items selected in
 * currentAdapter. The static activeActionMode and savedScrollPosition are shared by every
 * instance, and the loading flag keeps reloads from overlapping.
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
import android.support.v4.content.AsyncTaskLoader;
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
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.adapters.ArtistAdapter;
import com.sysatra.lithiumplayer.adapters.DirectoryListAdapter;
import com.sysatra.lithiumplayer.adapters.GenreListAdapter;
import com.sysatra.lithiumplayer.adapters.ItemListAdapter;
import com.sysatra.lithiumplayer.adapters.PlaylistAdapter;
import com.sysatra.lithiumplayer.adapters.TrackAdapter;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.data.Playlists;
import com.sysatra.lithiumplayer.data.UriLoadTask;
import com.sysatra.lithiumplayer.fragments.LibraryFragment;
import com.sysatra.lithiumplayer.library.BaseLibraryFragment;
import com.sysatra.lithiumplayer.library.AbstractLibraryFragment;
import com.sysatra.lithiumplayer.loader.FolderLoader;
import com.sysatra.lithiumplayer.loader.MediaLoaders;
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

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Main class responsible for playlist/track/artist/etc. browsing
 * Currently supported views:
 *  - Playlists
 *  - Tracks
 *  - Artists
 *  - Genres
 *  - Folders
 */
public class LibraryListFragment extends BaseLibraryFragment implements LoaderManager.LoaderCallbacks<Cursor>, ActionMode.Callback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Serializable {
	/** Loader ID key for associating this fragment with a MediaLoader **/
	public final static String KEY_LOADER_ID = LibraryListFragment.class.getSimpleName() + ".key_loader_id";

    /** Action mode currently active **/
	private static ActionMode activeActionMode = null;

    /** Current section user will browse **/
	private int sectionId = 0; // Currently viewed data type
    /** Adapter currently in contextual action mode **/
    ItemListAdapter<?> currentAdapter;
    /** Map of adapters for all data types **/
    private SparseArray<ItemListAdapter<?>> adaptersByType;

	/** Loading state to prevent making multiple requests **/
	private boolean loading = false;
    /** Scroll position restored when the list is loaded **/
    public static int savedScrollPosition = 0;
	/** Last visible position, used to detect the scroll direction for the bottom bar **/
    private int lastVisibleIndex = 0;

    /** Observer reloading the list on media store changes **/
	private LibraryObserver observer;

	/* UI Views */
	ListView listView;
	/**
	 * Inflated only on the first load that has a title and reused for every later load, so the
	 * folder header layout is used only if the Folders section loads first; onScroll fades and
	 * shifts it for the parallax effect.
	 */
	private View headerView; //Static list header


    /**
     * Delegates to createLoader, which maps the section ID to a MediaLoaders type.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        return createLoader(id, bundle);
    }

    /** Observer class for updating library on changes detected by ContentObserver **/
    class LibraryObserver extends ContentObserver {
        final LibraryListFragment listFragment = LibraryListFragment.this;

        /**
         * onCreate passes a null handler, so onChange may arrive off the UI thread; onChange
         * therefore hands the work to the view's message queue.
         */
        public LibraryObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        /**
         * Does nothing once the view is gone; otherwise it posts a ReloadRunnable built from this
         * observer, so that work runs on the UI thread.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (getView() != null) {
                getView().post(new ReloadRunnable(this));
            }
        }
    }

	/** Touch listener for the list **/
    private View.OnTouchListener touchListener = new ScrollDeltaTouchListener(this);








	/**
	 * sectionId stays 0 until onCreateView or onViewCreated reads KEY_LOADER_ID from the
	 * arguments; 0 matches no section, so onResume and enableActionMode start no load for it.
	 */
	public LibraryListFragment () {
		this.sectionId = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialize external storage content observer
		this.observer = new LibraryObserver(null);
	}
	
	@Override
	public void onPrepareOptionsMenu (Menu menu) {
		// Folders offer no multi-select: the start-action-mode item is removed here and long
		// clicks are turned off in onViewCreated and onLoadFinished.
		if (sectionId == 41759) menu.removeItem(R.id.menu_item_startactionmode); // Folders
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onPause () {
		super.onPause();
		// Kept in a static field, so the next list to load, in any instance, starts from this
		// position; a pending refresh resets it to the top.
		savedScrollPosition = (this.listView != null && !needsRefresh) ? this.listView.getFirstVisiblePosition() : 0;
	}
	
	/**
	 * The status-bar padding is added only while the top padding is below the status-bar height:
	 * with 0 padding and a 24 px bar the top padding becomes 24, while an existing 30 px padding
	 * is left as it is.
	 */
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null)
			this.sectionId = getArguments().getInt(KEY_LOADER_ID, 0);
		// Use the current library view we're actually in
		View rootView = inflater.inflate(R.layout.library_listfragment, container, false);
		this.listView = (ListView)rootView.findViewById(R.id.list);
		this.listView.setSelector(R.drawable.selector_list);
		this.listView.setDrawSelectorOnTop(true);

        // Pad to status bar height
		if (this.listView.getPaddingTop() < DisplayUtils.getStatusBarHeight(getActivity()))
			this.listView.setPadding(this.listView.getPaddingLeft(), this.listView.getPaddingTop()+DisplayUtils.getStatusBarHeight(getActivity()), this.listView.getPaddingRight(), this.listView.getPaddingBottom());
		
		return rootView;
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Reads the section ID again in case onCreateView ran without arguments, then attaches the
		// touch listener and sets long-clickability, which depends on that ID.
		if (getArguments() != null)
			this.sectionId = getArguments().getInt(KEY_LOADER_ID, 0);
		this.listView.setOnTouchListener(touchListener);

        // Folder entries can't be selected by long click
		this.listView.setLongClickable(this.sectionId != 41759);
	}
	
	@Override
	public void onDestroy () {
		super.onDestroy();
		// Unregisters the observer that onLoadFinished registered when each section first loaded.
		getActivity().getContentResolver().unregisterContentObserver(observer);
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem menuItem) {
		// Both menu items are handled only while actionModeActive is set; otherwise the item goes
		// to the base class.
		if (actionModeActive) {
			switch (menuItem.getItemId()) {
				case R.id.menu_item_startactionmode:
                    // Force action mode
					ListAdapter adapter = listView.getAdapter();
					// addHeaderView makes the ListView wrap its adapter in a
					// HeaderViewListAdapter, so the section adapter has to be unwrapped before
					// action mode can read its selection.
					if (adapter instanceof HeaderViewListAdapter)
						currentAdapter = (ItemListAdapter<?>)(((HeaderViewListAdapter)adapter).getWrappedAdapter());
					else currentAdapter = (ItemListAdapter<?>)adapter;
					((BaseActivity)getActivity()).startSupportActionMode(this);
					return true;
				case R.id.menu_item_playall:
					// Queue all tracks in list and start at a random one
					if (adaptersByType != null && adaptersByType.get(sectionId) != null) {
						List<Track> list = adaptersByType.get(sectionId).getAllTracks();
						if (list != null && list.size() > 0) {
							PlaybackQueue.getInstance().replaceTracks(list, true);
							// Fills the queue with every track in the cached adapter for this
							// section, then starts at an index drawn from Math.random, clamped at
							// zero and truncated to an int.
							int index = (int)Math.max(0, (Math.random()*list.size())-1);
							PlaybackQueue.getInstance().playAt(index);
						}
					}
					return true;
			}
		}
		return super.onOptionsItemSelected(menuItem);
	} 
	
	/**
	 * A load starts here only when there is a real section, no load is running, the fragment is
	 * attached and actionModeActive is set; initLoader is used the first time and restartLoader
	 * afterwards, so fresh data is fetched on each resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		listView.setOnScrollListener(this);

        // Make sure we have a fresh view
		if (sectionId > 0 && !loading && isAdded() && actionModeActive) {
			loading = true;
			if (getLoaderManager().getLoader(sectionId) == null)
				getLoaderManager().initLoader(sectionId, getArguments(), this);
			else getLoaderManager().restartLoader(sectionId, getArguments(), this);
		}
	}

	/**
     * Gets a Cursor loader for the given section ID
     *
     * @param id Section ID
     * @param bundle Loader arguments
     * @return AsyncTaskLoader<Cursor> for a section ID
     */
	public AsyncTaskLoader<Cursor> createLoader(int id, Bundle bundle) {
        AsyncTaskLoader<Cursor> loader;
        // Each case maps a section ID to a MediaLoaders type, as labelled beside each case.
        switch (id) {
            case 41755: // Tracks
                loader = MediaLoaders.createLoader(getActivity(), MediaLoaders.LoaderType.ALL_TRACKS, bundle);
                break;
            case 41756: // Artists
                loader = MediaLoaders.createLoader(getActivity(), MediaLoaders.LoaderType.ALL_ARTISTS, bundle);
                break;
            case 41758: // Playlists
                loader = MediaLoaders.createLoader(getActivity(), MediaLoaders.LoaderType.ALL_PLAYLISTS, bundle);
                break;
            case 41759: // Folders
                // The folder path comes from the last-visited-folder preference, falling back to
                // the external storage root, and is written into the given bundle, creating one if
                // none was passed.
                if (bundle == null) bundle = new Bundle();
                bundle.putString(FolderLoader.KEY_PATH, MainApp.getPreferences().getString("pref_key_last_folder", Environment.getExternalStorageDirectory().getAbsolutePath()));
                loader = MediaLoaders.createLoader(getActivity(), MediaLoaders.LoaderType.FOLDER, bundle);
                break;
            case 41757: // Genres
                loader = MediaLoaders.createLoader(getActivity(), MediaLoaders.LoaderType.ALL_GENRES, bundle);
                break;
            // IDs that match no case load all tracks.
            default:
                // Fail gracefully
                loader = MediaLoaders.createLoader(getActivity(), MediaLoaders.LoaderType.ALL_TRACKS, bundle);
                break;
        }
        return loader;
    }

	/**
	 * Hides the progress bar and clears loading first, so that a later reload can start even when
	 * this result turns out to be empty.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		getView().findViewById(R.id.progressBar1).setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		// An empty or closed cursor shows the empty text, except in the Playlists section: there
		// zero rows still go on to build an adapter, because the special playlists are added on
		// top.
		loading = false;

        // Check for valid data before trying anything
		if (loader == null || data == null || data.isClosed() || (data.getCount() == 0 && loader.getId() != 41758))
			getView().findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
		else {
            // We have something!
			updateActionBar();
			((BaseActivity)getActivity()).updateLibraryTabIcon(loader.getId());
			// Fast scroll is turned on only for lists of 20 or more rows.
			listView.setFastScrollEnabled(data.getCount() >= 20);

            // Get section adapter for given data type
			ItemListAdapter<?> adapter;
			String title = null;
			// Adapters are cached by loader ID, and each load replaces the cached adapter for its
			// section.
			if (adaptersByType == null)
				adaptersByType = new SparseArray<>();
			adapter = adaptersByType.get(loader.getId());
			
			switch (loader.getId()) {
				case 41755: // Tracks
					title = getString(R.string.tracks_button);
					// The observer is registered only when no adapter is cached yet for this ID,
					// that is on the section's first load in this fragment, so reloads do not
					// register it again.
					if (adapter == null) getActivity().getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, observer);
					adapter = new TrackAdapter(getActivity(), MediaList.fromCursor(data, MediaItem.MediaType.TRACK));
					break;
				case 41756: // Artists
					title = getString(R.string.artists_button);
					if (adapter == null) getActivity().getContentResolver().registerContentObserver(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, false, observer);
					adapter = new ArtistAdapter(getActivity(), MediaList.fromCursor(data, MediaItem.MediaType.ARTIST));
					break;
				case 41758: // Playlists
					title = getString(R.string.playlists_header);
					if (adapter == null) getActivity().getContentResolver().registerContentObserver(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, false, observer);
					adapter = new PlaylistAdapter(getActivity(), MediaList.fromCursor(data, MediaItem.MediaType.PLAYLIST));

                    // Add special playlists to adapter
                    // Recently added placeholder
                    Playlist lastAddedPlaylist = new Playlist();
                    // Each special playlist is inserted at index 0, so the final order is
                    // favourites, streams, last added, followed by the rows from the cursor.
                    lastAddedPlaylist.setPlaylistType(Playlist.PlaylistType.SPECIAL_LAST_ADDED);
                    ((PlaylistAdapter) adapter).insert(lastAddedPlaylist, 0);

                    Playlist streamsPlaylist = new Playlist();
                    streamsPlaylist.setPlaylistType(Playlist.PlaylistType.SPECIAL_STREAMS);
                    ((PlaylistAdapter) adapter).insert(streamsPlaylist, 0);

                    Playlist favouritesPlaylist = new Playlist();
                    favouritesPlaylist.setPlaylistType(Playlist.PlaylistType.SPECIAL_FAVOURITES);
                    ((PlaylistAdapter)adapter).insert(favouritesPlaylist, 0);
					break;
				case 41759: // Folders
					// The header title is the current folder's name plus "/", e.g. "Music/" for a
					// last folder of /a/b/Music.
					title = new File(MainApp.getPreferences().getString("pref_key_last_folder", Environment.getExternalStorageDirectory().getAbsolutePath())).getName()+"/";
					if (adapter == null) getActivity().getContentResolver().registerContentObserver(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, false, observer);
					adapter = new DirectoryListAdapter(getActivity(), MediaList.fromCursor(data, MediaItem.MediaType.FOLDER));
					break;
				case 41757: // Genres
					title = getString(R.string.genres_button);
					if (adapter == null) getActivity().getContentResolver().registerContentObserver(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, false, observer);
					adapter = new GenreListAdapter(getActivity(), MediaList.fromCursor(data, MediaItem.MediaType.GENRE));
					break;
			}
		
			// The cursor is closed only after the adapter for this section has been built from it.
			if (!data.isClosed())
				data.close();
			
			adaptersByType.put(loader.getId(), adapter);
			if (title != null) {
				// The header is added once; later loads only top up the padding if the status-bar
				// height is not yet included.
				if (headerView == null) {
					if(loader.getId() == 41759)
						headerView = LayoutInflater.from(getActivity()).inflate(R.layout.library_listheader_folder, listView, false);
					else headerView = LayoutInflater.from(getActivity()).inflate(R.layout.library_listheader, listView, false);
					headerView.setEnabled(false);
					headerView.setFocusable(true);
					headerView.setActivated(false);
					headerView.setSelected(true);
					listView.addHeaderView(headerView);
				} else {
					if (this.listView.getPaddingTop() < DisplayUtils.getStatusBarHeight(getActivity()))
						this.listView.setPadding(this.listView.getPaddingLeft(), this.listView.getPaddingTop()+DisplayUtils.getStatusBarHeight(getActivity()), this.listView.getPaddingRight(), this.listView.getPaddingBottom());
				}

                TextView headerTextView = (TextView)headerView.findViewById(R.id.lvheader);
                headerTextView.setText(title);
                FormatUtils.setTypeface(headerTextView, FormatUtils.FontFace.ROBOTO_THIN);
				// The path line shows the parent's canonical path with a trailing slash: "/a/b/"
				// for /a/b/Music. It is hidden when there is no parent, when the parent is the
				// root "/", or when resolving the canonical path throws.
				if (loader.getId() == 41759) {
					TextView pathTextView = (TextView)headerView.findViewById(R.id.lvheader_path);
					File current = new File(MainApp.getPreferences().getString("pref_key_last_folder", Environment.getExternalStorageDirectory().getAbsolutePath()));
					String path = null;
					if (current.getParentFile() != null) {
						try {
							path = current.getParentFile().getCanonicalPath();
						} catch (IOException e) { }
						if ("/".equals(path)) path = null;
						else if (path != null) path = path+"/";
					}
					if (path == null)
						pathTextView.setVisibility(View.GONE);
					else {
						pathTextView.setText(path);
						pathTextView.setVisibility(View.VISIBLE);
					}
					FormatUtils.setTypeface(pathTextView, FormatUtils.FontFace.ROBOTO_THIN);
				}
			}
			
			listView.setAdapter(adapter);
			// When the saved position is 0, the top padding is used as the offset, so the first
			// row sits below the status-bar padding and not under it.
			if (savedScrollPosition >= 0)
				listView.setSelectionFromTop(savedScrollPosition, (savedScrollPosition == 0 ? listView.getPaddingTop() : 0));
			listView.setOnItemClickListener(this);
			// Long clicks are set up again each time the adapter is replaced, and stay off for
			// Folders.
			if (sectionId == 41759)
				this.listView.setOnItemLongClickListener(null);
			else
				this.listView.setOnItemLongClickListener(this);
		}
	}
	
	/**
	 * Clearing loading lets the next reloadContent or resume start a new load.
	 */
	@Override
	public void onLoaderReset (Loader<Cursor> loader) {
		loading = false;
	}
	
	/**
     * Reloads the contents of the current section
     */
	final void reloadContent() {
		// Ignored while a load is running. Otherwise the list is hidden and the progress bar shown
		// until onLoadFinished reverses them.
		if (!loading) {
			if (getView() != null) {
				if (listView != null)
					listView.setVisibility(View.INVISIBLE);
				getView().findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.empty_text).setVisibility(View.GONE);
			}
			loading = true;
			// initLoader creates the loader on first use; restartLoader discards the old one, so
			// changed arguments or preferences, such as the folder path, are picked up.
			if (getLoaderManager().getLoader(sectionId) == null)
				getLoaderManager().initLoader(sectionId, getArguments(), this);
			else getLoaderManager().restartLoader(sectionId, getArguments(), this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows are counted including the header: with one header view, tapping row 3 selects
		// adapter item 2.
		position -= ((ListView)parent).getHeaderViewsCount();
        Adapter rawAdapter = parent.getAdapter();
        ItemListAdapter<?> adapter;
		if (rawAdapter instanceof HeaderViewListAdapter)
			adapter = (ItemListAdapter<?>)(((HeaderViewListAdapter)rawAdapter).getWrappedAdapter());
		else adapter = (ItemListAdapter<?>)rawAdapter;
		MediaItem item = adapter.getItemAt(position);
		// While an action mode is open, a tap only toggles selection; invalidate makes
		// onPrepareActionMode rebuild the count and the menu.
		if (activeActionMode != null) {
            // If we're in action mode, don't bother with navigation
			item.toggleSelected();
			activeActionMode.invalidate();
			adapter.notifyDataSetChanged();
		} else {
			LibraryFragment fragment = (LibraryFragment)getParentFragment();
			switch (item.getType()) {
				// Switches to page 1, replaces the queue with every track in this adapter and
				// plays from the index the adapter maps this row to.
				case TRACK:
					((BaseActivity)getActivity()).showPage(1);
					PlaybackQueue.getInstance().replaceTracks(((TrackAdapter)adapter).getAllItems(), true);
					PlaybackQueue.getInstance().playAt(adapter.getTrackIndexAt(position));
					break;
				case ARTIST:
					Artist artist = (Artist)item;
					fragment.showDetailFragment(AbstractLibraryFragment.newInstance(getActivity(), AbstractLibraryFragment.ListSource.artistSource(artist.getArtistIds(), artist.getTitle())), 12, true);
					break;
				case GENRE:
					Genre genre = (Genre)item;
					fragment.showDetailFragment(AbstractLibraryFragment.newInstance(getActivity(), AbstractLibraryFragment.ListSource.genreSource(genre.getId(), genre.getTitle())), 12, true);
					break;
				case PLAYLIST:
					Playlist playlist = (Playlist)item;
					fragment.showDetailFragment(AbstractLibraryFragment.newInstance(getActivity(), AbstractLibraryFragment.ListSource.playlistSource(playlist.getId(), playlist.getPlaylistType(), playlist.getTitle())), 12, true);
					break;
				case FOLDER:
					// Navigate folder structure or scan folder for music depending on folder type
					Folder folder = (Folder)item;
					// A directory becomes the new last folder and the section reloads with it,
					// which moves the browser one level down.
					if (folder.isDirectory()) {
						MainApp.getPreferences().edit().putString("pref_key_last_folder", folder.getPath()).apply();
						this.reloadContent();
					} else {
						// For a file, the parent directory's canonical path is parsed as a Uri and
						// handed to UriLoadTask with the row's track index; a missing parent
						// surfaces as a NullPointerException, which is caught here.
						try {
							// Play all tracks in a folder
							Uri directoryUri = Uri.parse(new File(folder.getPath()).getParentFile().getCanonicalPath());
							new UriLoadTask(getActivity(), adapter.getTrackIndexAt(position)).execute(directoryUri);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
					break;
				// Any other types not currently supported
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		position -= ((ListView)parent).getHeaderViewsCount(); // Remove offset field for target ListView
		Adapter rawAdapter = parent.getAdapter();

        // Unwrap adapter to get items
		if (rawAdapter instanceof HeaderViewListAdapter)
			currentAdapter = (ItemListAdapter<?>)(((HeaderViewListAdapter)rawAdapter).getWrappedAdapter());
		else currentAdapter = (ItemListAdapter<?>)rawAdapter;

		// currentAdapter is set here because the action-mode callbacks read the selection from it.
		// The first long click selects the row and opens the mode; later ones toggle the row like
		// a tap.
		MediaItem item = currentAdapter.getItemAt(position);
		if (activeActionMode == null) {
            // Create contextual action mode
			item.setSelected(true);
			currentAdapter.notifyDataSetChanged();
			((BaseActivity)getActivity()).startSupportActionMode(this);
		} else {
			item.toggleSelected();
			activeActionMode.invalidate();
			currentAdapter.notifyDataSetChanged();
		}
		return true;
	}
	
	/**
	 * Updates the action bar, then loads the section only if the list has no adapter yet, so a
	 * section that already has data is not fetched again.
	 */
	@Override
	public void enableActionMode() {
		super.enableActionMode();
		updateActionBar();
		// Make sure we have a fresh view
		if (sectionId > 0 && !loading && isAdded() && listView.getAdapter() == null) {
			loading = true;
			if (getLoaderManager().getLoader(sectionId) == null)
				getLoaderManager().initLoader(sectionId, getArguments(), this);
			else getLoaderManager().restartLoader(sectionId, getArguments(), this);
		}
	}
	
	@Override
	public void disableActionMode() {
		super.disableActionMode();
		// A load still running when action mode is disabled is destroyed and the flag cleared;
		// otherwise loading would stay set and block every later reload.
		if (loading) {
			getLoaderManager().destroyLoader(sectionId);
			loading = false;
		}
	}
	
	/**
     * Updates action bar text/icons based on current section
     */
	private void updateActionBar() {
		// Has no effect unless the fragment is attached and actionModeActive is set. The toolbar
		// is elevated once the list has scrolled past its first row, and the title follows the
		// section ID.
		if (isAdded() && actionModeActive) {
			((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			((ActionBarActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
			((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(null);
			((BaseActivity)getActivity()).setToolbarElevated(listView != null ? listView.getFirstVisiblePosition() > 0 : false);
			getActivity().invalidateOptionsMenu();

			switch (sectionId) {
				case 41758:
					((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.playlists_button);
					break;
				case 41756:
					((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.artists_button);
					break;
				case 41755:
					((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.tracks_button);
					break;
				case 41759:
					((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.folders_button);
					break;
				case 41757:
					((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.genres_button);
					break;
			}
		}
	}
	
	@Override
	public void loadContent (ContentType type) {
		// Only a playlist change reloads, and only when this instance shows the Playlists section;
		// other content types are ignored.
		switch (type) {
			case PLAYLISTS:
				// Reload for playlist updating
				if (sectionId == 41758)
					reloadContent();
				break;
			default:
		}
	}

	@Override
	public void markForRefresh() {
		super.markForRefresh();
		// Clears the shared saved position as well, so the next load also opens at the top.
		savedScrollPosition = 0;
		if (this.listView != null)
			this.listView.setSelectionFromTop(0, listView.getPaddingTop());
	}
	
	@Override
	public boolean onCreateActionMode (ActionMode mode, Menu menu) {
		mode.setTag(true);
		BottomBarButton addNextButton = new BottomBarButton(R.drawable.bottombar_add_next, new AddNextClickListener(this, mode));
		BottomBarButton addToQueueButton = new BottomBarButton(R.drawable.bottombar_add_end, new AddToQueueClickListener(this, mode));
		BottomBarButton insertPlaylistButton = new BottomBarButton(R.drawable.bottombar_add_playlist, new InsertIntoPlaylistClickListener(this, mode));
		BottomBarButton playButton = new BottomBarButton(R.drawable.ic_menu_play_clip, new InsertAndPlayClickListener(this, mode));
		ArrayList<BottomBarButton> list = new ArrayList<>();
		list.add(playButton);
		list.add(addNextButton);
		list.add(addToQueueButton);
		list.add(insertPlaylistButton);
		// The bottom bar's current buttons are pushed here and popped in onDestroyActionMode, and
		// the selection buttons replace them in the order play, add next, add to end, add to
		// playlist.
		BottomBarFragment.pushState(getActivity());
		BottomBarFragment.setButtons(getActivity(), list);
		// Stored statically, so clicks in any instance see that a selection is in progress.
		activeActionMode = mode;
		return true;
	}
	
	@Override
	public boolean onPrepareActionMode (ActionMode mode, Menu menu) {
		// The menu is rebuilt from scratch on every invalidate, so removed items come back when
		// the selection changes; returning false leaves the menu as it was when the fragment is
		// detached or no adapter is selected.
		if (actionModeActive && isAdded() && activeActionMode != null && currentAdapter != null) {
			int selectedCount = currentAdapter.getSelectedCount();
			activeActionMode.setTitle(getString(R.string.actionmode_nselected, selectedCount));
			menu.clear();
			MenuInflater inflater = mode.getMenuInflater();
			if (selectedCount > 0) {
				if (sectionId == 41758) {
                    // Only allow deleting of user playlists and editing of a single playlist
					inflater.inflate(R.menu.library_action_mode_playlists, menu);
					// With several playlists selected, edit is always removed, and delete is
					// removed as soon as any selected playlist has a negative ID.
					if (selectedCount != 1) {
						List<?> selected = currentAdapter.getSelectedItems();
						boolean removeDelete = false;
						if (selected != null) {
							for (Object o : selected) {
								if (((Playlist)o).getId() < 0) {
									removeDelete = true;
									break;
								}
							}
						}
						menu.removeItem(R.id.item_edit);
						if (removeDelete)
							menu.removeItem(R.id.item_delete);
					} else {
						// With a single selection, a playlist whose ID is -1 or -2 loses both
						// delete and edit.
						List<?> selected = currentAdapter.getSelectedItems();
						// Special playlists can be neither deleted nor edited
						if (selected != null && selected.size() == 1 &&
                                (((Playlist)selected.get(0)).getId() == -2L ||
                                        ((Playlist)selected.get(0)).getId() == -1L)) {
							menu.removeItem(R.id.item_delete);
							menu.removeItem(R.id.item_edit);
						}
					}
				} else {
					inflater.inflate(R.menu.library_action_mode, menu);
					// Genres can be edited only one at a time.
					if (sectionId == 41757 && selectedCount != 1)
						menu.removeItem(R.id.item_edit);
				}
			} else {
				// With nothing selected, only the single-item menu is shown.
				inflater.inflate(R.menu.library_action_mode_single, menu);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onActionItemClicked (ActionMode mode, MenuItem item) {
		// Every action is ignored, returning false, unless actionModeActive is set.
		if (actionModeActive)
			switch (item.getItemId()) {
				case R.id.item_delete:
					switch (sectionId) {
						case 41758:
							// The &= does not short-circuit, so every selected playlist is passed
							// to deletePlaylist even after one fails; the success toast needs all
							// of them to succeed.
							boolean result = true;
							for (Playlist playlist : ((PlaylistAdapter)currentAdapter).getSelectedItems())
								result &= Playlists.deletePlaylist(getActivity(), playlist.getId());
							if (result) {
								// Counted before removal, which leaves nothing selected.
								Toast.makeText(getActivity(), currentAdapter.getSelectedCount() == 1 ? R.string.playlist_deleted : R.string.playlists_deleted, Toast.LENGTH_LONG).show();
								currentAdapter.removeSelected();
							} else Toast.makeText(getActivity(), R.string.delete_error, Toast.LENGTH_LONG).show();
							break;
						// Any other types not currently supported
					}
					// Delete, edit and share close the mode, and closing it clears the selection
					// in onDestroyActionMode.
					mode.finish();
					return true;
				case R.id.item_edit:
					if (currentAdapter != null) {
						switch (sectionId) {
                            case 41755:
                                // Edit tags for selected tracks
                                List<Track> selected = currentAdapter.getSelectedTracks();
                                // The track editor gets the selected tracks as one serialized list
                                // in its arguments.
                                if (selected != null && selected.size() > 0) {
                                    EditTrackDialogFragment dialog = new EditTrackDialogFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable(EditTrackDialogFragment.trackListKey, (java.io.Serializable) currentAdapter.getSelectedTracks());
                                    dialog.setArguments(bundle);
                                    dialog.show(getFragmentManager(), "track_editor_dialog_fragment");
                                }
                                break;
                            case 41757:
                                FragmentManager fragmentManager = getChildFragmentManager();
                                RenameGenreDialog genreDialog = new RenameGenreDialog();
                                List<?> genres = currentAdapter.getSelectedItems();

                                // The rename dialogs open only when exactly one item is selected;
                                // with any other count, pressing edit just closes the mode.
                                if (genres != null && genres.size() == 1) {
                                    Genre genre = (Genre)genres.get(0);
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
                                List<?> playlists = currentAdapter.getSelectedItems();

                                if (playlists != null && playlists.size() == 1) {
                                    Playlist existing = (Playlist) playlists.get(0);
                                    Bundle args = new Bundle();
                                    args.putString(RenamePlaylistDialog.PLAYLIST_NAME_KEY, existing.getTitle());
                                    args.putLong(RenamePlaylistDialog.PLAYLIST_ID_KEY, existing.getId());
                                    playlistDialog.setArguments(args);
                                    playlistDialog.show(fragmentManager, "fragment_dialog_rename_playlist");
                                }
                                break;
                            case 41756:
                                fragmentManager = getChildFragmentManager();
                                RenameArtistDialog artistDialog = new RenameArtistDialog();
                                List<?> artists = currentAdapter.getSelectedItems();

                                if (artists != null && artists.size() == 1) {
                                    Artist artist = (Artist) artists.get(0);
                                    Bundle args = new Bundle();
                                    args.putString(RenameArtistDialog.ARTIST_NAME_KEY, artist.getTitle());
                                    // An artist may carry several IDs, and only the first is
                                    // passed to the rename dialog.
                                    args.putLong(RenameArtistDialog.ARTIST_ID_KEY, artist.getArtistIds().get(0));
                                    artistDialog.setArguments(args);
                                    artistDialog.show(fragmentManager, "fragment_dialog_rename_artist");
                                }
                                break;
						}
					}
					mode.finish();
					return true;
				case R.id.item_share:
					// Share all tracks associated with list
					List<Track> selected = currentAdapter.getSelectedTracks();
					if (selected != null && selected.size() > 0) {
						ArrayList<Uri> uris = new ArrayList<>();
						for (Track track : selected) {
							// Each shared track is sent as a media-store content URI built from
							// its audio ID, not as a file path.
							uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track.getAudioId()));
						}
						AndroidUtils.shareFiles(getActivity(), uris);
					}
					mode.finish();
					return true;
				case R.id.item_selectall:
					// Select-all keeps the mode open and invalidates it, so the title count and
					// menu reflect the new selection.
					currentAdapter.selectAll();
					activeActionMode.invalidate();
					return true;
				default:
			}
		return false;
	}
	
	@Override
	public void onDestroyActionMode (ActionMode mode) {
		// The activity callback and clearSelection run only while attached and with an adapter
		// set; the bottom bar is popped and the static mode cleared in every case, which balances
		// the pushState in onCreateActionMode.
		if (isAdded() && currentAdapter != null) {
			((BaseActivity)getActivity()).onActionModeFinished();
			currentAdapter.clearSelection();
			currentAdapter = null;
		}
		BottomBarFragment.popState(getActivity());
		activeActionMode = null;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Handle parallax scrolling and bottom bar hiding
		if (view.getId() == listView.getId()) {
			// While the first row is on screen, offset = -top + paddingTop. For example, with top
			// -26 and padding 24 the offset is 50: the header moves down 25 and, at a height of
			// 200, fades to 1 - 50/100 = 0.5, reaching 0 once the offset is 100.
			if (firstVisibleItem == 0 && headerView != null) {
				View v = view.getChildAt(firstVisibleItem);
				if (v != null) {
					int scrolled = -v.getTop();
					int position = view.getFirstVisiblePosition();
					int current = (position * v.getHeight()) + scrolled + listView.getPaddingTop();

					headerView.setTranslationY(current >> 1);
					headerView.setAlpha(1.0f - Math.min(1.0f, (current / (headerView.getMeasuredHeight() * 0.5f))));
				}
			}
			// A rising last-visible index with the first row scrolled away hides the tab bar, and
			// a falling one shows it; an unchanged index leaves it as it is.
			int currentIndex = listView.getLastVisiblePosition();
			if (currentIndex > lastVisibleIndex && firstVisibleItem > 0) {
                ((BaseActivity)getActivity()).hideTabBar();
            } else if (currentIndex < lastVisibleIndex) {
                ((BaseActivity)getActivity()).showTabBar();
            }
			((BaseActivity)getActivity()).setToolbarElevated(firstVisibleItem > 1);
			lastVisibleIndex = currentIndex;
		}
	}

	/**
	 * Left empty; only onScroll's per-frame positions are used.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
