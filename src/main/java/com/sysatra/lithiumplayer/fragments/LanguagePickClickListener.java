/*
 * Click handler for the voice language preference. It lists the language names TtsManager reports,
 * shows them in a single-choice dialog, and passes the picked index to a LanguageSelectListener
 * that reaches the preference through this object. The same array fills the dialog and the
 * listener, so their indexes line up.
 */
package com.sysatra.lithiumplayer.fragments;

import android.preference.Preference;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.ui.dialogs.ListDialogFragment;
import com.sysatra.lithiumplayer.util.speech.TtsManager;

import java.util.ArrayList;

class LanguagePickClickListener implements Preference.OnPreferenceClickListener {
    
    final SettingsPreferenceFragment owner;
    final Preference languagePreference;
    
    LanguagePickClickListener (SettingsPreferenceFragment owner, Preference languagePreference) {
        this.owner = owner;
        this.languagePreference = languagePreference;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String[] languageNames = TtsManager.getInstance().getAvailableLanguageNames();
        // A null or empty list shows no dialog, yet the click is still reported as handled.
        if (languageNames == null || languageNames.length <= 0) {
            return true;
        }
        ArrayList<String> languageList = new ArrayList<String>();
        for (String s : languageNames) languageList.add(s);
        ListDialogFragment dialog = ListDialogFragment.newInstance(languageList, 
            owner.getString (R.string.language),
            owner.getString (android.R.string.cancel));
        dialog.setSingleChoiceListener(new LanguageSelectListener(this, languageNames));
        dialog.show (owner.getFragmentManager(), "dialog_fragment_setlang");
        return true;
    }
}
