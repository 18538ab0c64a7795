package com.sysatra.lithiumplayer.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.fragments.LibraryFragment;
import com.sysatra.lithiumplayer.util.DisplayUtils;

/**
 * Common base of the app's activities: the toolbar as action bar, the top frame that holds it
 * (padded below a translucent status bar), the tab strip that hides while a list scrolls down,
 * and the operations fragments call on their activity. Operations that concern the pages do
 * nothing here; the pager activity overrides them.
 */
public abstract class CoreActivity extends ActionBarActivity {
    /**
     * True from onResume to onPause of any of the app's activities; the service reads it.
     */
    public static boolean inForeground = false;
    protected Toolbar toolbar;
    /**
     * The frame holding the toolbar (R.id.topFrame); the pager moves and fades it.
     */
    View topFrame;
    private boolean tabBarHidden = false;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // activities that did not call setupToolbar get their top frame here
        if (topFrame == null) {
            updateTopFrame(findViewById(R.id.topFrame), false);
            setupSystemBarPadding(topFrame, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        inForeground = false;
    }

    protected void setupToolbar(Toolbar toolbar) {
        setToolbar(toolbar);
        View topFrame = findViewById(R.id.topFrame);
        updateTopFrame(topFrame, true);
        setupSystemBarPadding(topFrame, false);
    }

    protected void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);
    }

    /**
     * Stores the frame holding the toolbar. A frame already stored is replaced only when forced.
     */
    protected void updateTopFrame(View newTopFrame, boolean forceSet) {
        if (forceSet || topFrame == null) {
            topFrame = newTopFrame;
        }
    }

    /**
     * Under a translucent status bar the view gets the bar's height as top padding, once. The
     * theme keeps the navigation bar opaque, so the content never runs below it and
     * noNavigationBar changes nothing here.
     */
    protected void setupSystemBarPadding(View v, boolean noNavigationBar) {
        if (v != null && (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0) {
            final int top = DisplayUtils.getStatusBarHeight(this);
            if (v.getPaddingTop() < top) {
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop() + top, v.getPaddingRight(), v.getPaddingBottom());
            }
        }
    }

    /**
     * Called before the first layout when the activity starts on the player page, where the top
     * frame is faded out.
     */
    public void initPlayerLayout() {
        if (topFrame != null) {
            topFrame.setAlpha(0f);
        }
    }

    public boolean isDetailVisible() {
        return LibraryFragment.isDetailsShown();
    }

    /**
     * Finishes the open action mode, tagged false as one the activity ended itself; only the
     * pager activity keeps one open.
     */
    void closeActionMode() {
    }

    /**
     * Moves to a page; only the pager activity has pages.
     */
    public void showPage(int position) {
    }

    /**
     * Shows the icon of the library content with this id on the library tab; only the pager
     * activity has that tab.
     */
    public void updateLibraryTabIcon(int id) {
    }

    /**
     * Undoes what starting an action mode changed; only the pager activity changes anything.
     */
    public void onActionModeFinished() {
    }

    public void onPlaybackChanged() {
    }

    public void onPageSelected(int position) {
    }

    /**
     * While a list is scrolled under it, the top frame gets a dark backdrop and an elevation, so
     * the toolbar stays readable.
     */
    public void setToolbarElevated(boolean elevated) {
        final View bar = topFrame != null ? topFrame : toolbar;
        if (bar != null) {
            bar.setBackgroundColor(elevated ? getResources().getColor(R.color.toolbar_elevated) : Color.TRANSPARENT);
            ViewCompat.setElevation(bar, elevated ? DisplayUtils.dpToPx(this, 4) : 0);
        }
    }

    /**
     * Slides the tab strip (R.id.pagerIndicator) out below the screen edge.
     */
    public void hideTabBar() {
        final View tabBar = findViewById(R.id.pagerIndicator);
        if (tabBar != null && !tabBarHidden) {
            tabBarHidden = true;
            tabBar.animate().cancel();
            tabBar.animate().translationY(tabBar.getHeight()).setDuration(200).start();
        }
    }

    public void showTabBar() {
        final View tabBar = findViewById(R.id.pagerIndicator);
        if (tabBar != null && tabBarHidden) {
            tabBarHidden = false;
            tabBar.animate().cancel();
            tabBar.animate().translationY(0f).setDuration(200).start();
        }
    }

    /**
     * Finger drag delta of a list (last y minus new y): a drag up scrolls the list down and hides
     * the tab strip, a drag down shows it.
     */
    public void onScrollDelta(float delta) {
        if (delta > 0) {
            hideTabBar();
        } else if (delta < 0) {
            showTabBar();
        }
    }

    public void refreshActionBar() {
        supportInvalidateOptionsMenu();
    }

    /**
     * One-time hint about a part of the screen: a dialog with its title and message. The callers
     * remember that it was shown.
     */
    public void showShowcase(View anchor, int titleRes, int messageRes) {
        new MaterialDialog.Builder(this)
                .title(titleRes)
                .content(messageRes)
                .positiveText(android.R.string.ok)
                .show();
    }
}
