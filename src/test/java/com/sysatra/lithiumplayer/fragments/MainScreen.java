package com.sysatra.lithiumplayer.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.sysatra.lithiumplayer.Await;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.TrackLibrary;
import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.services.LithiumMusicService;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The main screen as the program opens it: the sample library in the MediaStore stand-in, the
 * queue stored in the preferences, PagerActivity on a page and the playback service fed with the
 * intents the pages send. The licence check closes the screen shortly after it starts; the tests
 * drive the pages behind it.
 */
class MainScreen {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Uri> tracks;
    ActivityController<PagerActivity> controller;
    PagerActivity activity;
    ServiceController<LithiumMusicService> service;

    /** The sample library with the queue of the given sample rows (all rows when none, none for -1). */
    MainScreen(int... queue) throws Exception {
        // the queue, the service and the player keep their state in statics from test to test
        Await.newProcess();
        tracks = TrackLibrary.installSample(app);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < (queue.length == 0 ? tracks.size() : queue.length); i++) {
            int row = queue.length == 0 ? i : queue[i];
            if (row >= 0) {
                ids.append(ids.length() > 0 ? "," : "").append(TrackLibrary.idOf(tracks.get(row)));
            }
        }
        MainApp.getPreferences().edit().putString("pref_key_playback_queue_entries", ids.toString()).commit();
    }

    MainScreen open(int page) throws Exception {
        controller = Await.startBehindLicence(new Intent(app, PagerActivity.class).putExtra(PagerActivity.EXTRA_PAGE, page));
        activity = controller.get();
        serve();
        return this;
    }

    /** Hands the intents sent to the service to it, as Android would, until none is left. */
    void serve() {
        idle(0);
        service = Await.serve(service, () -> idle(0));
    }

    /** Lets ms of fake time pass in frames, then brings the view animations to their end. */
    void idle(long ms) {
        Await.frames(activity, (int) ((ms + 15) / 16));
        Await.IDLE.run();
        for (int round = 0; round < 10 && endAnimations(activity.getWindow().getDecorView()); round++) {
            Await.IDLE.run();
        }
    }

    /** Lets ms of fake time pass at once (playback runs on the fake clock). */
    void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void close() {
        controller.pause().stop().destroy();
        if (service != null) {
            service.destroy();
        }
        ShadowPausedAsyncTask.reset();
    }

    PlayerFragment player() {
        return (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playerFragment);
    }

    BasePlayListFragment queue() {
        return (BasePlayListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playlistFragment);
    }

    <T extends View> T find(int fragmentId, int viewId) {
        return (T) activity.getSupportFragmentManager().findFragmentById(fragmentId).getView().findViewById(viewId);
    }

    String text(int viewId) {
        return ((TextView) find(R.id.playerFragment, viewId)).getText().toString();
    }

    /** A tap at the centre of the view, as a finger gives it; the click it posts runs. */
    void tap(View view) {
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY());
        Await.IDLE.run();
    }

    private long downTime;

    /** A touch on the screen, 16 ms after the one before. */
    void touch(int action, float x, float y) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
    }

    /** Waits for work of other threads (real timers) to be posted, then runs it. */
    void await(Callable<Boolean> done) throws Exception {
        assertTrue("timed out", Await.until(done::call, () -> idle(0)));
    }

    /** Brings each running legacy view animation to its end; true if there was one. */
    private static boolean endAnimations(View view) {
        boolean ended = false;
        Animation a = view.getAnimation();
        if (a != null && !a.hasEnded()) {
            if (!a.isInitialized()) {
                View parent = (View) view.getParent();
                a.initialize(view.getWidth(), view.getHeight(), parent.getWidth(), parent.getHeight());
            }
            long now = AnimationUtils.currentAnimationTimeMillis();
            a.getTransformation(now, new Transformation());
            a.getTransformation(now + a.computeDurationHint(), new Transformation());
            ended = true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ended |= endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
        return ended;
    }
}
