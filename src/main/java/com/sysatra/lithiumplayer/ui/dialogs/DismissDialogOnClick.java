package com.sysatra.lithiumplayer.ui.dialogs;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Button callback that closes the given InfoDialogFragment, whichever action fired it; it ignores
 * the dialog and the action passed in.
 */
class DismissDialogOnClick implements MaterialDialog.SingleButtonCallback {

    final InfoDialogFragment dialog;

    DismissDialogOnClick(InfoDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(MaterialDialog materialDialog, DialogAction which) {
        dialog.dismiss();
    }
}
