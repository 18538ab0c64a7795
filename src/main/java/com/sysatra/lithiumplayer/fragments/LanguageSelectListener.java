/*
 * Applies a language picked in the dialog. It sets the TTS locale, shows that locale's display
 * name as the preference summary, and stores the picked name under the preference key.
 */
package com.sysatra.lithiumplayer.fragments;

import android.content.DialogInterface;

import com.sysatra.lithiumplayer.util.speech.TtsManager;

class LanguageSelectListener implements DialogInterface.OnClickListener {
    
    final LanguagePickClickListener owner;
    final String[] languages;
    
    LanguageSelectListener (LanguagePickClickListener owner, String[] languages) {
        this.owner = owner;
        this.languages = languages;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The index refers to the same array that filled the dialog, and the name is turned into a
        // locale through findLocaleByName.
        TtsManager.getInstance().setLanguage(TtsManager.
            getInstance().findLocaleByName(languages[which]));
        owner.languagePreference
            .setSummary(TtsManager.getInstance().getLanguage().getDisplayName());
        // The raw list name is stored, not the locale's display name. apply writes it
        // asynchronously.
        owner.languagePreference.getEditor().putString(owner.languagePreference.getKey(),
            languages[which]).apply();
    }
}
