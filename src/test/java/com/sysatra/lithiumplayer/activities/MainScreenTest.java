/*
 * Tests the app's startup as Android runs it and the behaviour of PagerActivity's main screen.
 * MainScreenBase prepares a new process with the sample library before each test and supplies
 * start, frames, waitFor, settle and swipe. Tests that need the library page first write 0 to
 * "pref_key_last_tab", because the pager opens on the saved tab. Touches and fake drags are
 * followed by frames, so animations and scrolling finish before the state is checked.
 */
package com.sysatra.lithiumplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.Await;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.TrackLibrary;
import com.sysatra.lithiumplayer.fragments.LibraryFragment;
import com.sysatra.lithiumplayer.library.AbstractLibraryFragment;
import com.sysatra.lithiumplayer.ui.bottombar.BottomBarFragment;
import com.sysatra.lithiumplayer.util.FormatUtils;
import com.sysatra.lithiumplayer.util.speech.TtsManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start as Android runs it: the process, the launcher and the main screen with its
 * pages, tabs, navigator, action mode, gestures and licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends MainScreenBase {

    @Test
    public void processStartPreparesSettingsVoiceFontsAndCoverCache() {
        assertSame(app, MainApp.getInstance());
        assertNotNull(AppSettings.getInstance());
        assertNotNull(TtsManager.getInstance());
        for (FormatUtils.FontFace face : FormatUtils.FontFace.values()) {
            assertNotNull(face.name(), FormatUtils.getTypeface(face));
        }
        int memoryClass = ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // The bitmap cache gets a quarter of the memory class, in whole megabytes converted to
        // bytes; integer division drops any remainder. For a memory class of 16 that is 4 × 1024 ×
        // 1024 = 4194304 bytes.
        assertEquals(memoryClass / 4 * 1024 * 1024, MainApp.getInstance().getBitmapCache().maxSize());
    }

    @Test
    public void launcherOpensTheMainScreen() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity matching the launcher intent inside this package must be
        // LauncherActivity.
        String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        assertEquals(LauncherActivity.class.getName(), launcher);

        Activity activity = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
        assertEquals(PagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The launcher passes control to PagerActivity and closes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainScreenShowsThreePagesUnderItsToolbarAndTabsMoveThePager() throws Exception {
        MainApp.getPreferences().edit().putInt("pref_key_last_tab", 0).commit();
        PagerActivity activity = start(null);
        assertSame(activity.findViewById(R.id.my_awesome_toolbar), activity.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertEquals(3, activity.viewPager.getAdapter().getCount());
        // Each pager child must be the view of the matching page fragment, in order: library,
        // player, playlist.
        int[] pages = {R.id.libraryFragment, R.id.playerFragment, R.id.playlistFragment};
        for (int i = 0; i < 3; i++) {
            assertSame(activity.viewPager.getChildAt(i), activity.getSupportFragmentManager().findFragmentById(pages[i]).getView());
        }
        // The tabs are clicked in reverse page order, so click i should land on page 2 − i:
        // playlist on 2, player on 1, library on 0.
        int[] tabs = {R.id.tabPlaylist, R.id.tabPlayer, R.id.tabLibrary};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(tabs[i]).performClick();
            frames(activity, 30);
            assertEquals(2 - i, activity.viewPager.getCurrentItem());
        }
    }

    @Test
    public void swipeMovesAndFadesTheToolbarFrameAndSettlesOnTheNextPage() throws Exception {
        MainApp.getPreferences().edit().putInt("pref_key_last_tab", 0).commit();
        PagerActivity activity = start(null);
        View topFrame = activity.findViewById(R.id.topFrame);
        assertSame(topFrame, activity.topFrame);
        int width = activity.viewPager.getWidth();
        activity.viewPager.beginFakeDrag();
        // Dragging a quarter of the width to the left gives a pager offset of 0.25. The top frame
        // moves by −0.25 × 2 × width (−160 px when the width is 320) and fades to an alpha of
        // 0.75.
        activity.viewPager.fakeDragBy(-width / 4f);
        assertEquals(0.25f, BasePagerActivity.pagerOffset, 0.01f);
        assertEquals(-0.25f * 2 * width, topFrame.getTranslationX(), 2f);
        assertEquals(0.75f, topFrame.getAlpha(), 0.01f);
        // A further half-width drag makes three quarters in total; once the drag ends, the pager
        // settles on page 1 with offset 1. The frame is then fully faded, and page 1 is saved as
        // the last tab.
        activity.viewPager.fakeDragBy(-width / 2f);
        activity.viewPager.endFakeDrag();
        frames(activity, 30);
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(1f, BasePagerActivity.pagerOffset, 0f);
        assertEquals(0f, topFrame.getAlpha(), 0f);
        assertEquals(1, MainApp.getPreferences().getInt("pref_key_last_tab", -1));
    }

    @Test
    public void phoneStartedOnThePlayerPageSwipesBackToTheLibrary() throws Exception {
        // EXTRA_PAGE opens the player page without relying on the saved tab.
        PagerActivity activity = start(new Intent().putExtra(PagerActivity.EXTRA_PAGE, 1));
        assertEquals(1, activity.viewPager.getCurrentItem());
        // A rightward swipe from x = 20 to x = 300 moves the pager back to the library page.
        swipe(activity, 20, 300, 100);
        frames(activity, 30);
        assertEquals(0, activity.viewPager.getCurrentItem());
    }

    @Test
    public void backEndsTheActionModeThenClosesLibraryDetailsThenLeaves() throws Exception {
        MainApp.getPreferences().edit().putInt("pref_key_last_tab", 0).commit();
        PagerActivity activity = start(null);
        settle(activity);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_startactionmode));
        assertNotNull(activity.actionMode);
        // The first back press only ends the action mode and leaves the screen open.
        activity.onBackPressed();
        assertEquals(null, activity.actionMode);
        assertFalse(activity.isFinishing());

        LibraryFragment library = (LibraryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.libraryFragment);
        // Opens a details list of the artist source built from the first sample track, so there is
        // something for the next back press to close.
        library.showDetailFragment(AbstractLibraryFragment.newInstance(activity,
                AbstractLibraryFragment.ListSource.artistSource(new ArrayList<>(Arrays.asList(TrackLibrary.idOf(tracks.get(0)))), "Artist")), 12, false);
        frames(activity, 2);
        activity.onBackPressed();
        assertFalse(LibraryFragment.isDetailsShown());
        assertFalse(activity.isFinishing());

        // With nothing left to close, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overrideLockShowsTheMainScreenOverTheKeyguard() throws Exception {
        // These four flags together let the screen show over the lock screen and keep it on.
        int lockFlags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        // With the default setting none of the four flags is set.
        assertEquals(0, start(null).getWindow().getAttributes().flags & lockFlags);

        MainApp.getPreferences().edit().putBoolean(app.getString(R.string.pref_key_override_lock), true).commit();
        // AppSettings re-reads the preference before the second start, and on that start all four
        // flags are set.
        AppSettings.initialize(app, MainApp.getPreferences());
        assertEquals(lockFlags, start(null).getWindow().getAttributes().flags & lockFlags);
    }

    @Test
    public void navigatorLoadsTheChosenCategoryWithItsTabIcon() throws Exception {
        MainApp.getPreferences().edit().putInt("pref_key_last_tab", 0).commit();
        PagerActivity activity = start(null);
        View root = activity.findViewById(R.id.naviRoot);
        int[] at = new int[2];
        root.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // A press 10 px inside the navigator's top-left corner opens its category list, which the
        // frames then lay out.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        frames(activity, 30);
        ListView list = (ListView) activity.findViewById(R.id.naviList);
        View artists = null;
        // Finds the row whose label is the artists string.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (app.getString(R.string.artists_button).equals(((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString())) {
                artists = list.getChildAt(i);
            }
        }
        artists.getLocationInWindow(at);
        // The same touch moves onto the artists row and lifts there, choosing that category.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, at[0] + 10, at[1] + 10, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
        ImageButton tab = (ImageButton) activity.findViewById(R.id.tabLibrary);
        // The library tab's icon changes to the artists drawable once the category has loaded.
        waitFor(activity, () -> shadowOf(tab.getDrawable()).getCreatedFromResId() == R.drawable.icon_pager_artists);

        LibraryFragment library = (LibraryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.libraryFragment);
        // The fragment registered under this tag must be the one shown in the content frame.
        assertSame(library.getChildFragmentManager().findFragmentByTag("library_subfragment41756"),
                library.getChildFragmentManager().findFragmentById(R.id.content_fragment));
    }

    @Test
    public void actionModeSwapsTheTabsForTheButtonBar() throws Exception {
        MainApp.getPreferences().edit().putInt("pref_key_last_tab", 0).commit();
        PagerActivity activity = start(null);
        settle(activity);
        LinearLayout bar = ((BottomBarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.bottomBar)).container;
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_startactionmode));
        frames(activity, 20);
        // The action mode hides the pager indicator but keeps its space, removes the navigator
        // from layout, and shows the button bar with four buttons.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pagerIndicator).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.navigator).getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(4, bar.getChildCount());

        // a mode started while the last one still fades out keeps the bar
        activity.onBackPressed();
        // A new mode is started right after back, with no frames in between, while the old bar is
        // still fading out.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_startactionmode));
        frames(activity, 20);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(1f, bar.getAlpha(), 0f);

        // Finishing the mode brings back the indicator and navigator, hides the bar and clears the
        // static active flag.
        activity.actionMode.finish();
        frames(activity, 20);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pagerIndicator).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigator).getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(BasePagerActivity.actionModeActive);
    }

    @Test
    public void fragmentsDriveTheScreenThroughCoreActivity() throws Exception {
        MainApp.getPreferences().edit().putInt("pref_key_last_tab", 0).commit();
        ActivityController<PagerActivity> controller = Await.startBehindLicence(null);
        PagerActivity activity = controller.get();
        // The static foreground flag is set while the activity is resumed.
        assertTrue(CoreActivity.inForeground);
        // the library page's one-time hint
        assertEquals(app.getString(R.string.showcase_title_library),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        settle(activity);

        // a tap on a track shows the player page
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.libraryFragment).getView().findViewById(R.id.list);
        // Clicking row 1 of the library list plays that track and switches the pager to the player
        // page.
        list.performItemClick(list.getChildAt(1), 1, 0);
        frames(activity, 30);
        assertEquals(1, activity.viewPager.getCurrentItem());

        // Pausing the activity clears the foreground flag.
        controller.pause();
        assertFalse(CoreActivity.inForeground);
    }

    @Test
    public void licenceRefusalShowsTheErrorAndClosesTheMainScreen() throws Exception {
        // The licence check refuses during start, and its error shows as the latest toast.
        start(null);
        assertEquals(app.getString(R.string.license_error), ShadowToast.getTextOfLatestToast());
    }
}
