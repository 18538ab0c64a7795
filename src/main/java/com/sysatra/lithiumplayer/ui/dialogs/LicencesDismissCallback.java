package com.sysatra.lithiumplayer.ui.dialogs;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Negative-button callback for the licences dialog. It dismisses the owning fragment whatever
 * action or dialog instance it receives.
 */
class LicencesDismissCallback implements MaterialDialog.SingleButtonCallback {

    final LicencesDialogFragment dialog;

    LicencesDismissCallback(LicencesDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(MaterialDialog materialDialog, DialogAction which) {
        dialog.dismiss();
    }
}
