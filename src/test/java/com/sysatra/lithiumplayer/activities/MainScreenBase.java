package com.sysatra.lithiumplayer.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.sysatra.lithiumplayer.Await;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.TrackLibrary;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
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

    static PagerActivity start(Intent intent) {
        return Robolectric.buildActivity(PagerActivity.class, intent).setup().get();
    }

    /** Runs frames of the fake clock and draws them, as the screen does (the pager scrolls while drawing). */
    static void frames(Activity activity, int count) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Runs frames until the condition holds, while the loaders' and the licence check's threads answer. */
    static void waitFor(Activity activity, BooleanSupplier condition) throws InterruptedException {
        assertTrue(Await.until(condition::getAsBoolean, 250, 20, () -> frames(activity, 1)));
    }

    /** Waits until the library page lists the tracks. */
    static void settle(PagerActivity activity) throws InterruptedException {
        View library = activity.getSupportFragmentManager().findFragmentById(R.id.libraryFragment).getView();
        waitFor(activity, () -> ((ListView) library.findViewById(R.id.list)).getChildCount() > 1);
    }

    /** Waits until the licence check has closed the screen; the test goes on behind it. */
    static void behindLicence(Activity activity) throws InterruptedException {
        Await.behindLicence(activity, () -> frames(activity, 1));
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
