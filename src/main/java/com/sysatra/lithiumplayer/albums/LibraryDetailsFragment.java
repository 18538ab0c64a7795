/*
 * Shows the tracks of one album, artist, genre or playlist, loaded through a cursor loader whose
 * id depends on the source type. The arguments name the source, and onViewCreated picks the loader
 * id. enableSelection and reloadData start the loader, and onLoadFinished builds the adapter that
 * matches the source type and attaches the click listeners. After the first successful load, a
 * content observer on the external audio store posts a reload whenever it fires. A tap replaces
 * the playback queue, and a long press starts a multi-select action mode. The loading flag stops a
 * second load from starting while one is running.
 */
package com.sysatra.lithiumplayer.albums;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.adapters.ItemListAdapter;
import com.sysatra.lithiumplayer.adapters.LibraryTrackAdapter;
import com.sysatra.lithiumplayer.adapters.TrackAdapter;
import com.sysatra.lithiumplayer.adapters.TrackListAdapter;
import com.sysatra.lithiumplayer.library.AbstractLibraryFragment;
import com.sysatra.lithiumplayer.loader.MediaLoaders;
import com.sysatra.lithiumplayer.loader.MediaLoaders.LoaderType;
import com.sysatra.lithiumplayer.fragments.LibraryFragment;
import com.sysatra.lithiumplayer.model.MediaItem;
import com.sysatra.lithiumplayer.model.MediaItem.MediaType;
import com.sysatra.lithiumplayer.model.MediaList;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.data.FavouritesManager;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.util.DisplayUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own loader callback and its own scroll, click and long-click listener, so
 * each of these is attached with this.
 */
public class LibraryDetailsFragment extends AbstractLibraryFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Serializable {

	/**
	 * Package-visible so that the menu, touch and animation listeners can read it. It is null
	 * until onCreateView runs.
	 */
	ListView listView;
	/**
	 * Stays null until the first non-empty load. That null state decides whether the observer gets
	 * registered and whether a load still has to be started.
	 */
	ListAdapter adapter;
	/**
	 * Assigned in onViewCreated, and has to be set before any load is started.
	 */
	private int loaderId = 0;
	/**
	 * The last visible position from the previous onScroll call. Comparing against it gives the
	 * scroll direction.
	 */
	private int lastVisibleIndex = 0;
	/**
	 * True from the moment a loader starts until onLoadFinished, onLoaderReset or
	 * disableActionMode clears it.
	 */
	private boolean loading = false;
	private View.OnTouchListener touchListener = new ListTouchListener(this);
	private MediaObserver observer;
	private View headerView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no handler, onChange runs on whatever thread delivers the notification. That is why
		// MediaObserver posts its reload to the view.
		observer = new MediaObserver(null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Remembers the first visible row so it can be restored after the next load. A pending
		// refresh stores 0, so the reloaded list opens at the top.
		this.savedScrollPosition = (listView == null || needsRefresh) ? 0 : listView.getFirstVisiblePosition();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops reload posts once the fragment is destroyed.
		getActivity().getContentResolver().unregisterContentObserver(observer);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Bundle args;
		View view;
		
		args = getArguments();
		// onCreateLoader reads sourceIds for albums and artists and sourceId for genres and
		// playlists.
		if (args != null) {
			sourceType = (ListSource.SourceType)args.getSerializable(KEY_SOURCE_TYPE);
			sourceId = args.getLong(KEY_SOURCE_ID);
			sourceIds = (ArrayList<Long>)args.getSerializable(KEY_SOURCE_IDS);
			sourceTitle = args.getString(KEY_SOURCE_TITLE);
		}
		
		// Only the single-album layout holds imageView1, which onLoadFinished fills with the album
		// art.
		if (sourceType == ListSource.SourceType.ALBUM) {
			view = inflater.inflate(R.layout.library_detailsfragment_single_album, container, false);
		} else {
			view = inflater.inflate(R.layout.library_detailsfragment, container, false);
		}
		
		listView = (ListView)view.findViewById(R.id.list);
		listView.setSelector(R.drawable.selector_list);
		listView.setDrawSelectorOnTop(true);
		listView.setOnTouchListener(touchListener);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The scroll listener is attached on each resume, after the view exists.
		listView.setOnScrollListener(this);
		
		// Starts the first load on resume when selection mode is on and no adapter has been built
		// yet.
		if (selectionMode && adapter == null && isAdded() && !loading) {
			enableSelection();
		}
	}
	
	/**
	 * Runs only while the action mode is active. It sets sourceTitle as the title and a subtitle
	 * naming the kind of source, so GENRE gives the genre string and unlisted types give no
	 * subtitle. The toolbar is raised once the list has scrolled past its first row.
	 */
	private void updateActionBar() {
		String subtitle;
		
		if (isAdded() && actionModeActive) {
			((BaseActivity)getActivity()).setToolbarElevated(listView != null && listView.getFirstVisiblePosition() > 0);
			switch (sourceType) {
				case ALBUM:
					subtitle = getActivity().getString(R.string.album);
					break;
				case ARTIST:
					subtitle = getActivity().getString(R.string.artist);
					break;
				case GENRE:
					subtitle = getActivity().getString(R.string.genre);
					break;
				case PLAYLIST:
				case PLAYLIST_STREAMS:
					subtitle = getActivity().getString(R.string.playlist);
					break;
				default:
					subtitle = null;
					break;
			}
			((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(sourceTitle);
			((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(subtitle);
			((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			((ActionBarActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateActionBar();
		
		// each source type gets its own loader id
		loaderId = 64081;
		switch(sourceType) {
			case ALBUM:
				loaderId++;
				break;
			case ARTIST:
				loaderId += 2;
				break;
			case GENRE:
				loaderId += 3;
				break;
			case PLAYLIST:
				loaderId += 4;
				break;
			default:
				break;
		}
	}
	
	@Override
	public void enableSelection() {
		if (!loading) {
			loading = true;
			if (getLoaderManager().getLoader(loaderId) != null) {
				getLoaderManager().restartLoader(loaderId, getArguments(), this);
			} else {
				getLoaderManager().initLoader(loaderId, getArguments(), this);
			}
		}
	}
	
	@Override
	protected Adapter getListAdapter() {
		// When the list has header views, this is the header wrapper rather than the item adapter.
		return listView == null ? null : listView.getAdapter();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		Bundle bundle;
		AsyncTaskLoader<Cursor> loader;
		
		bundle = new Bundle();
		loader = null;
		switch (this.sourceType) {
			case ALBUM:
				bundle.putSerializable(MediaLoaders.KEY_MEDIA_IDS, this.sourceIds);
				loader = MediaLoaders.createLoader(getActivity(), LoaderType.SINGLE_ALBUM, bundle);
				break;
			case ARTIST:
				bundle.putSerializable(MediaLoaders.KEY_MEDIA_IDS, this.sourceIds);
				loader = MediaLoaders.createLoader(getActivity(), LoaderType.SINGLE_ARTIST, bundle);
				break;
			case GENRE:
				bundle.putLong(MediaLoaders.KEY_MEDIA_ID, this.sourceId);
				loader = MediaLoaders.createLoader(getActivity(), LoaderType.SINGLE_GENRE, bundle);
				break;
			case PLAYLIST:
				bundle.putLong(MediaLoaders.KEY_MEDIA_ID, this.sourceId);
				loader = MediaLoaders.createLoader(getActivity(), LoaderType.SINGLE_PLAYLIST, bundle);
				break;
		}
		
		return loader;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		Adapter adapter;
		MediaItem item;
		
		// Subtracts the header count so the position indexes the wrapped item adapter. The header
		// wrapper is then unwrapped.
		position -= ((ListView)parent).getHeaderViewsCount();
		adapter = parent.getAdapter();
		selectionAdapter = adapter instanceof HeaderViewListAdapter
				? (ItemListAdapter)((HeaderViewListAdapter)adapter).getWrappedAdapter()
						: (ItemListAdapter)adapter;
		item = selectionAdapter.getItemAt(position);
		// The first long press selects the item and starts the action mode with this fragment as
		// its callback. Later presses toggle the item and invalidate the mode so it re-evaluates
		// for the new selection.
		if (activeActionMode == null) {
			item.setSelected(true);
			selectionAdapter.notifyDataSetChanged();
			((BaseActivity)getActivity()).startSupportActionMode(this);
		} else {
			item.toggleSelected();
			activeActionMode.invalidate();
			selectionAdapter.notifyDataSetChanged();
		}
		
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ItemListAdapter adapter;
		MediaItem item;
		
		adapter = (ItemListAdapter)parent.getAdapter();
		item = adapter.getItemAt(position);
		
		// While the action mode is active, a tap toggles selection the same way a long press does.
		if (activeActionMode != null) {
			item.toggleSelected();
			activeActionMode.invalidate();
			adapter.notifyDataSetChanged();
		} else {
			switch(item.getType()) {
				case TRACK:
				case ALBUM:
					((BaseActivity)getActivity()).showPage(1);
					// The whole list replaces the queue, and playback starts at the track index
					// that getTrackIndexAt maps from the tapped row.
					PlaybackQueue.getInstance().replaceTracks(adapter.getAllItems(), true);
					PlaybackQueue.getInstance().playAt(adapter.getTrackIndexAt(position));
					break;
				case SECTION_HEADER:
					Toast.makeText(getActivity(), "album tapped!", Toast.LENGTH_SHORT).show();
				default:
					break;
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The view switcher is added only for an artist list while details are shown and the
		// action mode is active. Its title, condensed title and icon all follow
		// singleArtistCollapse.
		if (this.sourceType == ListSource.SourceType.ARTIST
				&& LibraryFragment.isDetailsShown() && this.actionModeActive) {
			MenuItem item;
			AppSettings settings;
			
			settings = AppSettings.getInstance();
			item = menu.add(Menu.NONE, 0, 3,
					settings.singleArtistCollapse ? R.string.menu_item_artistviewswitcher_albums : R.string.menu_item_artistviewswitcher_tracks);
			item.setOnMenuItemClickListener(new ArtistViewMenuListener(this));
			item.setTitleCondensed(getString(settings.singleArtistCollapse
					? R.string.menu_item_artistviewswitcher_albums_condensed
					: R.string.menu_item_artistviewswitcher_tracks_condensed));
			item.setIcon(AppSettings.getInstance().singleArtistCollapse
					? R.drawable.ic_view_album : R.drawable.ic_view_list);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		ImageView imageView;
		
		// Whatever the result, the progress bar is hidden, the list is shown and the loading flag
		// is cleared.
		getView().findViewById(R.id.progressBar1).setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		loading = false;
		// A null, closed or empty cursor shows the empty text instead of a list.
		if (loader != null && cursor != null && !cursor.isClosed() && cursor.getCount() != 0) {
			// Fast scroll turns on from 20 rows up, so 19 rows get none.
			listView.setFastScrollEnabled(cursor.getCount() >= 20);
			// The observer is registered only while the adapter is still null, which is the first
			// successful load. Because of that, reloads do not register it again. With
			// notifyForDescendants false, only changes to that exact URI are reported.
			if (this.adapter == null) getActivity().getContentResolver().registerContentObserver(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, observer);
			this.bottomBarItems.clear();
			switch(this.sourceType) {
				case ALBUM:
					// Album tracks are shown unpaged in single-album mode. The header art is taken
					// from the first id in sourceIds and appears with a 500 ms grow animation.
					adapter = new TrackAdapter(getActivity(), MediaList.fromCursor(cursor, MediaType.TRACK));
					((TrackAdapter)adapter).setPaged(false);
					((TrackAdapter)adapter).setSingleAlbum(true);
					imageView = (ImageView)getView().findViewById(R.id.imageView1);
					imageView.setAnimation(com.common.android.ui.anim.AnimationHelper.createGrowAnimation(500l, new OvershootInterpolator()));
					MainApp.getInstance().getBitmapCache().loadArt(imageView,
							this.sourceIds.get(0), null, null);
					break;
				case ARTIST:
					// ViewToggleAnimationListener casts the adapter to this type, and it is only
					// built for artists.
					adapter = new LibraryTrackAdapter(getActivity(), MediaList.fromCursor(cursor, MediaType.TRACK));
					break;
				case GENRE:
					adapter = new TrackAdapter(getActivity(), MediaList.fromCursor(cursor, MediaType.TRACK));
					break;
				case PLAYLIST:
					List<Track> tracks = MediaList.fromCursor(cursor, MediaType.TRACK).getItems();
					// Favourites (-2) come from the loader in title order; they show most played first.
					if (sourceId == -2) FavouritesManager.getInstance().sortByPlayCount(tracks);
					adapter = new TrackListAdapter(getActivity(), tracks, false);
					// Library rows: without this the queue layout with its delete controls is used.
					((TrackListAdapter)adapter).setLibraryMode(-1);
					break;
			}
			// The status bar height is added to the top padding just once. For example, with 0
			// padding and a 24 px bar the padding becomes 24, and on the next load 24 is not below
			// 24, so nothing is added.
			if (listView.getPaddingTop() < DisplayUtils.getStatusBarHeight(getActivity())) {
				listView.setPadding(listView.getPaddingLeft(),
						listView.getPaddingTop() + DisplayUtils.getStatusBarHeight(getActivity()),
						listView.getPaddingRight(), listView.getPaddingBottom());
			}
			listView.setAdapter(adapter);
			// Position 0 is offset by the top padding so the first row sits below it. Any other
			// position is placed at the top edge.
			if (savedScrollPosition >= 0) {
				listView.setSelectionFromTop(savedScrollPosition, savedScrollPosition == 0
						? listView.getPaddingTop() : 0);
			}
			// The click listeners are attached only after a non-empty load has built an adapter.
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
		} else {
			getView().findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only clears the flag. The adapter and list stay as they are.
		this.loading = false;
	}
	
	@Override
	public void enableActionMode() {
		super.enableActionMode();
		if (isAdded()) {
			getActivity().invalidateOptionsMenu();
			updateActionBar();
		}
		if (selectionMode && adapter == null && isAdded() && !loading && listView.getAdapter() == null) enableSelection();
	}
	
	@Override
	public void disableActionMode() {
		super.disableActionMode();
		// Destroying the running loader cancels its delivery, so the next enableSelection starts a
		// fresh load.
		if (loading) {
			loading = false;
			getLoaderManager().destroyLoader(loaderId);
		}
	}
	
	@Override
	public void loadContent(ContentType contentType) {
	}
	
	@Override
	public void markForRefresh() {
		// Drops the saved position and jumps the list to its top, below the padding.
		super.markForRefresh();
		this.savedScrollPosition = 0;
		if (listView != null) listView.setSelectionFromTop(0, listView.getPaddingTop());
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		View child;
		int top, firstIndex, currentIndex;
		
		// Reacts only to this fragment's own list.
		if (view.getId() == listView.getId()) {
			if (firstVisibleItem == 0 && headerView != null) {
				child = view.getChildAt(firstVisibleItem);
				if (child != null) {
					top = -child.getTop();
					firstIndex = view.getFirstVisiblePosition();
					top += child.getHeight() * firstIndex;
					headerView.setTranslationY(top >> 1);
					headerView.setAlpha(1 - Math.min(1.0f, top / (headerView.getMeasuredHeight() * 0.5f)));
				}
			}
			// A growing last-visible index past the first row hides the tab bar, and a shrinking
			// one shows it. The toolbar is raised once the first visible row is past index 1.
			currentIndex = listView.getLastVisiblePosition();
			if (currentIndex > this.lastVisibleIndex && firstVisibleItem > 0) {
				((BaseActivity)getActivity()).hideTabBar();
			} else if (currentIndex < this.lastVisibleIndex) {
				((BaseActivity)getActivity()).showTabBar();
			}
			((BaseActivity)getActivity()).setToolbarElevated(firstVisibleItem > 1);
			this.lastVisibleIndex = currentIndex;
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	/**
	 * Hides the list and empty text behind the progress bar, then starts the loader. A call made
	 * while a load is running is ignored.
	 */
	final void reloadData() {
		if (!loading) {
			if (getView() != null) {
				if (listView != null) listView.setVisibility(View.INVISIBLE);
				getView().findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.empty_text).setVisibility(View.GONE);
			}
			this.loading = true;
			if (getLoaderManager().getLoader(loaderId) == null) {
				getLoaderManager().initLoader(loaderId, getArguments(), this);
			} else {
				getLoaderManager().restartLoader(loaderId, getArguments(), this);
			}
		}
	}
	
	class MediaObserver extends ContentObserver {
		
		final LibraryDetailsFragment fragment;
		
		public MediaObserver(Handler handler) {
			super(handler);
			this.fragment = LibraryDetailsFragment.this;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			// Forwards to the two-argument form so both callback versions behave the same way.
			onChange(selfChange, null);
		}
		
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Posting to the view runs the reload on the UI thread. Nothing is posted once the
			// view is gone.
			if (LibraryDetailsFragment.this.getView() != null)
				LibraryDetailsFragment.this.getView().post(new ObserverReloadRunnable(this));
		}
	}
}
