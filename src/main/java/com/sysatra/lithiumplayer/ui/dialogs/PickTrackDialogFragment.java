/*
 * Shows a list of tracks in a material dialog. On a tap it replaces the playback queue with that
 * same list and starts playing the tapped entry. newInstance stores the tracks and title in the
 * arguments, and both onCreateDialog and onItemClick read the tracks back from there, so list
 * positions match queue positions.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.adapters.TrackPickerAdapter;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.Track;

import java.util.ArrayList;

/**
 * Dialog for picking a track to play from a list of tracks.
 * 
 */
public class PickTrackDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	public static final String TRACK_LIST_KEY = PlaylistNameDialogFragment.class
			.getSimpleName() + ".key_track_list";

	/**
	 * Prepare dialog for picking track.
	 * 
	 * @param tracks tracks to pick from
	 * @param title dialog title
	 * @return dialog
	 */
	public static PickTrackDialogFragment newInstance(ArrayList<Track> tracks,
			String title) {
		PickTrackDialogFragment frag = new PickTrackDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putSerializable("tracks", tracks);
		frag.setArguments(args);
		return frag;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		View dialogView = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_pick_track, null);
		ListView list = (ListView) dialogView.findViewById(R.id.list);

		// Read from the arguments rather than a field, so the list is rebuilt from the same data
		// after the fragment is re-created.
		ArrayList<Track> tracks = (ArrayList<Track>) getArguments()
				.getSerializable("tracks");

		String title = getArguments().getString("title");

		TrackPickerAdapter adapter = new TrackPickerAdapter(getActivity(),
				tracks);
		list.setAdapter(adapter);
		list.setSelector(R.drawable.selector_list);

		list.setOnItemClickListener(this);

		builder.title(title);
		builder.customView(dialogView, false);

		return builder.build();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ArrayList<Track> tracks = (ArrayList<Track>) getArguments()
				.getSerializable("tracks");

		// The queue is replaced before playAt, so position indexes the new queue. Tapping the
		// third row plays index 2 of the list shown.
		PlaybackQueue.getInstance().replaceTracks(tracks, true);
		PlaybackQueue.getInstance().playAt(position);
		dismiss();
	}

}
