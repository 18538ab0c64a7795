/*
 * Base fragment for library screens, holding the argument keys and two flags. actionModeActive
 * lets AbstractLibraryFragment start selection from the options menu; needsRefresh is set by
 * markForRefresh and cleared on every resume.
 */
package com.sysatra.lithiumplayer.library;

import android.support.v4.app.Fragment;

public abstract class BaseLibraryFragment extends Fragment {
	
	/**
	 * Each key is the simple class name plus a suffix, so KEY_SOURCE_ID is
	 * "BaseLibraryFragment.key_preserver_id"; the five keys all differ.
	 */
	public static final String KEY_SOURCE_TYPE = BaseLibraryFragment.class.getSimpleName()+ ".key_preserver_type";
	public static final String KEY_SOURCE_ID = BaseLibraryFragment.class.getSimpleName() + ".key_preserver_id";
	public static final String KEY_SOURCE_IDS = BaseLibraryFragment.class.getSimpleName() + ".key_preserver_ids";
	public static final String KEY_SOURCE_TITLE = BaseLibraryFragment.class.getSimpleName() + ".key_preserver_title";
	public static final String KEY_PLAYLIST_CATEGORY = BaseLibraryFragment.class.getSimpleName() + ".key_preserver_playlist_title";

	public enum ContentType {
		PLAYLISTS,
		TRACKS,
		ALBUMS,
		ARTISTS,
		GENRES
	};

	public boolean actionModeActive;
	protected boolean needsRefresh;
	
	public BaseLibraryFragment() {
		super();
		actionModeActive = false;
		setHasOptionsMenu(true);
	}
	
	public abstract void loadContent(ContentType updateWhat);
	
	@Override
	public void onResume() {
		super.onResume();
		// Cleared after super.onResume, so a mark made before the fragment resumes does not
		// survive it.
		needsRefresh = false;
	}
	
	public void enableActionMode() {
		actionModeActive = true;
	}
	
	public void disableActionMode() {
		actionModeActive = false;
	}
	
	public void markForRefresh() {
		needsRefresh = true;
	}
	
	/**
	 * These hooks do nothing here; subclasses may override them.
	 */
	public void onFragmentSelected() {
	}
	
	public void onFragmentDeselected() {
	}
	
	public void scrollToTop() {
	}

}
