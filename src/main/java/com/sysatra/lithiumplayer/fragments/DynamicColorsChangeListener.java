/*
 * Preference change listener that keeps the settings fragment's theme colour preference enabled
 * only while dynamic colours are off, and always returns true so the new value is accepted.
 */
package com.sysatra.lithiumplayer.fragments;

import android.preference.Preference;

class DynamicColorsChangeListener implements Preference.OnPreferenceChangeListener {
    
    final SettingsPreferenceFragment owner;
    
    DynamicColorsChangeListener (SettingsPreferenceFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean dynamicColorsOn = (Boolean)newValue;
        owner.themeColorPreference.setEnabled(!dynamicColorsOn);
        return true;
    }
}
