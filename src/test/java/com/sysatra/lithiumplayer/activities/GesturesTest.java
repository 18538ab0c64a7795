/*
 * Tests teaching, storing, listing, removing and recognising touch gestures, with Robolectric
 * driving the screens and the main looper. Before each test a new process starts, so the gesture
 * manager opens on empty storage. The static helpers build test input from a few corner points:
 * path spaces points along the corners, gesture wraps them in a stored Gesture, and draw sends the
 * same points as touch events. The tests reach GesturesActivity through its settings entry, then
 * use menu, newGesture and gestureList. They check results both in the UI and through a fresh
 * GestureManager that reads back what was stored.
 */
package com.sysatra.lithiumplayer.activities;

import static com.sysatra.lithiumplayer.fragments.SettingsTest.click;
import static com.sysatra.lithiumplayer.fragments.SettingsTest.openSection;
import static com.sysatra.lithiumplayer.fragments.SettingsTest.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.Await;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.TrackLibrary;
import com.sysatra.lithiumplayer.fragments.GestureListFragment;
import com.sysatra.lithiumplayer.util.GestureManager;
import com.sysatra.lithiumplayer.util.GestureManager.GestureType;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GesturesTest {
    /**
     * Four corners drawn in order: across the top, diagonally down to the bottom left, then across
     * the bottom. Z_BACKWARDS has the same corners in reverse order, so the shape matches and only
     * the drawing direction differs.
     */
    static final float[][] Z = {{40, 60}, {260, 60}, {40, 260}, {260, 260}};
    static final float[][] Z_BACKWARDS = {{260, 260}, {40, 260}, {260, 60}, {40, 60}};

    /**
     * The application context, used to read expected strings from resources.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void noGesturesYet() {
        // the manager is one per process: each test starts a new one on its own empty files
        Await.newProcess();
    }

    /** The points of a line through the corners, 10 px apart. */
    static ArrayList<float[]> path(float[][] corners) {
        // Consecutive corners form segments, and each segment is cut into points about 10 px
        // apart.
        ArrayList<float[]> points = new ArrayList<float[]>();
        for (int c = 1; c < corners.length; c++) {
            float dx = corners[c][0] - corners[c - 1][0], dy = corners[c][1] - corners[c - 1][1];
            // Worked example for Z: the top edge is 220 px long, giving 22 steps. The diagonal
            // from (260,60) to (40,260) is hypot(220,200) ≈ 297.3 px, giving 29 steps. The bottom
            // edge gives 22 steps, so the path has 23 + 29 + 22 = 74 points.
            int steps = (int) (Math.hypot(dx, dy) / 10);
            // Only the first segment includes its own starting corner; each later segment starts
            // at i = 1 because its start is the previous segment's last point, which would
            // otherwise be added twice.
            for (int i = (c == 1 ? 0 : 1); i <= steps; i++) {
                points.add(new float[] {corners[c - 1][0] + dx * i / steps, corners[c - 1][1] + dy * i / steps});
            }
        }
        return points;
    }

    static Gesture gesture(float[][] corners) {
        ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
        // Timestamps are 15 ms apart, the same spacing draw uses, so a stored gesture and a drawn
        // one carry the same timing.
        for (float[] p : path(corners)) points.add(new GesturePoint(p[0], p[1], points.size() * 15));
        Gesture gesture = new Gesture();
        // All the points go into a single stroke, as one finger drawing without lifting.
        gesture.addStroke(new GestureStroke(points));
        return gesture;
    }

    /** Draws through the corners with one finger, as the user does. */
    static void draw(View overlay, float[][] corners) {
        ArrayList<float[]> points = path(corners);
        // Every event shares this down time, which marks them as a single touch sequence.
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < points.size(); i++) {
            // The first point is the press, the last is the lift, and every point between is a
            // move. For Z's 74 points, the lift lands 73 × 15 = 1095 ms after the press.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.size() - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            overlay.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 15, action, points.get(i)[0], points.get(i)[1], 0));
        }
        // Advances the main looper's clock by a second and runs any tasks posted during the
        // drawing with delays up to that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps a toolbar item if it is shown; tells whether it was. */
    static boolean menu(GesturesActivity activity, int item) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_awesome_toolbar);
        // Visibility is read before anything is tapped, so a hidden item is reported as false and
        // never triggered.
        boolean shown = toolbar.getMenu().findItem(item).isVisible();
        if (shown) {
            toolbar.getMenu().performIdentifierAction(item, 0);
            // Runs what the menu handler posted, so the caller sees its effect.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown;
    }

    /** The list, once its loader (a background thread) has delivered. */
    static ListView gestureList(GesturesActivity activity) throws InterruptedException {
        // Polls up to 200 times with 10 ms sleeps, about two seconds in total. If the adapter
        // still has not arrived, the list is returned without one.
        for (int i = 0; i < 200 && ((ListView) activity.findViewById(R.id.listView1)).getAdapter() == null; i++) {
            Thread.sleep(10);
            // The loader posts its result to the main thread, so the looper has to run for the
            // adapter to be set.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (ListView) activity.findViewById(R.id.listView1);
    }

    private GesturesActivity openFromSettings() {
        // Opens the settings section at index 1 and clicks its gesture-learning preference.
        PreferenceFragment controls = openSection(1);
        click(controls, pref(controls, R.string.pref_key_gestures_learn));
        // Robolectric only records the started intent; building the activity from it gives the
        // screen the same extras the settings sent.
        Intent intent = shadowOf(controls.getActivity()).getNextStartedActivity();
        return (GesturesActivity) Robolectric.buildActivity(GesturesActivity.class, intent).setup().get();
    }

    private void newGesture(GesturesActivity gestures, int typePosition) {
        assertTrue(menu(gestures, R.id.menu_new_gesture));
        // The type picker is a dialog fragment found by its tag; typePosition is the row index to
        // click in its list.
        DialogFragment types = (DialogFragment) gestures.getSupportFragmentManager().findFragmentByTag("dialog_fragment_newgesture");
        ((ListView) types.getDialog().findViewById(R.id.list)).performItemClick(null, typePosition, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewGestureIsDrawnAndStored() throws Exception {
        GesturesActivity gestures = openFromSettings();
        // The list is empty because the new process started on empty storage.
        assertEquals(0, gestureList(gestures).getAdapter().getCount());

        // Row 1 of the type picker; the last two assertions show that it maps to the skip-forward
        // label and GestureType.NEXT.
        newGesture(gestures, 1);
        assertTrue(GesturesActivity.isLearningGesture);
        // Done is hidden until something has been drawn.
        assertFalse(menu(gestures, R.id.menu_done));
        draw(gestures.findViewById(R.id.gestureOverlayView1), Z);
        assertTrue(menu(gestures, R.id.menu_done));

        assertEquals(app.getString(R.string.toast_stored_new_gesture), ShadowToast.getTextOfLatestToast());
        ListView list = gestureList(gestures);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.gesture_type_skipf), ((TextView) list.getChildAt(0).findViewById(R.id.textView1)).getText());
        // A new manager reads from storage, which shows the gesture was saved and does not only
        // exist in the shared instance.
        assertSame(GestureType.NEXT, new GestureManager().listGestures().get(0).type);
    }

    @Test
    public void backWhileLearningReturnsToTheList() {
        GesturesActivity gestures = openFromSettings();
        newGesture(gestures, 0);

        // Back while a gesture is being learned returns to the list fragment and clears the static
        // learning flag, without finishing the activity.
        gestures.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(gestures.isFinishing());
        assertTrue(gestures.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout) instanceof GestureListFragment);
        assertFalse(GesturesActivity.isLearningGesture);
    }

    @Test
    public void storedGestureIsListedAndRemoved() throws Exception {
        // Stored through the shared instance before the screen opens, so the list's loader finds
        // it.
        GestureManager.getInstance().addGesture(GestureType.RANDOM, gesture(Z));
        GesturesActivity gestures = openFromSettings();
        ListView list = gestureList(gestures);
        assertEquals(1, list.getAdapter().getCount());

        // The row's delete button; the count is checked right after, with no looper idle in
        // between.
        list.getChildAt(0).findViewById(R.id.imageButton1).performClick();

        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, new GestureManager().listGestures().size());
    }

    @Test
    public void storedGestureDrawnOnTheMainScreenRunsItsCommand() throws Exception {
        TrackLibrary.installSample(app);
        GestureManager.getInstance().addGesture(GestureType.NEXT, gesture(Z));
        // Gestures are turned on, and AppSettings is re-initialised so it reads the changed
        // preference; commit has already written it.
        MainApp.getPreferences().edit().putBoolean(app.getString(R.string.pref_key_gestures_enabled), true).commit();
        AppSettings.initialize(app, MainApp.getPreferences());
        PagerActivity pager = Await.startBehindLicence(null).get();
        // Drains the services requested during startup, so only those caused by the drawing remain
        // to be read afterwards.
        while (shadowOf(pager.getApplication()).getNextStartedService() != null) { }

        draw(pager.findViewById(R.id.gestureOverlayView1), Z);

        ArrayList<String> sent = new ArrayList<String>();
        // Collects the action of every service started by the drawing; printing the list on
        // failure shows what was sent instead.
        for (Intent i; (i = shadowOf(pager.getApplication()).getNextStartedService()) != null; ) sent.add(i.getAction());
        assertTrue(sent.toString(), sent.contains("com.sysatra.lithiumplayer.SKIPNEXT"));
    }

    @Test
    public void gesturesTooShortAreRefusedAndOthersRecognisedOnlyByTheirShape() throws Exception {
        GestureManager gestures = GestureManager.getInstance();
        try {
            // A single 60 px line must be refused with GestureTooShortException; the
            // AssertionError fires only if the add succeeds.
            gestures.addGesture(GestureType.PREV, gesture(new float[][] {{40, 60}, {100, 60}}));
            throw new AssertionError("a short gesture was stored");
        } catch (GestureManager.GestureTooShortException expected) {
        }
        gestures.addGesture(GestureType.PREV, gesture(Z));

        // A manager built from storage holds exactly the one accepted gesture.
        GestureManager reloaded = new GestureManager();
        assertEquals(1, reloaded.listGestures().size());
        assertSame(GestureType.PREV, reloaded.recognize(gesture(Z)));
        // The same points in reverse order are not recognised, so recognition depends on stroke
        // direction as well as on the point set.
        assertSame(GestureType.UNKNOWN, reloaded.recognize(gesture(Z_BACKWARDS)));
    }
}
