/*
 * Hosts a three-page pager (library, player, playlist) and keeps its tabs, library navigator,
 * action mode, GL background and gesture overlay in step with the current page. onCreate works out
 * the device type and a start page from saved state, the last-tab preference or the launching
 * intent, and stores it through setPagerOffset; onResume then builds the pager from that stored
 * offset while viewPager is still null. Separate page-change and pre-draw listener objects call
 * back into the package-visible fields and methods here as the user scrolls. The static
 * pagerOffset and actionModeActive are shared by every instance, and actionModeActive is reset in
 * both onCreate and onDestroy. Subclasses finish their setup in postCreate, the last step of
 * onCreate.
 */
package com.sysatra.lithiumplayer.activities;

import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.MainApp.DeviceType;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.equalizer.VisualizerController;
import com.sysatra.lithiumplayer.albums.AlbumsFragment;
import com.sysatra.lithiumplayer.albums.LibraryListFragment;
import com.sysatra.lithiumplayer.fragments.BasePlayListFragment;
import com.sysatra.lithiumplayer.fragments.LibraryFragment;
import com.sysatra.lithiumplayer.fragments.PlayerFragment;
import com.sysatra.lithiumplayer.library.BaseLibraryFragment;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.ui.bottombar.BottomBarFragment;
import com.sysatra.lithiumplayer.ui.dialogs.EditAlbumDialog;
import com.sysatra.lithiumplayer.util.DisplayUtils;
import com.sysatra.lithiumplayer.util.GestureManager;
import com.sysatra.lithiumplayer.views.CustomViewPager;
import com.sysatra.lithiumplayer.views.PlayerInterface;
import com.sysatra.lithiumplayer.views.ScaledPagerAdapter;
import com.sysatra.lithiumplayer.views.background.GLBackgroundView;
import com.sysatra.lithiumplayer.views.librarynavigators.Navigator;

/**
 * One object receives recognised gestures from the overlay, clicks from the three tab buttons and
 * category picks from the navigator.
 */
public abstract class BasePagerActivity extends BaseActivity implements GestureOverlayView.OnGesturePerformedListener, View.OnClickListener, Navigator.NavigatorListener {
    /**
     * Bundle keys
     */
    public static final String keyPage = PagerActivity.class.getSimpleName() + ".key_page";
    /**
     * keyPage serves both as the saved-state key and as the launching intent extra read in
     * onCreate; both keys are built from PagerActivity's simple name, not this class's.
     */
    public static final String keyCategory = PagerActivity.class.getSimpleName() + ".key_category";
    /**
     * Shared page position: the plain page index on phones and the scaled value from
     * setPagerOffset on tablet layout; fractional values appear while a scroll is in progress.
     */
    public static float pagerOffset = 0;
    /**
     * Set when startSupportActionMode opens a mode; cleared in onActionModeFinished, onCreate and
     * onDestroy.
     */
    public static boolean actionModeActive = false;
    GLBackgroundView backgroundView;
    GestureOverlayView gestureOverlay;
    ActionMode actionMode;
    /**
     * Stays null until onResume calls setupPager, and onResume uses that null test so the pager is
     * built once per instance.
     */
    CustomViewPager viewPager = null;
    Navigator navigator;
    ImageButton libraryTab;
    ImageButton playerTab;
    ImageButton playlistTab;
    View pagerIndicator;
    /**
     * True when the stored device type is TABLET and DisplayUtils also reports a tablet display;
     * set in detectDeviceType.
     */
    boolean tabletLayout;
    /**
     * Page the pager last settled on; written by setupPager and by the page listener when
     * scrolling goes idle.
     */
    int currentPage;
    /**
     * Library category last loaded through loadContent; saved and restored under keyCategory,
     * NOTHING when there is none.
     */
    private Navigator.Category category = Navigator.Category.NOTHING;
    private View extraView;
    private ScaledPagerAdapter pagerAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The static flag outlives a destroyed instance, so each new instance starts it afresh.
        actionModeActive = false;
        // detect device type
        detectDeviceType();
        // With the override-lock setting on, the window turns the screen on, keeps it awake and
        // shows over the keyguard.
        if (AppSettings.getInstance().overrideLock) {
            this.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
        }
        // The layout is set before any findViewById call that follows.
        this.setContentView(R.layout.activity_pager);

        setupToolbar((Toolbar) findViewById(R.id.my_awesome_toolbar));


        backgroundView = (GLBackgroundView) findViewById(R.id.backGroundView);

        pagerIndicator = findViewById(R.id.pagerIndicator);
        navigator = (Navigator) findViewById(R.id.navigator);
        gestureOverlay = (GestureOverlayView) findViewById(R.id.gestureOverlayView1);
        extraView = null;

        // The navigator may be absent from this layout, so it is null-checked here.
        if (navigator != null)
            navigator.setOnLibraryCategorySelectedListener(this);
        // start on the player page while music is playing
        int startPage = LithiumMusicService.isPlaying() ? 1 : 0;
        // check for resumed instance, if available use these indexes to display the good fragments
        if (savedInstanceState != null) {
            // A restored page takes precedence over the playing default; the category may be
            // missing from the bundle, hence the NOTHING fallback.
            startPage = savedInstanceState.getInt(keyPage, startPage);
            category = (Navigator.Category) savedInstanceState.getSerializable(keyCategory);
            if (category == null)
                category = Navigator.Category.NOTHING;
        } else {
            // check if we are playing music
            if (startPage != 1) {
                // restore the last selected tab
                startPage = MainApp.getPreferences().getInt("pref_key_last_tab", startPage);
            }
        }
        // The intent extra overrides both saved state and the preference; for example an intent
        // with keyPage 2 opens the playlist even while music plays.
        Intent startPageIntent = getIntent();
        // check for a start page intent (happens if we know what item we want to display
        if (startPageIntent != null) {
            startPage = startPageIntent.getIntExtra(keyPage, startPage);
        }
        // set active page
        setPagerOffset(startPage);
        // update bottombar
        refreshBottomBar();
        // title
        // The title stays empty; the pager indicator and tabs take its place.
        getSupportActionBar().setTitle("");
        /* just for initial layouting */
        if (startPage == 1) {
            // Example: playing with no saved state and no extra gives startPage 1, so the player
            // layout is prepared before the pager exists.
            initPlayerLayout();
        }
        // set tablet view
        if (DeviceType.TABLET == MainApp.deviceType && DisplayUtils.isTablet(this)) {
            // Same condition as tabletLayout: in the tablet layout the player tab button is
            // hidden.
            findViewById(R.id.tabPlayer).setVisibility(View.GONE);
        }
        // set external flag
        LithiumMusicService.suppressScreenOffLaunch = true;
        // remove the window background to avoid overdraw
        getWindow().setBackgroundDrawable(null);
        // pre-draw listener to draw after layout is done
        this.getWindow().getDecorView().getViewTreeObserver()
                .addOnPreDrawListener(new PagerPreDrawListener(this));
        /* call postCreate in subclass */
        postCreate();
    }

    /**
     * Returns true so the menu is shown whatever the superclass returns.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (extraView != null) {
            extraView.setVisibility(AppSettings.getInstance().effectIntensity > 2 ? View.VISIBLE : View.GONE);
        }
        // setupPager receives the stored offset, not the raw page; on tablet layout a start page
        // of 1 was stored as 2.0 and setupPager clamps it back to page 1.
        if (viewPager == null) {
            // happens when resuming the activity
            setupPager((int) PagerActivity.pagerOffset);
        }

    }

    @Override
    protected void setupSystemBarPadding(View v, boolean noNavigationBar) {
        // The passed view and flag are ignored: padding always goes to the top frame, with the
        // navigation-bar flag taken from the display.
        super.setupSystemBarPadding(findViewById(R.id.topFrame), !DisplayUtils.hasNavigationBar(this));
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // viewPager was set by onResume, which runs before onPostResume, so the background can be
        // synced to the current item here.
        backgroundView.setVisibility(View.VISIBLE);
        if (tabletLayout) {
            backgroundView.setPagerPosition(viewPager.getCurrentItem());
        } else {
            backgroundView.setPagerPosition(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        /* attempt once to gain focus. */
        LithiumMusicService.requestFocusGain();
        /* gestures */
        if (gestureOverlay != null) {
            gestureOverlay.setGestureColor(this.getResources().getColor(R.color.red_overlay));
            gestureOverlay
                    .setUncertainGestureColor(this.getResources().getColor(R.color.red_overlay));
            this.gestureOverlay.setGestureVisible(AppSettings.getInstance().gesturesPreview);
            this.gestureOverlay.setEnabled(AppSettings.getInstance().gesturesEnabled);
            // Clearing first keeps repeated onStart calls from registering this activity more than
            // once.
            this.gestureOverlay.removeAllOnGesturePerformedListeners();
            this.gestureOverlay.addOnGesturePerformedListener(this);
            this.gestureOverlay.setEnabled(AppSettings.getInstance().gesturesEnabled);
        }
        if (backgroundView != null) {
            backgroundView.onResume();
            // The background receives visualizer data only between onStart and onStop, where it is
            // removed again.
            VisualizerController.getInstance().addListener(backgroundView);
            /* start visualizer */
            if (LithiumMusicService.isPlaying()) {
                // The visualizer is resumed only when music is already playing at start.
                VisualizerController.resumeVisualizer();
            }
        }
    }

    @Override
    public void onStop() {
        if (backgroundView != null) {
            // Mirrors onStart: the background is paused and unregistered and the visualizer
            // paused, whether or not music is playing.
            backgroundView.onPause();
            VisualizerController.getInstance().removeListener(backgroundView);
            VisualizerController.pauseVisualizer();
        }
        if (actionMode != null) {
            // An open action mode is finished on stop, so none carries over into the next start.
            actionMode.finish();
            actionMode = null;
        }
        if (gestureOverlay != null) {
            this.gestureOverlay.removeAllOnGestureListeners();
        }

        super.onStop();
    }

    /**
     * Decides the device type once per process by inflating the launcher layout: if the resources
     * chosen for this configuration contain the identifier view, the device is TABLET, otherwise
     * PHONE; later activities reuse MainApp.deviceType.
     */
    private void detectDeviceType() {
        if (DeviceType.UNDEF.equals(MainApp.deviceType)) {
            final View v = LayoutInflater.from(this).inflate(
                    R.layout.activity_launcher, null);
            if (v.findViewById(R.id.identifier) != null)
                MainApp.deviceType = DeviceType.TABLET;
            else
                MainApp.deviceType = DeviceType.PHONE;
        }
        // Both checks are needed, so a TABLET device whose display DisplayUtils does not report as
        // a tablet uses the phone layout.
        this.tabletLayout = MainApp.deviceType == DeviceType.TABLET
                && DisplayUtils.isTablet(getApplicationContext());
        // make sure the service is started
        LithiumMusicService.startupService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // set external flag
        LithiumMusicService.suppressScreenOffLaunch = false;
        // Static values are reset so a later instance starts from a zero screen top and no action
        // mode.
        PlayerInterface.screenTop = 0;
        actionModeActive = false;
        // During a configuration change the service is kept for the recreated activity; it is
        // stopped only on a real destroy while nothing plays.
        if (!this.isChangingConfigurations()) {
            if (!LithiumMusicService.isPlaying()) {
                // close activity and service if activity is destroyed while not playing
                stopService(new Intent(BasePagerActivity.this, LithiumMusicService.class));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save the currently open page and category
        if (outState == null) {
            // Guards the put calls below against a null bundle.
            outState = new Bundle();
        }
        // The real pager item is saved, not the scaled offset, so restoring passes through
        // setPagerOffset again.
        outState.putInt(BasePagerActivity.keyPage, viewPager.getCurrentItem());
        outState.putSerializable(BasePagerActivity.keyCategory, category);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // A back press first ends an open action mode, tagged FALSE like the page listener does,
        // and is consumed; off the library page it goes straight to the superclass, and on the
        // library page closeDetails runs first.
        if (actionMode != null) {
            actionMode.setTag(Boolean.FALSE);
            actionMode.finish();
            actionMode = null;
        } else if (viewPager.getCurrentItem() != 0
                || !((LibraryFragment) getSupportFragmentManager().findFragmentById(R.id.libraryFragment)).closeDetails()) {
            // on the library page a back press first closes an open detail view
            if (!LithiumMusicService.isPlaying()) {
            }
            // Reached off the library page, or on it when closeDetails returned false.
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    // Pager Interface
    void setPagerOffset(float offset) {
        // Tablet layout doubles the index and caps it at 2, e.g. 0.5 gives 1.0 and both 1 and 2
        // give 2.0; phones keep the index unchanged.
        if (tabletLayout) {
            // don't go further than two if we are on tablet layout
            PagerActivity.pagerOffset = Math.min(offset * 2f, 2f);
        } else {
            PagerActivity.pagerOffset = offset;
        }
    }

    /**
     * Builds the pager once: the fragments first learn the current page, then the adapter, page
     * listener and tab clicks are wired, and finally the start page is applied.
     */
    private void setupPager(final int startPage) {
        // update the action mode state of the fragments
        updateFragments(startPage);
        currentPage = startPage;
        // setup the viewPager
        this.viewPager = (CustomViewPager) findViewById(R.id.pager);
        viewPager.setVisibility(View.VISIBLE);
        // Descendants may take focus while the adapter attaches its fragments; focus is blocked
        // again right after.
        viewPager.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        this.pagerAdapter = new PagerFragmentAdapter(this.getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        viewPager.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // A limit of three on each side covers all three pages, so none is destroyed while
        // swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnPageChangeListener(new PagerPageListener(this));
        this.libraryTab = (ImageButton) findViewById(R.id.tabLibrary);
        this.playerTab = (ImageButton) findViewById(R.id.tabPlayer);
        this.playlistTab = (ImageButton) findViewById(R.id.tabPlaylist);
        this.libraryTab.setOnClickListener(this);
        this.playerTab.setOnClickListener(this);
        this.playlistTab.setOnClickListener(this);
        // move to correct starting position, at most the second page on tablets
        int newPage = startPage;
        if (DeviceType.TABLET.equals(MainApp.deviceType)) {
            if (DisplayUtils.isTablet(this)) {
                // Example on a tablet display: startPage 2 becomes page 1 with swiping right
                // disallowed; page 0 stays 0 with swiping allowed.
                newPage = Math.min(startPage, 1);
                viewPager.setDisallowSwipeRight(newPage > 0);
            }
        }
        viewPager.setCurrentItem(newPage);
        // Only tablets refuse swipes right (set above, updated by PagerPageListener when the pager
        // settles); a phone that starts on page 1 or 2 must still swipe back to the library.
        // Runs again after setCurrentItem, because the tablet clamp may have moved the page away
        // from startPage.
        updateFragments(viewPager.getCurrentItem());
        // show or hide the navigator
        navigator.setVisibility(startPage == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Enables action mode for the fragment of the given page and disables it for the others,
     * except with TABLET type on a tablet display, where the player fragment keeps it and every
     * fragment keeps it when currentPage is above 0. Example there with currentPage 0: library
     * enabled, player enabled, playlist disabled. Fragments not found in the manager are skipped.
     */
    void updateFragments(int currentPage) {
        for (int i = 0; i < 3; i++) {
            // only the current page will show action mode when on tablets
            int fragmentID = 0;
            switch (i) {
                case 0:
                    fragmentID = R.id.libraryFragment;
                    break;
                case 1:
                    fragmentID = R.id.playerFragment;
                    break;
                case 2:
                    fragmentID = R.id.playlistFragment;
                    break;
            }
            final BaseLibraryFragment f = (BaseLibraryFragment) this.getSupportFragmentManager()
                    .findFragmentById(fragmentID);
            if (f != null) {
                if (currentPage == i) {
                    f.enableActionMode();
                } else {
                    if (DeviceType.TABLET.equals(MainApp.deviceType)) {
                        if (DisplayUtils.isTablet(this)) {
                            // disable action mode when not the current tab
                            // unless we are
                            // playing or on playlist tab
                            if (i == 1 || currentPage > 0)
                                f.enableActionMode();
                            else
                                f.disableActionMode();
                        } else {
                            f.disableActionMode();
                        }
                    } else {
                        // disable action mode
                        f.disableActionMode();
                    }
                }
            }
        }
    }

    /**
     * Clears the bottom bar buttons once the pager exists; when called from onCreate, viewPager is
     * still null and nothing happens.
     */
    final void refreshBottomBar() {
        final BottomBarFragment f = (BottomBarFragment) getSupportFragmentManager().findFragmentById(
                R.id.bottomBar);
        if (f != null && viewPager != null) {
            f.clearButtons();
        }
    }

    /**
     * Acts only while the library page is showing; on other pages libraryFragment stays null and
     * the category is not stored. Each case resets the matching static scroll position so the new
     * list opens at the top, and passes an id that updateLibraryTabIcon also switches on.
     */
    @Override
    public void loadContent(final Navigator.Category type) {
        // let the library fragment know what we clicked
        LibraryFragment libraryFragment = null;
        if (viewPager.getCurrentItem() == 0) {
            libraryFragment = (LibraryFragment) getSupportFragmentManager().findFragmentById(R.id.libraryFragment);
        }
        if (libraryFragment != null) {
            switch (type) {
                case TRACKS: {
                    LibraryListFragment.savedScrollPosition = 0;
                    libraryFragment.showContentFragment(41755,
                            true);
                    break;
                }
                case ALBUMS: {
                    // Albums reset their own scroll position rather than the shared list one.
                    AlbumsFragment.savedScrollPosition = 0;
                    libraryFragment.showContentFragment(62933,
                            true);
                    break;
                }
                case ARTISTS: {
                    LibraryListFragment.savedScrollPosition = 0;
                    libraryFragment.showContentFragment(41756,
                            true);
                    break;
                }
                case GENRES: {
                    LibraryListFragment.savedScrollPosition = 0;
                    libraryFragment.showContentFragment(41757,
                            true);
                    break;
                }
                case PLAYLISTS: {
                    LibraryListFragment.savedScrollPosition = 0;
                    libraryFragment.showContentFragment(41758,
                            true);
                    break;
                }
                case FOLDERS: {
                    LibraryListFragment.savedScrollPosition = 0;
                    libraryFragment.showContentFragment(41759,
                            true);
                    break;
                }
            }
            // The action mode is kept while isDetailVisible reports true and closed otherwise.
            if (!isDetailVisible())
                this.closeActionMode();
            category = type;
        }
    }

    /**
     * Navigator progress is ignored here.
     */
    @Override
    public void onProgress(final float progress) {
    }

    @Override
    public void showPage(final int position) {
        if (viewPager != null) {

            // With TABLET device type, a request for page 1 is ignored; the check uses the device
            // type only, not the display.
            if (!(position == 1 && MainApp.deviceType.equals(DeviceType.TABLET)))
                viewPager.setCurrentItem(position, true);
        }
    }

    @Override
    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        // Any previous mode is closed first, so actionMode tracks at most one.
        this.closeActionMode();
        actionMode = super.startSupportActionMode(callback);
        BasePagerActivity.actionModeActive = true;
        // True marks a mode started here; the page listener and back press tag it false before
        // finishing it.
        actionMode.setTag(true);
        if (navigator != null) {
            navigator.setVisibility(View.GONE);
        }
        // hide the pager indicator
        pagerIndicator.setVisibility(View.INVISIBLE);
        // INVISIBLE keeps the indicator's space, so the layout does not shift while the mode is
        // open.
        pagerIndicator.setEnabled(false);
        MainApp.actionModeOpen = true;
        BottomBarFragment footerFragment = (BottomBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.bottomBar);
        if (footerFragment != null) {
            // The bottom bar fades in for the mode and fades out again in onActionModeFinished.
            footerFragment.fadeIn();
        }
        return actionMode;
    }

    @Override
    public void onActionModeFinished() {
        // Undoes the steps of startSupportActionMode: bar faded out, flags cleared, indicator and
        // navigator shown.
        actionMode = null;
        BottomBarFragment footerFragment = (BottomBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.bottomBar);
        if (footerFragment != null) {
            footerFragment.fadeOut();
        }
        BasePagerActivity.actionModeActive = false;
        // show the pager indicator
        pagerIndicator.setVisibility(View.VISIBLE);
        pagerIndicator.setEnabled(true);
        MainApp.actionModeOpen = false;
        if (navigator != null) {
            navigator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(final View view) {
        // Each tab clears the other two tab backgrounds; its own highlight comes from
        // updateTabColors as the pager scrolls.
        switch (view.getId()) {
            case R.id.tabLibrary: {
                playlistTab.setBackgroundColor(Color.TRANSPARENT);
                playerTab.setBackgroundColor(Color.TRANSPARENT);
                viewPager.setCurrentItem(0, true);
                break;
            }
            case R.id.tabPlayer: {
                libraryTab.setBackgroundColor(Color.TRANSPARENT);
                playlistTab.setBackgroundColor(Color.TRANSPARENT);
                viewPager.setCurrentItem(1, true);
                break;
            }
            case R.id.tabPlaylist: {
                libraryTab.setBackgroundColor(Color.TRANSPARENT);
                playerTab.setBackgroundColor(Color.TRANSPARENT);
                // already on the playlist: scroll to the playing track
                if (pagerOffset == 2) {
                    // pagerOffset is 2 on the playlist page on phones, and already on page 1 with
                    // tablet layout, so there a playlist tap scrolls to the playing track.
                    final BasePlayListFragment playListFrag = ((BasePlayListFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.playlistFragment));
                    if (playListFrag != null) {
                        playListFrag.scrollToPlaying(true);
                    }
                } else {
                    viewPager.setCurrentItem(2, true);
                }
                break;
            }
        }

    }

    void updateTabColors(float offset) {


        // On a TABLET type with a tablet display only the resting offsets recolor tabs: 0 tints
        // the library tab red at alpha 64 (128 * 0.5) and clears the playlist, 2 tints the
        // playlist white at alpha 32 and clears the library.
        if (MainApp.DeviceType.TABLET.equals(MainApp.deviceType) && DisplayUtils.isTablet(this)) {

            if (offset == 0) {
                // when on library fragment
                float alpha = 0.5f;
                libraryTab
                        .setBackgroundColor(Color.argb((int) (128f * alpha), 255, 64, 64));
                playlistTab.setBackgroundColor(Color.argb(0, 255, 255, 255));
            } else if (offset == 2) {
                // when on playlist fragment
                float alpha = 0.5f;
                offset = Math.max(0, offset);
                playlistTab.setBackgroundColor(Color.argb((int) (64f * alpha), 255, 255, 255));
                libraryTab
                        .setBackgroundColor(Color.argb(0, 255, 64, 64));
            }
        } else {
            // library sets bg color red pl makes it fadeout when pager is just over visible
            offset /= 2;

            // Worked example after halving: page 0 gives library alpha 64; page 1 gives offset
            // 0.5, currentAlpha 0.5 and a player tab alpha of 32; page 2 gives offset 1.0,
            // currentAlpha 0, plAlpha 0.5 and a playlist alpha of 32.
            float libAlpha, plAlpha;
            float currentAlpha;
            // currentAlpha rises to 0.5 at the player page and falls to 0 at both ends.
            if (offset > 0.5f) {
                currentAlpha = Math.max(0, 1 - offset);
            } else {
                currentAlpha = Math.max(0, offset);
            }

            // the offset is between 0 and 0.5
            libAlpha = Math.max(0, 0.5f - offset);

            // the offset is between 0.5 and 1 but alpha should go from 0 to 1 / 1 _ 0
            offset -= 0.5f;
            offset = Math.max(0, offset);
            plAlpha = offset;
            if (playerTab.getVisibility() == View.VISIBLE) {
                // adjust background in landscape mode
                playerTab.setBackgroundColor(Color.argb((int) (64f * currentAlpha), 255, 255, 255));
            } else {
                // without a player tab the playlist tab takes its highlight
                if (!(offset > 0.5f)) {
                    // Example with the player tab hidden at page 1: the shifted offset is 0, so
                    // plAlpha becomes 0.5 and the playlist tab takes the alpha of 32 the player
                    // tab would have had.
                    plAlpha = currentAlpha;
                }
            }
            libraryTab.setBackgroundColor(Color.argb((int) (128f * libAlpha), 255, 64, 64));
            playlistTab.setBackgroundColor(Color.argb((int) (64f * plAlpha), 255, 255, 255));

        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = false;
        // Routes touches by page: on the library page the navigator takes any event
        // canStartGesture accepts, skipping normal dispatch; on the player page handleTouch gets
        // first pick and normal dispatch runs if it returns false; other pages dispatch normally.
        switch (viewPager.getCurrentItem()) {
            case 0:
                if (navigator != null && navigator.canStartGesture(event)) {
                    /*
					 * dispatch gesture to pager navigator if it's possible to drag
					 * navigation
					 */
                    handled = navigator.dispatchTouchEvent(event);
                } else {
                    handled = super.dispatchTouchEvent(event);
                }
                break;
            case 1: {
                /* handle tabs clicks, swipe screen and player interface clicks */
                final PlayerFragment fragment = (PlayerFragment) this
                        .getSupportFragmentManager().findFragmentById(R.id.playerFragment);
                if (fragment != null) {
                    handled = fragment.handleTouch(event);
                    if (!handled) {
                        handled = super.dispatchTouchEvent(event);
                    }
                } else {
                    handled = super.dispatchTouchEvent(event);
                }
                break;
            }
            case 2:
                handled = super.dispatchTouchEvent(event);
                break;
            default:
                handled = super.dispatchTouchEvent(event);
        }
        return handled;
    }

    @Override
    public void updateLibraryTabIcon(final int id) {
        // Ids not listed leave the icon unchanged; libraryTab is null until setupPager runs, hence
        // the checks.
        switch (id) {
            case 41755:
                if (libraryTab != null) {
                    libraryTab.setImageResource(R.drawable.icon_pager_tracks);
                }
                break;
            case 41756:
                if (libraryTab != null) {
                    libraryTab.setImageResource(R.drawable.icon_pager_artists);
                }
                break;
            case 41758:
                if (libraryTab != null) {
                    libraryTab.setImageResource(R.drawable.icon_pager_playlists);
                }
                break;
            case 41757:
                if (libraryTab != null) {
                    libraryTab.setImageResource(R.drawable.icon_genre);
                }
                break;
            case 62933:
                if (libraryTab != null) {
                    libraryTab.setImageResource(R.drawable.icon_pager_library_fragment);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 1 passes the result's data URI to an edit-album dialog tagged
        // editalbumdialog in the library fragment's child manager; if no such dialog is found, the
        // result is dropped and not forwarded. Other codes go to the superclass.
        switch (requestCode) {
            case 1: {
                // perform update
                if (resultCode == RESULT_OK) {
                    LibraryFragment lf = (LibraryFragment) getSupportFragmentManager().findFragmentById(
                            R.id.libraryFragment);
                    if (lf != null) {
                        final EditAlbumDialog editDialog = (EditAlbumDialog) lf
                                .getChildFragmentManager().findFragmentByTag("editalbumdialog");
                        if (editDialog != null) {
                            // pass the uri onto the currently active editor
                            editDialog.setCoverFromUri(data.getData());
                        }
                    }
                }
                break;
            }
            default: {
                // forward
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onGesturePerformed(final GestureOverlayView overlay, final Gesture gesture) {
        // The setting is checked again on each gesture; recognised gestures map to service
        // controls, and anything else returns without action.
        if (AppSettings.getInstance().gesturesEnabled) {
            // do the gesture recognize
            GestureManager.GestureType result = GestureManager.getInstance().recognize(gesture);
            switch (result) {
                case NEXT: {
                    LithiumMusicService.skipNext();
                }
                break;
                case PREV: {
                    LithiumMusicService.skipBack();
                }
                break;
                case PLAYPAUSE: {
                    LithiumMusicService.toggle();
                }
                break;
                case RANDOM: {
                    LithiumMusicService.playRandom();
                }
                break;
                default: {
                    return;
                }
            }
        }
    }

    /**
     * Runs as the last step of onCreate, after the listeners are installed; viewPager is still
     * null then, since setupPager waits for onResume.
     */
    protected abstract void postCreate();

    // view pager adapter
    private class PagerFragmentAdapter extends ScaledPagerAdapter {
        public PagerFragmentAdapter(final FragmentManager fm) {
            super(fm);
        }

        /**
         * Three pages, matching the three fragment ids updateFragments loops over.
         */
        @Override
        public int getCount() {
            return 3;
        }

        /**
         * Get the fragment at the given index
         *
         * @param i current pager position
         * @return Fragment
         */
        @Override
        public Fragment getItem(final int i) {
            // Reuses a fragment the manager already holds under the page's layout id and creates
            // one with an empty argument bundle only when none is found; an index outside 0 to 2
            // returns null.
            Fragment fragment = null;
            final Bundle args = new Bundle();
            switch (i) {
                case 0:
                    // reuse the library fragment if it already exists
                    fragment = BasePagerActivity.this.getSupportFragmentManager().findFragmentById(
                            R.id.libraryFragment);
                    if (fragment == null) {
                        fragment = new LibraryFragment();
                        fragment.setArguments(args);
                    }
                    break;
                case 1:
                    fragment = BasePagerActivity.this.getSupportFragmentManager().findFragmentById(
                            R.id.playerFragment);
                    if (fragment == null) {
                        fragment = new PlayerFragment();
                        fragment.setArguments(args);
                    }
                    break;
                case 2:
                    fragment = BasePagerActivity.this.getSupportFragmentManager().findFragmentById(
                            R.id.playlistFragment);
                    if (fragment == null) {
                        fragment = new BasePlayListFragment();
                        fragment.setArguments(args);
                    }
                    break;
            }
            return fragment;
        }
    }
}
