/*
 * Tests the screens and dialogs opened from the main screen's toolbar menu: settings, the privacy
 * page and the licences dialog. Before each test a new process starts, the sample library is
 * installed, and PagerActivity is started behind the licence check. choose checks that a menu item
 * is visible, taps it and runs the main looper. Any activity the tap starts is then built by hand
 * from the intent Robolectric recorded.
 */
package com.sysatra.lithiumplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sysatra.lithiumplayer.Await;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.TrackLibrary;
import com.sysatra.lithiumplayer.util.AndroidUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens the main screen's options menu opens, and the dialogs beside them. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private PagerActivity pager;

    @Before
    public void mainScreen() throws Exception {
        Await.newProcess();
        TrackLibrary.installSample(app);
        pager = Await.startBehindLicence(null).get();
    }

    private void choose(int item) {
        Toolbar toolbar = (Toolbar) pager.findViewById(R.id.my_awesome_toolbar);
        // Fails at once if the item is hidden, instead of tapping an item the user could not
        // reach.
        assertTrue(toolbar.getMenu().findItem(item).isVisible());
        toolbar.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsOpenWithTheirThreeSections() {
        choose(R.id.menu_item_settings);
        // The intent the menu tap recorded, built into a running settings activity.
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(pager).getNextStartedActivity()).setup().get();

        ListView headers = settings.getListView();
        // The header list has three entries, and the one at index 2 is the visuals section.
        assertEquals(3, headers.getAdapter().getCount());
        assertEquals(app.getString(R.string.settings_section_visuals),
                ((PreferenceActivity.Header) headers.getAdapter().getItem(2)).getTitle(app.getResources()));
    }

    @Test
    public void privacyPageShowsTheBundledPageAndProgressWhileItLoads() {
        choose(R.id.menu_item_privacy);
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class,
                shadowOf(pager).getNextStartedActivity()).setup().get();
        WebView page = (WebView) privacy.findViewById(R.id.webView1);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/"));
        assertTrue(AndroidUtils.readAssetText(privacy, url.substring(22)).contains("<h1>"));
        WebViewClient client = shadowOf(page).getWebViewClient();
        View progress = privacy.findViewById(R.id.progressBar1);

        // The page client's callbacks are called by hand to show the progress bar appearing when
        // loading starts and disappearing when it finishes.
        client.onPageStarted(page, url, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(page, url);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void licencesDialogShowsTheLicencesFile() {
        choose(R.id.menu_item_licences);
        // The licences dialog is held by a dialog fragment under the tag "licences".
        MaterialDialog dialog = (MaterialDialog) ((DialogFragment) pager.getSupportFragmentManager()
                .findFragmentByTag("licences")).getDialog();

        assertTrue(dialog.isShowing());
        assertTrue(dialog.getContentView().getText().toString().contains("Apache License, Version 2.0"));
        // The negative button closes the dialog.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
    }
}
