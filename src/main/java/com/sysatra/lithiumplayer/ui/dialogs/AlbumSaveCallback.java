/*
 * Positive-button handler for EditAlbumDialog: calls saveCover before dismiss, since saveCover
 * reads the fragment's activity, arguments and fragment manager.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

class AlbumSaveCallback implements com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback {
    final EditAlbumDialog dialog;
    AlbumSaveCallback(EditAlbumDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        this.dialog.saveCover();
        this.dialog.dismiss();
    }
}
