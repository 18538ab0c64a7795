/*
 * Shared base for library detail screens that describe their content with a ListSource and let the
 * user select tracks through a support action mode. newInstance packs a ListSource into an
 * argument bundle and picks the concrete fragment; setArguments unpacks that bundle into the
 * source fields, and buildSource packs them again. While actionModeActive is set, the options menu
 * can start the action mode. Its callbacks fill the bottom bar with four track listeners, keep the
 * title and menu in step with the selection count, and tear everything down on exit.
 * activeActionMode is static and so shared by every instance.
 */
package com.sysatra.lithiumplayer.library;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.adapters.ItemListAdapter;
import com.sysatra.lithiumplayer.albums.LibraryDetailsFragment;
import com.sysatra.lithiumplayer.fragments.albums.PlaylistDetailsFragment;
import com.sysatra.lithiumplayer.model.Playlist.PlaylistType;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.ui.bottombar.BottomBarButton;
import com.sysatra.lithiumplayer.ui.bottombar.BottomBarFragment;
import com.sysatra.lithiumplayer.ui.dialogs.EditTrackDialogFragment;
import com.sysatra.lithiumplayer.util.AndroidUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLibraryFragment extends BaseLibraryFragment implements ActionMode.Callback {
	
	public static int savedScrollPosition = 0;
	
	protected long sourceId;
	protected ArrayList<Long> sourceIds;
	protected ListSource.SourceType sourceType;
	protected String sourceTitle;

	/**
	 * Set in onCreateActionMode and cleared in onDestroyActionMode; onPrepareActionMode and the
	 * select-all item use it to retitle and refresh the running mode.
	 */
	protected static ActionMode activeActionMode = null;
	protected boolean selectionPending = false;
	protected boolean selectionMode = false;
	/**
	 * The ItemListAdapter behind the list while a mode runs; the four bottom-bar listeners act
	 * only while it is non-null.
	 */
	protected ItemListAdapter<?> selectionAdapter;
	protected ArrayList<BottomBarButton> bottomBarItems = new ArrayList<BottomBarButton>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * While the fragment is detached, enabling selection is deferred through selectionPending.
	 * Turning selection off only clears the flag.
	 */
	public void setSelectionMode(boolean select) {
		selectionMode = select;
		if(select == true) {
			if(isAdded()) {
				enableSelection();
			} else {
				selectionPending = true;
			}
		}
	}
	
	/**
	 * The deferred selection runs only if a view already exists. selectionPending is not cleared
	 * here.
	 */
	public void onAttach(android.app.Activity activity) {
		super.onAttach(activity);
		
		setHasOptionsMenu(true);
		
		if(selectionPending && getView() != null) {
			enableSelection();
		}
	}
	
	/**
	 * Artist, album and genre sources open a LibraryDetailsFragment with type, id list, id and
	 * title. Both playlist types open a PlaylistDetailsFragment with type, id, title and category
	 * but no id list. For example, playlistSource(7, SPECIAL_STREAMS, t) has type PLAYLIST_STREAMS
	 * and so lands in the second branch.
	 */
	public static AbstractLibraryFragment newInstance(Context context, ListSource info) {
		AbstractLibraryFragment result = null;
		Bundle extras;
		switch(info.type) {
		  case ARTIST:
		  case ALBUM:
		  case GENRE:
				if(info != null) {
					extras = new Bundle();
					extras.putSerializable(KEY_SOURCE_TYPE, info.type);
					extras.putSerializable(KEY_SOURCE_IDS, info.ids);
					extras.putLong(KEY_SOURCE_ID, info.id);
					extras.putString(KEY_SOURCE_TITLE, info.title);
					result = new LibraryDetailsFragment();
					result.setArguments(extras);
				}
				break;
		  case PLAYLIST_STREAMS:
		  case PLAYLIST:
				if(info != null) {
					extras = new Bundle();
					extras.putSerializable(KEY_SOURCE_TYPE, info.type);
					extras.putLong(KEY_SOURCE_ID, info.id);
					extras.putString(KEY_SOURCE_TITLE, info.title);
					extras.putSerializable(KEY_PLAYLIST_CATEGORY, info.category);
					result = new PlaylistDetailsFragment();
					result.setArguments(extras);
				}
				break;
		}
		return result;
	}
	
	/**
	 * The result always has category COMMON, because the four-argument constructor sets it and
	 * setArguments reads no category.
	 */
	public ListSource buildSource() {
		return new ListSource(sourceId, sourceIds, sourceType, sourceTitle);
	}
	
	/**
	 * Describes what a library list shows: a single id, a list of artist or album ids, or both,
	 * plus type, title and playlist category. Every constructor except the five-argument one sets
	 * the category to COMMON.
	 */
	public static class ListSource implements Serializable {
		
		public enum SourceType {
			GENRE,
			ARTIST,
			ALBUM,
			PLAYLIST,
			PLAYLIST_STREAMS
		}
		
		public long id;
		public ArrayList<Long> ids;
		public SourceType type;
		public String title;
		public PlaylistType category;
		
		public ListSource(long id, SourceType type, String title) {
			this.id = id;
			this.type = type;
			this.title = title;
			this.category = PlaylistType.COMMON;
		}
		
		/**
		 * The list must be an ArrayList, or the cast throws ClassCastException; id stays 0.
		 */
		public ListSource(List<Long> ids, SourceType type, String title) {
			this.ids = (ArrayList<Long>) ids;
			this.type = type;
			this.title = title;
			this.category = PlaylistType.COMMON;
		}
		
		/**
		 * As above, the list must be an ArrayList or the cast throws.
		 */
		public ListSource(long id, List<Long> ids, SourceType type, String title) {
			this.id = id;
			this.ids = (ArrayList<Long>) ids;
			this.type = type;
			this.title = title;
			this.category = PlaylistType.COMMON;
		}
		
		public ListSource(long id, ArrayList<Long> ids, SourceType type, PlaylistType category, String title) {
			this.id = id;
			this.ids = ids;
			this.type = type;
			this.title = title;
			this.category = category;
		}
		
		public static ListSource artistSource(List<Long> artistIds, String title) {
			return new ListSource(artistIds, SourceType.ARTIST, title);
		}
		
		public static ListSource albumSource(List<Long> albumIds, String title) {
			return new ListSource(albumIds, SourceType.ALBUM, title);
		}
		
		/**
		 * Only SPECIAL_STREAMS maps to PLAYLIST_STREAMS; any other category, null included, maps
		 * to PLAYLIST. The id list is left null.
		 */
		public static ListSource playlistSource(long playlistId, PlaylistType category, String title) {
			SourceType type;
			if(PlaylistType.SPECIAL_STREAMS.equals(category)) {
				type = SourceType.PLAYLIST_STREAMS;
			} else {
				type = SourceType.PLAYLIST;
			}
			return new ListSource(playlistId, null, type, category, title);
		}
		
		public static ListSource genreSource(long genreId, String title) {
			return new ListSource(genreId, SourceType.GENRE, title);
		}
		
	}
	
	public abstract void enableSelection();
	
	protected abstract Adapter getListAdapter();
	
	/**
	 * Reads the keys newInstance writes; a missing id becomes 0 and a missing title the empty
	 * string. The fields are filled before super.setArguments stores the bundle.
	 */
	public void setArguments(Bundle extras) {
		if(extras != null) {
			sourceType = (ListSource.SourceType) extras.getSerializable(KEY_SOURCE_TYPE);
			sourceId = extras.getLong(KEY_SOURCE_ID, 0);
			sourceIds = (ArrayList<Long>) extras.getSerializable(KEY_SOURCE_IDS);
			sourceTitle = extras.getString(KEY_SOURCE_TITLE, "");
		}
		super.setArguments(extras);
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Neither item is handled unless actionModeActive is set; otherwise the call passes to the
		// superclass.
		if(actionModeActive) {
			switch(item.getItemId()) {
			  case android.R.id.home: {
				getActivity().onBackPressed();
	    		return true;
			  }
			  case R.id.menu_item_startactionmode: {
					Adapter listAdapter = getListAdapter();
					// A list with header or footer views wraps its adapter, so the wrapped one is
					// taken to reach the selection methods. The adapter must be an ItemListAdapter
					// or the cast throws.
					if(listAdapter instanceof HeaderViewListAdapter) {
						selectionAdapter = (ItemListAdapter<?>) ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
					} else {
						selectionAdapter = (ItemListAdapter<?>) listAdapter;
					}
					((BaseActivity) getActivity()).startSupportActionMode(this);
					return true;
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// The listeners only act while the mode carries this tag
		mode.setTag(true);
		
		// Each listener holds this fragment and the mode, so it can read the selection and finish
		// the mode. They go into the list as play now, add next, add to end and add to playlist.
		BottomBarButton addNextButton = new BottomBarButton(R.drawable.bottombar_add_next, new AddNextListener(this, mode));
		BottomBarButton addEndButton = new BottomBarButton(R.drawable.bottombar_add_end, new AddToQueueListener(this, mode));
		BottomBarButton addPlaylistButton = new BottomBarButton(R.drawable.bottombar_add_playlist, new InsertIntoPlaylistListener(this, mode));
		BottomBarButton playNowButton = new BottomBarButton(R.drawable.icon_pager_player_fragment, new PlaySelectedListener(this, mode));
		ArrayList<BottomBarButton> buttons = new ArrayList<BottomBarButton>();
		buttons.add(playNowButton);
		buttons.add(addNextButton);
		buttons.add(addEndButton);
		buttons.add(addPlaylistButton);
		BottomBarFragment.showBottomBar(getActivity());			
		BottomBarFragment.setButtons(getActivity(),  buttons);			
		
		activeActionMode = mode;
		
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// With 3 tracks selected, the title is built from actionmode_nselected with 3 and the
		// library_action_mode menu is shown; with none, library_action_mode_single is used.
		// Returns false, leaving the menu alone, when no mode or adapter is set.
		if(activeActionMode != null && selectionAdapter != null) {
			final int selected = selectionAdapter.getSelectedCount();
			activeActionMode.setTitle(getString(R.string.actionmode_nselected, selected));
			menu.clear();
			MenuInflater inflater = mode.getMenuInflater();
			if(selected > 0) {
				inflater.inflate(R.menu.library_action_mode, menu);
			} else {
				inflater.inflate(R.menu.library_action_mode_single, menu);
			}
			return true;
		}
		return false;		
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		EditTrackDialogFragment editDialog;
		Bundle bundle;
		List<Track> tracks;
		ArrayList<Uri> shareFiles;
		switch(item.getItemId()) {
		  case R.id.item_selectall:
			selectionAdapter.selectAll();
			// Invalidating reruns onPrepareActionMode, so the title and menu reflect the new
			// count.
			activeActionMode.invalidate();
			break;
		  case R.id.item_share:
			tracks = selectionAdapter.getSelectedTracks();
			if(tracks != null && tracks.size() > 0) {
				shareFiles = new ArrayList<Uri>();
				for(Track track : tracks) {
					// Each track is shared as a content URI: its audio id is appended to the
					// external audio media URI, so id 42 gives that URI ending in /42.
					shareFiles.add(ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track.getAudioId()));
				}
				AndroidUtils.shareFiles(getActivity(), shareFiles);
			}
			mode.finish();
			break;
		  case R.id.item_edit:
			if(selectionAdapter != null) {
				tracks = selectionAdapter.getSelectedTracks();
				if(tracks != null && tracks.size() > 0) {
					editDialog = new EditTrackDialogFragment();
					bundle = new Bundle();
					// The selected list is read again and must be Serializable to go into the
					// bundle.
					bundle.putSerializable(EditTrackDialogFragment.trackListKey, (Serializable) selectionAdapter.getSelectedTracks());
					editDialog.setArguments(bundle);
					editDialog.show(getFragmentManager(), "track_editor_dialog_fragment");
				}
			}
			// Finishing runs onDestroyActionMode, which clears the selection, so the tracks go
			// into the dialog's arguments before this.
			mode.finish();
			break;
		}
		// Every item, handled or not, is reported as consumed.
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Only an attached fragment with an adapter notifies the activity and drops the selection.
		// Nulling selectionAdapter makes any stale bottom-bar listener do nothing but finish the
		// mode. In every case the bottom bar is hidden and the shared mode is cleared.
		if(isAdded() && selectionAdapter != null) {
			((BaseActivity) getActivity()).onActionModeFinished();
			selectionAdapter.clearSelection();
			selectionAdapter = null;
		}
		BottomBarFragment.hideBottomBar(getActivity());			

		activeActionMode = null;
	}
	
}
