package com.sysatra.lithiumplayer.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.fragments.EqualizerFragment;
import com.sysatra.lithiumplayer.fragments.EqualizerMappingFragment;

/**
 * Hosts the equalizer, or with EXTRA_GENRE_PRESETS set the mapping of genres to presets, below
 * the toolbar.
 */
public class EqualizerActivity extends BaseActivity {
    /**
     * Boolean extra: show the genre-preset mapping instead of the equalizer.
     */
    public static final String EXTRA_GENRE_PRESETS = EqualizerActivity.class.getSimpleName() + ".genre_presets";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        setupToolbar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final boolean genrePresets = getIntent().getBooleanExtra(EXTRA_GENRE_PRESETS, false);
        getSupportActionBar().setTitle(genrePresets ? R.string.genre_presets : R.string.equalizer);
        // a recreated activity gets its fragment back from the fragment manager
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentLayout, genrePresets ? new EqualizerMappingFragment() : new EqualizerFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
