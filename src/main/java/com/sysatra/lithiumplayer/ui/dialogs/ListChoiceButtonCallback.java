/*
 * Positive-button handler for ListChoiceDialog: if the dialog has a buttonClickListener it
 * receives the dialog's custom content view, then the dialog is dismissed whether or not a
 * listener was set.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

import android.view.View;

class ListChoiceButtonCallback implements com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback {
    final ListChoiceDialog dialog;
    final View view;
    ListChoiceButtonCallback(ListChoiceDialog dialog, View view) {
        this.dialog = dialog;
        this.view = view;
    }
    @Override
    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        if (this.dialog.buttonClickListener != null)
            this.dialog.buttonClickListener.onClick(this.view);
        this.dialog.dismiss();
    }
}
