/*
 * Preference change listener that disables the crossfade duration preference while voice
 * announcements are on and enables it when they are off, always returning true to accept the
 * value.
 */
package com.sysatra.lithiumplayer.fragments;

import android.preference.Preference;

class VoiceAnnounceChangeListener implements Preference.OnPreferenceChangeListener {
    
    final SettingsPreferenceFragment owner;
    final Preference crossfadeDurationPreference;
    
    VoiceAnnounceChangeListener (SettingsPreferenceFragment owner, Preference duration) {
        this.owner = owner;
        crossfadeDurationPreference = duration;
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean announceOn = (Boolean)newValue;
        crossfadeDurationPreference.setEnabled (!announceOn);
        return true;
    }
}
