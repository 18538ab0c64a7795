/*
 * Preference screen that loads one of three settings sections, chosen by the "settings" argument,
 * and wires that section's listeners. Any other value adds no preferences. Two rules link
 * preferences: crossfade duration is disabled while voice announcements are on, and theme colour
 * is disabled while dynamic colours are on. Each rule is set once in onCreate from the current
 * values and then kept by change listeners. While the screen is resumed, every shared-preference
 * change reinitialises AppSettings, and the activity toolbar shows the screen title.
 */
package com.sysatra.lithiumplayer.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.BaseSettingsActivity;
import com.sysatra.lithiumplayer.util.SeekBarPreference;
import com.sysatra.lithiumplayer.util.speech.TtsManager;

import java.util.Locale;

public class SettingsPreferenceFragment extends PreferenceFragment 
    implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Assigned only in the visuals section and null otherwise. DynamicColorsChangeListener toggles
	 * it through this field.
	 */
	protected Preference themeColorPreference;
    
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        String section = this.getArguments().getString ("settings");
        if ("playback".equals(section)) {
            addPreferencesFromResource (R.xml.settings_playback);
            Preference crossfadeDuration =
                findPreference(getString(R.string.pref_key_crossfade_duration));
            SwitchPreference announceEnabled = (SwitchPreference)
                findPreference(getString(R.string.pref_key_voice_announce_enabled));
            Preference voiceLanguage =
                findPreference(getString(R.string.pref_key_voice_announce_language));
            // The initial enabled state mirrors the switch. From then on,
            // VoiceAnnounceChangeListener keeps the two in sync.
            if (crossfadeDuration != null && announceEnabled != null) {
                crossfadeDuration.setEnabled(
                    !announceEnabled.isChecked());
            }
            if (announceEnabled != null) {
                announceEnabled.setOnPreferenceChangeListener(
                    new VoiceAnnounceChangeListener(this, crossfadeDuration));
            }
            if (voiceLanguage != null) {
                // The default is the device locale's name, while the summary shows the language
                // TTS currently uses.
                voiceLanguage.setDefaultValue(Locale.getDefault().getDisplayName());
                voiceLanguage.setSummary(
                    TtsManager.getInstance().getLanguage().getDisplayName());
                voiceLanguage.setOnPreferenceClickListener(
                    new LanguagePickClickListener(this, voiceLanguage));
            }
        } else if ("controls".equals(section)) {
            addPreferencesFromResource (R.xml.settings_controls);
            Preference gesturesLearn =
                findPreference(getString(R.string.pref_key_gestures_learn));
            if (gesturesLearn != null) {
                gesturesLearn.setOnPreferenceClickListener(new GesturesLearnClickListener(this));
            }
        } else if ("visuals".equals(section)) {
            addPreferencesFromResource (R.xml.settings_visuals);
            themeColorPreference = findPreference (getString (R.string.pref_key_theme_color));
            ((SeekBarPreference)findPreference (getString (R.string.pref_key_effect_intensity)))
                .setDefaultProgress (Runtime.getRuntime().availableProcessors() > 2 ? 3 : 2);
            CheckBoxPreference dynamicColors = (CheckBoxPreference)findPreference(
                getString (R.string.pref_key_dynamic_colors));
            dynamicColors.setOnPreferenceChangeListener(new DynamicColorsChangeListener(this));
            // Initial state, matching what DynamicColorsChangeListener applies on later changes.
            themeColorPreference.setEnabled(!dynamicColors.isChecked());
        }
    }
    
    @SuppressLint("NewApi")
	@Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        // setBackground exists only above ICE_CREAM_SANDWICH_MR1, so older releases use the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            view.setBackground (null);
        } else {
            view.setBackgroundDrawable (null);
        }
        // Inflated against the root for layout params but not attached, then inserted at index 0
        // so it draws behind every other child.
        View bg = LayoutInflater.from(getActivity()).inflate(R.layout.bg_basic,
            (ViewGroup)view.getRootView(), false);
        ((ViewGroup)view.getRootView()).addView(bg, 0);
        super.onViewCreated (view, savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume ();
        // Registered on resume and unregistered on pause, so settings reinitialise only while this
        // screen is in front.
        getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener (this);
        ((BaseSettingsActivity)getActivity()).setToolbarTitle (
            getPreferenceScreen().getTitle());
    }
    
    @Override
    public void onPause() {
        super.onPause ();
        getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);        
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any changed key reinitialises AppSettings from the whole preference set.
        AppSettings.initialize (getActivity(), prefs);
    }
}
