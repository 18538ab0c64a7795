package com.sysatra.lithiumplayer.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.fragments.GestureListFragment;

/**
 * Lists the stored gestures; a new one is learned in LearnGestureFragment, which takes the
 * list's place in R.id.fragmentLayout until onLearnGestureDone puts the list back.
 */
public class GesturesActivity extends BaseActivity {
    /**
     * True while LearnGestureFragment is started.
     */
    public static boolean isLearningGesture = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No fragment is restored: the fragments set the action bar's title when they attach, so
        // they may only come after the toolbar is set below. The list is built anew instead.
        super.onCreate(null);
        setContentView(R.layout.activity_host);
        setupToolbar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentLayout, new GestureListFragment())
                .commit();
    }

    public void onLearnGestureDone() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentLayout, new GestureListFragment())
                .commit();
    }

    @Override
    public void onBackPressed() {
        // back from learning a gesture returns to the list
        if (isLearningGesture) {
            onLearnGestureDone();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
