package com.sysatra.lithiumplayer.activities;

/**
 * The settings screen: headers from R.xml.settings_headers, each opening one section, with the
 * toolbar that BaseSettingsActivity adds.
 */
public class SettingsActivity extends BaseSettingsActivity {
}
