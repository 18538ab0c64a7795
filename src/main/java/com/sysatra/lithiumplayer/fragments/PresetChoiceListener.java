package com.sysatra.lithiumplayer.fragments;

import android.content.DialogInterface;

/**
 * Check marks of the preset manager. Stores each tapped preset's new flag in the array that
 * PresetDeleteClickListener reads when OK is pressed.
 */
class PresetChoiceListener implements DialogInterface.OnMultiChoiceClickListener
{
    final Boolean[] selections;

    PresetChoiceListener(EqualizerFragment parent, Boolean[] selections)
    {
        this.selections = selections;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked)
    {
        selections[which] = isChecked;
    }
}
