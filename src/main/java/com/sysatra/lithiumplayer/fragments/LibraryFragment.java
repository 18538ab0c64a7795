/*
 * Hosts the music library screen, where a ViewAnimator flips between a content panel and a details
 * panel, each filled by a child fragment, with a Navigator for picking categories. A Navigator
 * selection arrives at loadContent(Category), which maps the category to an integer code and calls
 * showContentFragment. That code is saved in preferences so that onViewCreated can reopen the last
 * tab. showDetailFragment flips to the details panel and keeps its list source in the static
 * pendingDetail, which onViewCreated uses to rebuild the details fragment while the static
 * detailsShown flag is still set. Action mode is passed to whichever child panel is visible.
 */
package com.sysatra.lithiumplayer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.SearchActivity;
import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.albums.AlbumsFragment;
import com.sysatra.lithiumplayer.albums.LibraryGridFragment;
import com.sysatra.lithiumplayer.albums.LibraryListFragment;
import com.sysatra.lithiumplayer.library.AbstractLibraryFragment;
import com.sysatra.lithiumplayer.library.AbstractLibraryFragment.ListSource;
import com.sysatra.lithiumplayer.library.BaseLibraryFragment;
import com.sysatra.lithiumplayer.ui.bottombar.BottomBarFragment;
import com.sysatra.lithiumplayer.views.librarynavigators.Navigator;
import com.sysatra.lithiumplayer.views.librarynavigators.Navigator.Category;
import com.sysatra.lithiumplayer.views.librarynavigators.Navigator.NavigatorListener;

import java.io.Serializable;

/**
 * Fragment encapsulating the library layout. 
 * Contains library details, library content and the navigator. 
 */
public class LibraryFragment extends BaseLibraryFragment implements NavigatorListener, Serializable {
	/**
	 * Static, so every instance and the static isDetailsShown share one flag, and it outlives any
	 * single view hierarchy.
	 */
	private static boolean detailsShown = false;
	private Navigator navigator;
	ViewAnimator flipper;
	/**
	 * Source of the details list last shown; static so it survives view recreation and lets
	 * onViewCreated rebuild the same details fragment.
	 */
	private static ListSource pendingDetail = null;
	private boolean showcaseShown = false;
	/**
	 * Set only while the library showcase has not been shown yet, and passed to showShowcase in
	 * enableActionMode.
	 */
	private View showcaseAnchor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Runs only when the fragment is first created; because the instance is retained, onCreate
		// is skipped when the view is rebuilt, so a true flag can still reach onViewCreated then.
		setDetailsShown(false);
		super.onCreate(savedInstanceState);

		showcaseShown = MainApp.getPreferences().getBoolean("pref_key_sc_lib_shown", false);
		setRetainInstance(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(outState == null){
			outState = new Bundle();
		}
		// Stores the details flag under the key "back" alongside the base class state.
		outState.putBoolean("back", detailsShown);
		super.onSaveInstanceState(outState);
	}

	public static void setDetailsShown(boolean shown) {
		detailsShown = shown;
	}

	public static boolean isDetailsShown() {
		return detailsShown;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The library menu is inflated only while action mode is active; otherwise only the base
		// class items are added.
		if (actionModeActive) {
			inflater.inflate(R.menu.library_menu, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The search item opens SearchActivity; every other item is left to the base class.
		if (item.getItemId() == R.id.menu_item_lpsearch) {
			getActivity().startActivity(new Intent(getActivity(), SearchActivity.class));
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.library, container, false);
		flipper = (ViewAnimator) view.findViewById(R.id.viewFlipper);
		navigator = (Navigator) view.findViewById(R.id.navigator);
		// The listener is attached only if the inflated layout contains the navigator view.
		if (navigator != null) {
			navigator.setOnLibraryCategorySelectedListener(this);
		}
		if(!showcaseShown) {
			showcaseAnchor = view;
		}
		return view;
	}
	
	/**
	 * False until the first showContentFragment call on this instance; it decides between adding
	 * and replacing the content child.
	 */
	private boolean contentAttached = false;

	/**
	 * Restores the last library tab and, if the details panel was open, the details fragment.
	 */
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		// Read before showContentFragment, because that call always resets the flag to false.
		boolean detailsWereShown = isDetailsShown();
		// The default 41755 is the value loadContent(Category) uses for TRACKS.
		showContentFragment(MainApp.getPreferences().getInt("pref_key_last_lib_tab", 41755), false);
		
		if(detailsWereShown){
			// Rebuilds the details fragment from the saved source without animation, so the
			// flipper jumps straight to the details panel.
			showDetailFragment(AbstractLibraryFragment.newInstance(getActivity(), pendingDetail), 212, false);
		} else {
			// With no details panel to restore, the stale source is dropped.
			pendingDetail = null;
		}
	}

	/**
	 * Shows a content fragment for the specified category.
	 * @param category
	 * @param animated apply transition animation
	 */
	public void showContentFragment(int category, boolean animated) {
		// commit() writes synchronously, so the chosen code is saved before the child fragments
		// change.
		MainApp.getPreferences().edit().putInt("pref_key_last_lib_tab", category).commit();
		FragmentManager fragMan = getChildFragmentManager();
		// A details fragment that is still attached leaves action mode and is marked for refresh,
		// since the content panel takes over.
		AbstractLibraryFragment detailFragment = (AbstractLibraryFragment) fragMan.findFragmentById(R.id.details_fragment);
		if(detailFragment != null) {
			detailFragment.disableActionMode();
			detailFragment.markForRefresh();
		}
		// Each category has its own tag, for example "library_subfragment41758", so an existing
		// child for that code is reused instead of being built again.
		BaseLibraryFragment contentFragment = (BaseLibraryFragment) fragMan.findFragmentByTag(String.format("library_subfragment%d", category));
		FragmentTransaction trans = fragMan.beginTransaction();
		if(contentFragment == null){
			Bundle args = new Bundle();
			// Codes 41756 and 41757 (ARTISTS and GENRES in loadContent) get a grid and 62933
			// (ALBUMS) gets AlbumsFragment. Any other code, including a stored value that
			// loadContent never produces, gets a list. Each receives the code as its loader id.
			switch(category) {
			
			case 41756:
			case 41757:
				args.putInt(LibraryListFragment.KEY_LOADER_ID, category);
				contentFragment = new LibraryGridFragment();
				break;
			case 62933:
				args.putInt(AlbumsFragment.LOADER_ID_KEY, category);
				contentFragment = new AlbumsFragment();
				break;
			default:
				args.putInt(LibraryListFragment.KEY_LOADER_ID, category);
				contentFragment = new LibraryListFragment();
			break;
			}
			contentFragment.setArguments(args);
			
			// The first content fragment on this instance is added; later ones replace whatever
			// occupies the content container.
			if(!contentAttached){
				trans.add(R.id.content_fragment, contentFragment, String.format("library_subfragment%d", category));
			}else{
				trans.replace(R.id.content_fragment, contentFragment, String.format("library_subfragment%d", category));
			}
			
		} else {
			trans.replace(R.id.content_fragment, contentFragment, String.format("library_subfragment%d", category));
		}
		// The transaction runs asynchronously, so the calls below act on the fragment object
		// before it is necessarily attached.
		trans.commit();

		// The flip back runs only when leaving the details panel with animation; otherwise, in
		// action mode, the content fragment is given action mode and a refresh directly.
		if(isDetailsShown() && animated){
			// Flip back from the details panel to the content
			com.common.android.ui.anim.AnimationHelper.flip(flipper, 
					com.common.android.ui.anim.AnimationHelper.FlipDirection.LEFT_RIGHT, 
					MainApp.deviceType.equals(MainApp.DeviceType.TABLET) ? 0.25f : 0.65f, new ContentShownFlipListener(this, contentFragment), null);
				// The saved scroll position is reset whenever the details panel is left, here and in
				// closeDetails.
				AbstractLibraryFragment.savedScrollPosition = 0;
		} else if(actionModeActive) {
			contentFragment.enableActionMode();
			contentFragment.markForRefresh();
		}
		// Every path ends with the content panel counted as visible.
		setDetailsShown(false);
		contentAttached = true;
	}

	/**
	 * Shows the given fragment in the details panel.
	 * @param fragment
	 * @param duration
	 * @param animated apply transition animation
	 */
	public void showDetailFragment(AbstractLibraryFragment fragment, int duration, boolean animated) {
		// The bottom bar buttons are set to null before the details panel takes over.
		BottomBarFragment.setButtons(getActivity(), null);
		FragmentManager fragMan = getChildFragmentManager();
		FragmentTransaction trans = fragMan.beginTransaction();
		trans.replace(R.id.details_fragment, fragment, "library_detailsfragment");
		trans.commit();
		if(animated) {
			// Selection mode stays off during the animated flip; DetailsShownFlipListener receives
			// the fragment for when the flip ends.
			fragment.setSelectionMode(false);
			com.common.android.ui.anim.AnimationHelper.flip(flipper, 
					com.common.android.ui.anim.AnimationHelper.FlipDirection.LEFT_RIGHT, 
					MainApp.deviceType.equals(MainApp.DeviceType.TABLET) ? 0.25f : 0.65f, new DetailsShownFlipListener(this, fragment), null);
		} else {
			// Without animation the flip is immediate, and in action mode selection passes to the
			// detail fragment at once. The animated path hands the fragment to
			// DetailsShownFlipListener instead.
			flipper.showNext();
			if(actionModeActive){
				fragment.setSelectionMode(true);
				fragment.enableActionMode();
			}
		}
		// Kept so that onViewCreated can rebuild this details view through
		// AbstractLibraryFragment.newInstance.
		pendingDetail = fragment.buildSource();
	    ((BaseActivity)getActivity()).refreshActionBar();
		// The content panel gives up action mode while the details panel is shown.
		BaseLibraryFragment contentFragment = (BaseLibraryFragment) fragMan.findFragmentById(R.id.content_fragment);
		if(contentFragment != null){
			contentFragment.disableActionMode();
		}

		setDetailsShown(true);
	}



	/**
	 * Closes the detail panel so the content listing is visible once more.
	 */
	public boolean closeDetails() {
		// Returns false and does nothing when the details panel is not shown; otherwise flips back
		// and returns true.
		boolean handled = false;
		if(isDetailsShown()) {
			FragmentManager fragMan = getChildFragmentManager();
			AbstractLibraryFragment detailFragment = (AbstractLibraryFragment) fragMan.findFragmentById(R.id.details_fragment);
			if(detailFragment!= null) {
				detailFragment.disableActionMode();
			}
			com.common.android.ui.anim.AnimationHelper.flip(flipper, 
				com.common.android.ui.anim.AnimationHelper.FlipDirection.LEFT_RIGHT, 
				MainApp.deviceType.equals(MainApp.DeviceType.TABLET) ? 0.25f : 0.65f, null, null);
			setDetailsShown(false);
			// Leaving the details panel resets the saved scroll position, as showContentFragment
			// also does.
			AbstractLibraryFragment.savedScrollPosition = 0;
			handled = true;
			// With the flag now false, this routes action mode to the content fragment, disables
			// it on the details fragment and turns off the home-as-up button.
			enableActionMode();
			// Rebuilds the options menu for the content state.
			getActivity().invalidateOptionsMenu();
		}
		return handled;
	}

	@Override
	public void loadContent(ContentType reason) {
	}
	
	/**
	 * When in action mode, callback through to fragments to enable their action mode functionality as well.
	 */
	@Override
	public void enableActionMode() {
		super.enableActionMode();
		// When the details panel is visible, only the details fragment gets selection and action
		// mode; otherwise only the content fragment gets action mode.
		if(isDetailsShown()) {
			AbstractLibraryFragment detailFragment = (AbstractLibraryFragment)getChildFragmentManager().findFragmentById(R.id.details_fragment);
			if(detailFragment != null) {
				detailFragment.setSelectionMode(true);
				detailFragment.enableActionMode();
			}
			BaseLibraryFragment contentFragment = (BaseLibraryFragment)getChildFragmentManager().findFragmentById(R.id.content_fragment);
			if(contentFragment != null) {
				contentFragment.disableActionMode();
			}

		} else {
			BaseLibraryFragment detailFragment = (BaseLibraryFragment) getChildFragmentManager().findFragmentById(R.id.details_fragment);
			if(detailFragment != null) {
				detailFragment.disableActionMode();
			}
			BaseLibraryFragment contentFragment = ((BaseLibraryFragment) getChildFragmentManager().findFragmentById(R.id.content_fragment));
			if(contentFragment != null) {
				contentFragment.enableActionMode();
			}
		}
		// Guarded because getActivity() is needed below and is only available while the fragment
		// is attached.
		if(isAdded()){
			((ActionBarActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(isDetailsShown());
			((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailsShown());
			// The showcase appears once: the preference and the field both record it, so later
			// calls and later instances skip it.
			if(!showcaseShown) {
				((BaseActivity) getActivity()).showShowcase(showcaseAnchor, R.string.showcase_title_library, R.string.showcase_message_library);
				MainApp.getPreferences().edit().putBoolean("pref_key_sc_lib_shown", true).apply();
				showcaseShown = true;
			}
		}
	}
	
	/**
	 * When exiting action mode, callback through to fragments to disable their action mode functionality as well.
	 */
	@Override
	public void disableActionMode() {
		super.disableActionMode();
		// Unlike enableActionMode, this turns action mode off on both child panels whichever one
		// is visible.
		BaseLibraryFragment detailFragment = (BaseLibraryFragment) getChildFragmentManager().findFragmentById(R.id.details_fragment);
		if(detailFragment != null) {
			detailFragment.disableActionMode();
		}
		BaseLibraryFragment contentFragment = ((BaseLibraryFragment) getChildFragmentManager().findFragmentById(R.id.content_fragment));
		if(contentFragment != null) {
			contentFragment.disableActionMode();
		}
		
	}

	@Override
	public void onProgress(float progress) {
	}

	@Override
	public void loadContent(Category category) {
		// Every selection is animated; a category not listed leaves the current tab unchanged.
		switch(category) {
		case ALBUMS:
			showContentFragment(62933, true);
			break;
		case ARTISTS:
			showContentFragment(41756, true);
			break;
		case FOLDERS:
			showContentFragment(41759, true);
			break;
		case GENRES:
			showContentFragment(41757, true);
			break;
		case PLAYLISTS:
			showContentFragment(41758, true);
			break;
		case TRACKS:
			showContentFragment(41755, true);
			break;
		default:
			break;
		}
	}

	@Override
	public void markForRefresh() {
		super.markForRefresh();
		
	}
}
