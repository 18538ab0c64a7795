/*
 * Plugs into BasePagerActivity through two hooks: postCreate, where the licence check starts, and
 * closeActionMode, which ends the pager's action mode. The options menu starts one screen per item
 * with an Intent. The equalizer and genre-preset items open the same EqualizerActivity and differ
 * only in the EXTRA_GENRE_PRESETS flag.
 */
package com.sysatra.lithiumplayer.activities;

import android.content.Intent;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.vending.licensing.LicenseChecker;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.ui.dialogs.LicencesDialogFragment;

/**
 * The main screen: the three pages of BasePagerActivity, the licence check started after
 * onCreate, and the options menu that opens the other screens.
 */
public class PagerActivity extends BasePagerActivity {
    /**
     * Intent extra with the page to open (0 library, 1 player, 2 playlist).
     */
    public static final String EXTRA_PAGE = keyPage;
    public static boolean specialPlaylistsDisabled = false;
    Handler exitHandler;

    @Override
    protected void postCreate() {
        // a refused licence ends in ExitHandler: the error message, then the screen closes
        exitHandler = new ExitHandler(this);
        // exitHandler is set before the check starts, so it already exists whenever the callback
        // answers.
        new LicenseChecker().checkAccess(new LicenseCheckCallback(this));
    }

    @Override
    void closeActionMode() {
        if (actionMode != null) {
            // The listeners act only when the tag is Boolean.TRUE, so the false tag makes any
            // click that arrives after this do nothing.
            actionMode.setTag(false);
            actionMode.finish();
            // Cleared so that a second call finds no mode and does nothing.
            actionMode = null;
        }
    }

    void showLicenseError() {
        Toast.makeText(this, R.string.license_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The base menu is built first and the pager's items are added to the same menu; returning
        // true shows it.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.pager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each handled item returns true; any other id goes to the base class.
        switch (item.getItemId()) {
            case R.id.menu_item_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.menu_item_equalizer:
                startActivity(new Intent(this, EqualizerActivity.class));
                return true;
            case R.id.menu_item_genre_presets:
                // This opens the same activity as the equalizer item; the boolean extra makes it
                // host the genre-preset mapping instead.
                startActivity(new Intent(this, EqualizerActivity.class)
                        .putExtra(EqualizerActivity.EXTRA_GENRE_PRESETS, true));
                return true;
            case R.id.menu_item_privacy:
                startActivity(new Intent(this, PrivacyActivity.class));
                return true;
            case R.id.menu_item_licences:
                // The tag names the dialog in the fragment manager.
                new LicencesDialogFragment().show(getSupportFragmentManager(), "licences");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
