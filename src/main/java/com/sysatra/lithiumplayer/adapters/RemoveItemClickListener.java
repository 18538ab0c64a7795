/*
 * Delete-button handler bound to one gesture entry: a tap removes the entry from the adapter, then
 * removes the same gesture from GestureManager by its type and gesture.
 */
package com.sysatra.lithiumplayer.adapters;

import android.view.View;

import com.sysatra.lithiumplayer.ui.gestures.GestureEntry;
import com.sysatra.lithiumplayer.util.GestureManager;

class RemoveItemClickListener implements View.OnClickListener {

    final GestureAdapter adapter;
    final GestureEntry entry;

    RemoveItemClickListener(GestureAdapter adapter, GestureEntry entry){
        this.adapter = adapter;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        adapter.remove(entry);
        GestureManager.getInstance()
                .removeGesture(entry.type, entry.gesture);
    }
}
