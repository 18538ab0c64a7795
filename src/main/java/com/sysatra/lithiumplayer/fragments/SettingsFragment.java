/*
 * Declares a settings fragment that inherits all behaviour from SettingsPreferenceFragment.
 */
package com.sysatra.lithiumplayer.fragments;

public class SettingsFragment extends SettingsPreferenceFragment {
	
}
