/*
 * Holds the player's settings as fields filled from SharedPreferences. The constructor sets
 * resource defaults and calls loadPreferences with a null key, which reads every setting; later
 * calls with a key reread all of them but the theme color, unless the key is the theme color's.
 * Some setters write straight to MainApp's preferences, so MainApp must already be created.
 * overrideColor is static and so shared by all instances.
 */
package com.sysatra.lithiumplayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.sysatra.lithiumplayer.model.options.ToggleOption;
import com.sysatra.lithiumplayer.services.LithiumMusicService;

import java.util.Locale;

/**
 * Player settings holder, loaded from the shared preferences.
 */
public class PlayerSettings {
    /**
     * Color coding used for colorizing frequently used elements of UI
     */
    protected static int overrideColor = 0;
    /**
     * Set from a resource in the constructor before the preferences are read.
     */
    protected int themeColor = 0;

    /**
     * Whether player supports override colors
     */
    public boolean dynamicColors = false;

    /**
     * Crossfade duration (in ms)
     */
    private int crossfadeMs = 5000;
    private int lastExpireDialogVer = -1;

    public boolean voiceAnnounceEnabled = false;
    public boolean voiceAnnounceTitle = true;
    public boolean voiceAnnounceArtist = false;
    public boolean voiceAnnounceAlbum = false;
    public boolean singleArtistCollapse = false;
    public String voiceLanguage = "";

    /**
     * Derived from effectIntensity in loadPreferences: 0 gives 0, otherwise 0.2 plus 0.2 per step,
     * e.g. 3 gives 0.8 and 4 gives 1.0.
     */
    public float effectStrength = 0.75f;
    public float volumeScale = 0.55f;
    public int onscreenVolume = 100;
    public boolean onscreenVolumeEnabled = false;
    public int effectIntensity = 3;
    public int lastCampaign = -1;
    public boolean drawWaveform = false;
    public boolean drawFft = false;
    public boolean forceFeedback = true;
    public boolean gesturesEnabled = false;
    public boolean gesturesPreview = true;
    public boolean scrobble = false;
    public boolean overrideLock = false;
    public boolean showAlbumArt = true;
    public int maxEqPresets = Integer.MAX_VALUE;

    public PlayerSettings(Context context, SharedPreferences preferences) {
        themeColor = context.getResources().getColor(R.color.default_theme_color);
        maxEqPresets = context.getResources().getInteger(R.integer.max_eq_presets);
        loadPreferences(context, preferences, null);
    }

    public int getActiveColor() {
        // Zero counts as no override: with dynamic colors on, a nonzero override wins; in every
        // other case the theme color is used.
        return dynamicColors ? overrideColor != 0 ? overrideColor : themeColor : themeColor;
    }

    public int getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(int color) {
        themeColor = color;
    }

    /**
     * Static, so it changes the color seen by every instance, and it is saved under
     * lastknownOverrideColor for the next load.
     */
    public static void setOverrideColor(int overrideColor) {
        PlayerSettings.overrideColor = overrideColor;
        MainApp.getPreferences().edit().putInt("lastknownOverrideColor", overrideColor).apply();
    }

    public void loadPreferences(Context context, SharedPreferences preferences, String key) {
        if (context == null || preferences == null) return;

        // Stored in seconds, as is the resource default, and turned into milliseconds, e.g. 5
        // becomes 5000.
        crossfadeMs = preferences.getInt(context.getString(R.string.pref_key_crossfade_duration), context.getResources().getInteger(R.integer.default_crossfader_delay_sec)) * 1000;
        // When called for another key, themeColor keeps its in-memory value, such as one set
        // through setThemeColor.
        if (key == null || context.getString(R.string.pref_key_theme_color).equals(key))
            themeColor = preferences.getInt(context.getString(R.string.pref_key_theme_color), context.getResources().getColor(R.color.default_theme_color));

        // Its default is the default theme color resource, not 0, so with dynamic colors on
        // getActiveColor can return that default even when a custom themeColor is set.
        overrideColor = preferences.getInt("lastknownOverrideColor", context.getResources().getColor(R.color.default_theme_color));

        lastCampaign = preferences.getInt(context.getString(R.string.pref_key_last_campaign), -1);
        lastExpireDialogVer = preferences.getInt(context.getString(R.string.pref_key_last_expire_dialog_ver), -1);

        dynamicColors = preferences.getBoolean(context.getString(R.string.pref_key_dynamic_colors), true);
        voiceAnnounceEnabled = preferences.getBoolean(context.getString(R.string.pref_key_voice_announce_enabled), false);
        voiceAnnounceTitle = preferences.getBoolean(context.getString(R.string.pref_key_voice_announce_title), true);
        voiceAnnounceArtist = preferences.getBoolean(context.getString(R.string.pref_key_voice_announce_artist), false);
        voiceAnnounceAlbum = preferences.getBoolean(context.getString(R.string.pref_key_voice_announce_album), false);
        singleArtistCollapse = preferences.getBoolean(context.getString(R.string.pref_key_singleartist_collapse_mode), false);
        // The current locale's display name, which AppSettings turns back into a locale for
        // speech.
        voiceLanguage = preferences.getString(context.getString(R.string.pref_key_voice_announce_language), Locale.getDefault().getDisplayName());
        onscreenVolume = preferences.getInt("pref_key_player_fragment_onscreen_vol", 100);

        boolean storedOnscreenVolumeEnabled = preferences.getBoolean(context.getString(R.string.pref_key_onscreen_volume_enabled), false);

        // reset the volume when the onscreen volume gets disabled
        if (!storedOnscreenVolumeEnabled && storedOnscreenVolumeEnabled != onscreenVolumeEnabled) {
            setOnscreenVolume(100);
            if (LithiumMusicService.isRunning())
                LithiumMusicService.setVolume(100);
        }

        onscreenVolumeEnabled = storedOnscreenVolumeEnabled;

        // Default intensity is 4 on devices with more than two cores and 2 otherwise.
        effectIntensity = preferences.getInt(context.getString(R.string.pref_key_effect_intensity), Runtime.getRuntime().availableProcessors() > 2 ? 4 : 2);
        effectStrength = effectIntensity == 0 ?
                0
                :
                0.2f + effectIntensity * 0.2f;

        drawWaveform = preferences.getBoolean(context.getString(R.string.pref_key_draw_waveform), true);
        drawFft = preferences.getBoolean(context.getString(R.string.pref_key_draw_fft), false);
        forceFeedback = preferences.getBoolean(context.getString(R.string.pref_key_force_feedback), true);
        gesturesEnabled = preferences.getBoolean(context.getString(R.string.pref_key_gestures_enabled), false);
        gesturesPreview = preferences.getBoolean(context.getString(R.string.pref_key_gestures_preview), true);
        scrobble = preferences.getBoolean(context.getString(R.string.pref_key_scrobble), false);
        overrideLock = preferences.getBoolean(context.getString(R.string.pref_key_override_lock), false);
    }

    public void setOnscreenVolume(int newVolume) {
        onscreenVolume = newVolume;
        MainApp.getPreferences().edit().putInt("pref_key_player_fragment_onscreen_vol", onscreenVolume).apply();
    }

    /**
     * Crossfading is off (0 ms) while voice announcements are enabled.
     */
    public int getCrossfadeDuration() {
        return voiceAnnounceEnabled ? 0 : crossfadeMs;
    }

    public ToggleOption getVisualizer() {
        return null;
    }

    /**
     * Restrictions a theme puts on the colors. No theme sets any, so this returns null and custom
     * colors stay allowed.
     */
    public ThemeConfig getThemeConfig() {
        return null;
    }

    public interface ThemeConfig {
        boolean isCustomColorAllowed();
    }

    /**
     * Only the preference is written; the field takes the new value on the next loadPreferences.
     */
    public void setSingleArtistCollapse(boolean singleArtistCollapse) {
        MainApp.getPreferences().edit().
                putBoolean(MainApp.getInstance().getString(R.string.pref_key_singleartist_collapse_mode), singleArtistCollapse)
                .apply();
    }
}
