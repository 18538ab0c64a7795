/*
 * Turns a tap on the sort-options list into a SortOrder for SortPlaylistDialog's listener, then
 * clears that listener and dismisses the dialog.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

import android.view.View;
import android.widget.AdapterView;

// Positions follow the order of R.array.sort_playlist_options
class SortItemClickListener implements AdapterView.OnItemClickListener {
    final SortPlaylistDialog dialog;
    SortItemClickListener(SortPlaylistDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (dialog.sortListener != null) {
            SortPlaylistDialog.SortOrder order;
            // Position 0 and any position past 4 fall to BY_TRACK; 1 to 4 map to artist, duration,
            // random and reverse.
            switch (position) {
                case 1:
                    order = SortPlaylistDialog.SortOrder.BY_ARTIST;
                    break;
                case 2:
                    order = SortPlaylistDialog.SortOrder.BY_DURATION;
                    break;
                case 3:
                    order = SortPlaylistDialog.SortOrder.RANDOM;
                    break;
                case 4:
                    order = SortPlaylistDialog.SortOrder.REVERSE;
                    break;
                default:
                    order = SortPlaylistDialog.SortOrder.BY_TRACK;
            }
            dialog.sortListener.onSortSelected(order);
        }
        // Cleared even when it was already null, so the dialog stops holding the listener once a
        // choice is made.
        dialog.sortListener = null;
        dialog.dismiss();
    }
}
