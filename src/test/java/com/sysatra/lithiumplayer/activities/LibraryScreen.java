package com.sysatra.lithiumplayer.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.sysatra.lithiumplayer.Await;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.TrackLibrary;
import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.fragments.LibraryFragment;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.views.librarynavigators.Navigator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen on the sample library, for the library tests: it starts PagerActivity (whose
 * licence check closes it; the tests go on behind it), picks categories through the navigator's
 * loadContent, and waits for the loaders, whose work runs on other threads.
 */
public class LibraryScreen extends ExternalResource {

    public ActivityController<PagerActivity> controller;
    public PagerActivity activity;
    public LibraryFragment library;
    /** The sample's tracks in the order of its lines. */
    public List<Uri> tracks;

    @Override
    protected void before() throws Exception {
        // a new process: the device type (a phone here) is detected again
        Await.newProcess();
        tracks = TrackLibrary.installSample(RuntimeEnvironment.getApplication());
        // the licence check refuses and closes the screen; the tests go on behind it
        controller = Await.startBehindLicence(null);
        activity = controller.get();
        library = (LibraryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.libraryFragment);
        list(content());
    }

    /** Stops the screen as Android does when it goes away; an open action mode ends with it. */
    @Override
    protected void after() {
        controller.pause().stop().destroy();
    }

    /** The sample's tracks at these lines, as the MediaStore gives them. */
    public ArrayList<Track> tracks(int... lines) {
        ArrayList<Track> result = new ArrayList<Track>();
        for (int line : lines) {
            result.add(MediaQueries.getTrackFromUri(activity, tracks.get(line)));
        }
        return result;
    }

    public static void idle() {
        Await.IDLE.run();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        idle();
        Await.until(condition::call);
    }

    /** The pager's page: 0 library, 1 player, 2 queue. */
    public int page() {
        return activity.viewPager.getCurrentItem();
    }

    public Fragment content() {
        return library.getChildFragmentManager().findFragmentById(R.id.content_fragment);
    }

    public Fragment details() {
        return library.getChildFragmentManager().findFragmentById(R.id.details_fragment);
    }

    /** The list or grid of a library fragment, once its loader has filled it. */
    public static AdapterView<?> list(final Fragment fragment) throws Exception {
        waitFor(() -> fragment.getView() != null && shown(fragment) != null);
        return shown(fragment);
    }

    private static AdapterView<?> shown(Fragment fragment) {
        View grid = fragment.getView().findViewById(R.id.gridView1);
        AdapterView<?> view = (AdapterView<?>) (grid != null ? grid : fragment.getView().findViewById(R.id.list));
        return view.getAdapter() != null && view.getVisibility() == View.VISIBLE ? view : null;
    }

    /** Picks a category as the bottom navigator does and returns its filled list. */
    public AdapterView<?> show(Navigator.Category category) throws Exception {
        activity.loadContent(category);
        idle();
        return list(content());
    }

    public static void click(AdapterView<?> view, int position) {
        view.performItemClick(null, position, 0);
        idle();
    }

    public static void longClick(AdapterView<?> view, int position) {
        view.getOnItemLongClickListener().onItemLongClick(view, null, position, 0);
        idle();
    }

    /** The title of the open action mode, null when none is open. */
    public String modeTitle() {
        return activity.actionMode == null ? null : activity.actionMode.getTitle().toString();
    }

    /** Picks an item of the open action mode's menu. */
    public void pickAction(int itemId) {
        activity.actionMode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Presses the action mode's bottom-bar button at this index. */
    public void pressBottomBar(int index) {
        ((LinearLayout) activity.findViewById(R.id.bottomBar)).getChildAt(index).performClick();
        idle();
    }

    private Track lastPlayed;

    /** The track of the last play request sent to the service, null before any. */
    public Track played() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if ("com.sysatra.lithiumplayer.PLAY".equals(intent.getAction())) {
                lastPlayed = (Track) intent.getSerializableExtra(LithiumMusicService.EXTRA_TRACK);
            }
        }
        return lastPlayed;
    }
}
