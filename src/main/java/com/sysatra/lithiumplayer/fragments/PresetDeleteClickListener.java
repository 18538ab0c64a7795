/*
 * Handles OK in the preset manager dialog. It walks the shared selection array in step with the
 * user preset list, keeps each preset whose entry is still Boolean.FALSE and removes the genre
 * mappings of the others. It then stores the kept list as the new user presets and rebuilds the
 * fragment's spinner and menu.
 */
package com.sysatra.lithiumplayer.fragments;

import android.view.View;

import com.sysatra.lithiumplayer.equalizer.EqualizerManager;
import com.sysatra.lithiumplayer.equalizer.GenrePresetMapper;
import com.sysatra.lithiumplayer.model.EqualizerPreset;

import java.util.ArrayList;

class PresetDeleteClickListener implements View.OnClickListener
{
    final EqualizerFragment parent;
    final Boolean[] selections;

    PresetDeleteClickListener(EqualizerFragment parent, Boolean[] selections)
    {
        this.parent = parent;
        this.selections = selections;
    }

    @Override
    public void onClick(View v)
    {
        ArrayList<EqualizerPreset> userPresets = EqualizerManager.getInstance().getUserPresets();
        ArrayList<EqualizerPreset> newPresets = new ArrayList<>();

        for (int i = 0; i < selections.length; i++) {
            // This identity comparison matches the autoboxed false that showPresetManager stores,
            // because autoboxing false yields Boolean.FALSE.
            if (selections[i] == Boolean.FALSE) {
                newPresets.add(userPresets.get(i));
            }
            else {
                GenrePresetMapper.getInstance().removeMappingsFor(userPresets.get(i));
            }
        }

        EqualizerManager.getInstance().setUserPresets(newPresets);
        parent.setupCustomPresets(parent.getView());
        parent.getActivity().invalidateOptionsMenu();
    }
}
