/*
 * Keeps one process-wide AppSettings: initialize builds it from the preferences and then sets the
 * speech language from its voiceLanguage, and getInstance returns null until initialize has run.
 */
package com.sysatra.lithiumplayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.sysatra.lithiumplayer.util.speech.TtsManager;

public class AppSettings extends PlayerSettings {
    private static AppSettings instance;

    public static void initialize(Context context, SharedPreferences preferences) {
        instance = new AppSettings(context, preferences);
        TtsManager.getInstance().setLanguage(TtsManager.getInstance().findLocaleByName(instance.voiceLanguage));
    }

    public static AppSettings getInstance() {
        return instance;
    }

    public AppSettings(Context context, SharedPreferences preferences) {
        super(context, preferences);
    }
}
