/*
 * Shows the sort options from a string array in a plain ListView and passes taps to
 * SortItemClickListener, which reports the matching SortOrder to sortListener.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sysatra.lithiumplayer.R;

public class SortPlaylistDialog extends DialogFragment {

    public static final String TRACK_LIST_KEY = PlaylistNameDialogFragment.class.getSimpleName() + ".key_track_list";

    /**
     * Read and cleared by SortItemClickListener; while null, a tap only dismisses.
     */
    OnSortSelectedListener sortListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code rather than inflated, sized to match the width and wrap its
        // content.
        ListView listView = new ListView(inflater.getContext());
        // The title is set on the dialog the fragment has already created.
        getDialog().setTitle(getString(R.string.sort_playlist));

        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ArrayAdapter adapter = new ArrayAdapter(inflater.getContext(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.sort_playlist_options));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new SortItemClickListener(this));

        return listView;
    }

    public interface OnSortSelectedListener {
        /**
         * Handles a click from the sort picker dialog.
         * @param order the chosen sort order
         */
        void onSortSelected(SortOrder order);
    }

    /**
     * Declaration order matches the positions SortItemClickListener maps, 0 through 4.
     */
    public static enum SortOrder {
        BY_TRACK,
        BY_ARTIST,
        BY_DURATION,
        RANDOM,
        REVERSE
    }
}
