/*
 * Preference click listener that starts GesturesActivity from the settings fragment's activity,
 * and returns true to mark the click as handled.
 */
package com.sysatra.lithiumplayer.fragments;

import android.content.Intent;
import android.preference.Preference;

import com.sysatra.lithiumplayer.activities.GesturesActivity;

class GesturesLearnClickListener implements Preference.OnPreferenceClickListener {
    
    final SettingsPreferenceFragment owner;
    
    GesturesLearnClickListener (SettingsPreferenceFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        owner.getActivity().startActivity (
            new Intent (owner.getActivity(), GesturesActivity.class));
        return true;
    }
}
