/*
 * Lists every equalizer preset by name and reports the tapped one's id to the target fragment.
 * onCreateDialog loads the presets from EqualizerManager, keeps them in a field and builds a name
 * array in the same order, so a list position indexes straight back into that field in
 * onItemClick.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.equalizer.EqualizerManager;
import com.sysatra.lithiumplayer.model.EqualizerPreset;

import java.util.ArrayList;

/**
 * Like the other list dialogs, but uses Preset objects as the data and returns preset ID's on click.
 */
public class PresetPickerDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    public static final String PRESET_ID_KEY = PresetPickerDialog.class.getSimpleName() + ".key_preset_id";
    private ListView listView;
    private String title = "";
    private ArrayList<EqualizerPreset> presets;

    public PresetPickerDialog() {
        setRetainInstance(true);
    }

    public static PresetPickerDialog newInstance (String title) {
        PresetPickerDialog ret = new PresetPickerDialog();

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        ret.setArguments(bundle);
        return ret;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_list, null);
        title = getArguments().getString("title");
        // Presets are fetched anew each time the dialog is built.
        presets = EqualizerManager.getInstance().getAllPresets();

        // Sets up the list
        listView = (ListView)v.findViewById(R.id.list);
        listView.setSelector(R.drawable.selector_list);
		
		// Get name strings from the objects 
		String[] nameArray = new String[presets.size()];
		// nameArray[i] is the name of presets.get(i); onItemClick relies on this order.
		int idx = 0;
		for (EqualizerPreset preset : presets)
			nameArray[idx++] = preset.getName();
		
        ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_list_item_1, nameArray);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(title)
                .negativeText(android.R.string.ok)
                .onNegative(new PresetPickerCancelCallback(this))
                .customView(v, false);
        return builder.build();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a target fragment the tap only dismisses.
        if (getTargetFragment() != null) {
            Intent returnIntent = new Intent();
            // The reply carries all original arguments, including the title, plus the preset id
            // under PRESET_ID_KEY, delivered through onActivityResult with a fixed request code
            // and RESULT_OK.
            returnIntent.putExtras(getArguments());
            returnIntent.putExtra(PRESET_ID_KEY, presets.get(position).getId());
            getTargetFragment().onActivityResult(6475, Activity.RESULT_OK, returnIntent);
        }
        // Dismisses after any tap, so each dialog yields at most one preset.
        this.dismiss();
    }
}
