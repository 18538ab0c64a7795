/*
 * Starts the pager activity through the base class's start helper and checks several rules: which
 * page it opens on, what selecting or settling a page changes, how the tablet layout narrows the
 * pager, and which icon the library tab shows. Each page check reads the pager's current item.
 * Where the start page matters, a test writes pref_key_last_tab before starting, because that
 * preference feeds the default page and is rewritten when a page settles.
 */
package com.sysatra.lithiumplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.sysatra.lithiumplayer.Await;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.library.BaseLibraryFragment;
import com.sysatra.lithiumplayer.services.LithiumMusicService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The rules the main screen rests on: the start page, the page listener's branches, the tab icon. */
@RunWith(RobolectricTestRunner.class)
public class PagerRulesTest extends MainScreenBase {

    private static int page(PagerActivity activity) {
        return activity.viewPager.getCurrentItem();
    }

    @Test
    public void startPageIsThePlayerWhilePlayingElseSavedStateOrLastTabAndTheIntentExtraWins() throws Exception {
        MainApp.getPreferences().edit().putInt("pref_key_last_tab", 2).commit();
        // No extra and no saved state, so the stored last tab of 2 decides.
        assertEquals(2, page(start(null)));
        // The extra outranks the stored tab of 2.
        assertEquals(0, page(start(new Intent().putExtra(PagerActivity.EXTRA_PAGE, 0))));
        Bundle saved = new Bundle();
        // A saved page of 1 given to setup must win over the stored tab of 2.
        saved.putInt(BasePagerActivity.keyPage, 1);
        PagerActivity restored = Robolectric.buildActivity(PagerActivity.class).setup(saved).get();
        Await.behindLicence(restored);
        assertEquals(1, page(restored));

        PlaybackQueue.getInstance().replaceTracks(Arrays.asList(MediaQueries.getTrackFromUri(app, tracks.get(0))), false);
        // Clearing the started services first makes getNextStartedService return the start that
        // playAt triggers, not an earlier one.
        shadowOf(app).clearStartedServices();
        PlaybackQueue.getInstance().playAt(0);
        ServiceController<LithiumMusicService> service = Robolectric.buildService(LithiumMusicService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        try {
            assertTrue(LithiumMusicService.isPlaying());
            // While the service plays, page 1 wins over the stored tab of 2.
            assertEquals(1, page(start(null)));
        } finally {
            // Stopping and destroying the service in finally keeps the static playing state from
            // leaking into later tests when an assertion fails.
            service.withIntent(new Intent("com.sysatra.lithiumplayer.STOP")).startCommand(0, 2).destroy();
        }
    }

    @Test
    public void selectingAPageEndsTheActionModeAndShowsTheNavigatorOnlyOnTheLibrary() throws Exception {
        MainApp.getPreferences().edit().putInt("pref_key_last_tab", 0).commit();
        PagerActivity activity = start(null);
        settle(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_item_startactionmode);
        assertNotNull(activity.actionMode);
        // A title is set so the page change can be seen to reset it to an empty string.
        activity.getSupportActionBar().setTitle("Tracks");

        // Without smooth scroll, the page listener runs at once: leaving page 0 must end action
        // mode, show the indicator, hide the navigator and leave pagerOffset at 1.
        activity.viewPager.setCurrentItem(1, false);
        assertNull(activity.actionMode);
        assertEquals(View.VISIBLE, activity.pagerIndicator.getVisibility());
        assertEquals(View.GONE, activity.navigator.getVisibility());
        assertEquals("", activity.getSupportActionBar().getTitle());
        assertEquals(1f, BasePagerActivity.pagerOffset, 0f);
        activity.viewPager.setCurrentItem(2, false);
        assertEquals(View.GONE, activity.navigator.getVisibility());
        // The navigator comes back only on page 0.
        activity.viewPager.setCurrentItem(0, false);
        assertEquals(View.VISIBLE, activity.navigator.getVisibility());
    }

    @Test
    public void settlingRemembersTheTabAndGivesActionModeOnlyToThatPage() throws Exception {
        MainApp.getPreferences().edit().putInt("pref_key_last_tab", 0).commit();
        PagerActivity activity = start(null);
        // A smooth scroll settles only after frames run, so 30 frames are driven before the stored
        // tab is read back as 2.
        activity.viewPager.setCurrentItem(2, true);
        frames(activity, 30);
        assertEquals(2, MainApp.getPreferences().getInt("pref_key_last_tab", -1));
        int[] pages = {R.id.libraryFragment, R.id.playerFragment, R.id.playlistFragment};
        for (int i = 0; i < 3; i++) {
            // Only the fragment of the settled page, index 2, reports actionModeActive.
            assertEquals(i == 2, ((BaseLibraryFragment) activity.getSupportFragmentManager().findFragmentById(pages[i])).actionModeActive);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletHidesThePlayerTabAndKeepsThePlaylistBesideThePlayer() throws Exception {
        // Under sw600dp-land the app runs as a tablet: the player tab is gone and each page is
        // half the width.
        PagerActivity activity = start(new Intent().putExtra(PagerActivity.EXTRA_PAGE, 2));
        assertEquals(MainApp.DeviceType.TABLET, MainApp.deviceType);
        assertEquals(View.GONE, activity.findViewById(R.id.tabPlayer).getVisibility());
        assertEquals(0.5f, activity.viewPager.getAdapter().getPageWidth(0), 0f);
        // The requested page 2, from the extra and again from setCurrentItem, still leaves the
        // pager on 1.
        assertEquals(1, page(activity));
        activity.viewPager.setCurrentItem(2, false);
        assertEquals(1, page(activity));
    }

    @Test
    public void libraryTabShowsTheIconOfTheLoadedContent() throws Exception {
        PagerActivity activity = start(null);
        ImageButton tab = (ImageButton) activity.findViewById(R.id.tabLibrary);
        // Each pair holds a loader id passed to updateLibraryTabIcon and the drawable the tab must
        // then show; two ids share the playlists icon.
        int[][] icons = {{41755, R.drawable.icon_pager_tracks}, {41756, R.drawable.icon_pager_artists},
                {41757, R.drawable.icon_genre}, {41758, R.drawable.icon_pager_playlists},
                {41759, R.drawable.icon_pager_playlists}, {62933, R.drawable.icon_pager_library_fragment}};
        for (int[] icon : icons) {
            activity.updateLibraryTabIcon(icon[0]);
            // The drawable's shadow records the resource it was created from, so the icon is
            // compared by resource id.
            assertEquals(icon[1], shadowOf(tab.getDrawable()).getCreatedFromResId());
        }
    }
}
