/*
 * Names a new equalizer preset. The caller passes an EqualizerPreset in the arguments under
 * PRESET_KEY, and when the keyboard's Done action fires, the typed name is set on it and it is
 * handed to EqualizerManager as a user preset. The dialog reuses the new-playlist layout with a
 * preset hint, opens with the field focused and the keyboard shown, and always dismisses after
 * Done.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.equalizer.EqualizerManager;
import com.sysatra.lithiumplayer.model.EqualizerPreset;

/**
 * Dialog to enter a new preset name.
 * 
 */
public class PresetNameDialogFragment
        extends DialogFragment implements TextView.OnEditorActionListener {

    /**
     * Argument key for the serialized preset. Without a preset under it, Done only closes the
     * dialog.
     */
    public static final String PRESET_KEY = PresetNameDialogFragment.class
            .getSimpleName() + ".key_preset";

    private ProgressBar progressBar;
    private EditText nameInput;

    public PresetNameDialogFragment() {
    	setRetainInstance(true);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        // Same layout as the playlist name dialog; only the hint and the title differ.
        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_new_playlist, null);
        nameInput = (EditText) dialogView.findViewById(R.id.txt_your_name);
        nameInput.setHint(R.string.eq_new_preset_hint);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar1);

        nameInput.requestFocus();
        nameInput.setOnEditorActionListener(this);

        builder.title(R.string.eq_new_preset);
        builder.customView(dialogView, false);

        return builder.build();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applied once the dialog's window exists after onCreateDialog, so the keyboard opens for
        // the focused field.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            EqualizerPreset preset = (EqualizerPreset) getArguments()
                    .getSerializable(PRESET_KEY);
            // The name is taken as typed, with no fallback for empty input.
            String name = nameInput.getText().toString();

            if (preset != null) {
                progressBar.setVisibility(View.VISIBLE);
                // The preset read from the arguments is renamed in place before it is saved.
                preset.setName(name);

                String savedName = EqualizerManager.getInstance().addUserPreset(
                        preset);

                // A null name means the preset was not added. On success the target fragment, if
                // set, is told through onActivityResult with RESULT_OK and the activity's intent.
                if (savedName != null) {
                    // The toast shows the name returned by addUserPreset, not the typed text.
                    Toast.makeText(getActivity(),
                            getString(R.string.eq_created_new_preset, savedName),
                            Toast.LENGTH_SHORT).show();
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(
                                getTargetRequestCode(), Activity.RESULT_OK,
                                getActivity().getIntent());
                    }
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.eq_error_creating_new_preset),
                            Toast.LENGTH_SHORT).show();
                }
            }

            // Runs whether or not a preset was present, so the dialog closes in every Done case.
            progressBar.setVisibility(View.GONE);
            dismiss();
            handled = true;
        }
        return handled;
    }
}
