package com.sysatra.lithiumplayer.ui.dialogs;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Button handler for ListDialogFragment. The positive button runs the fragment's optional click
 * listener with the dialog's custom view and then dismisses; the negative and neutral buttons only
 * defer to the base class.
 */
class ListDialogButtonCallback extends MaterialDialog.ButtonCallback {

    final ListDialogFragment dialog;
    final View view;

    ListDialogButtonCallback(ListDialogFragment dialog, View view) {
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public void onPositive(MaterialDialog materialDialog) {

        // When no listener is set, the positive button simply dismisses.
        if (dialog.buttonClickListener != null) {
            dialog.buttonClickListener.onClick(view);
        }

        dialog.dismiss();
        super.onPositive(materialDialog);
    }

    @Override
    public void onNegative(MaterialDialog materialDialog) {

        super.onNegative(materialDialog);
    }

    @Override
    public void onNeutral(MaterialDialog materialDialog) {

        super.onNeutral(materialDialog);
    }
}
