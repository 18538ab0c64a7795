package com.sysatra.lithiumplayer.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.sysatra.lithiumplayer.Await;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.TrackLibrary;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The host's part for the main screen's tests: a fresh process with the sample library, and the screen's frames. */
abstract class MainScreenBase {

    Application app;
    List<Uri> tracks;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Await.newProcess();
        tracks = TrackLibrary.installSample(app);
    }

    /** Starts the main screen on the intent and goes on behind the licence check. */
    static PagerActivity start(Intent intent) throws InterruptedException {
        return Await.startBehindLicence(intent).get();
    }

    static void frames(Activity activity, int count) {
        Await.frames(activity, count);
    }

    /** Runs frames until the condition holds, while the loaders' and the licence check's threads answer. */
    static void waitFor(Activity activity, BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", Await.until(condition::getAsBoolean, () -> frames(activity, 1)));
    }

    /** Waits until the library page lists the tracks. */
    static void settle(PagerActivity activity) throws InterruptedException {
        View library = activity.getSupportFragmentManager().findFragmentById(R.id.libraryFragment).getView();
        waitFor(activity, () -> ((ListView) library.findViewById(R.id.list)).getChildCount() > 1);
    }

    static void swipe(Activity activity, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
