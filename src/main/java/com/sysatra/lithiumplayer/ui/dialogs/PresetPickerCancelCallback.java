/*
 * Negative-button handler for PresetPickerDialog: dismisses the dialog without reporting any
 * preset to the target fragment; only tapping a list row reports one.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

class PresetPickerCancelCallback implements com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback {
    final PresetPickerDialog dialog;
    PresetPickerCancelCallback(PresetPickerDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        this.dialog.dismiss();
    }
}
