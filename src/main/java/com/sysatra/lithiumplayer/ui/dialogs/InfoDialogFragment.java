/*
 * Builds the DialogFragment's dialog in onCreateDialog: a MaterialDialog from the hosting activity
 * whose only button is the positive one, labelled with the close string.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sysatra.lithiumplayer.R;

/**
 * Dialog with a single close button, which dismisses it through DismissDialogOnClick.
 */
public class InfoDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        // The positive listener is handed this fragment, not the built dialog.
        builder.positiveText(R.string.close).onPositive(new DismissDialogOnClick(this));

        return builder.build();
    }
}
