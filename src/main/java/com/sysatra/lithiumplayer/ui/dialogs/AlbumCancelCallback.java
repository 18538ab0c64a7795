/*
 * Negative-button handler for EditAlbumDialog: dismisses the dialog without calling saveCover, so
 * any downloaded or picked cover is discarded.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

class AlbumCancelCallback implements com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback {
    final EditAlbumDialog dialog;
    AlbumCancelCallback(EditAlbumDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        this.dialog.dismiss();
    }
}
