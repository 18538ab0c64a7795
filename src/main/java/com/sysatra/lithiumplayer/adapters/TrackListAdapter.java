/*
 * Track adapter for both library lists and the playback queue, switched by setLibraryMode, and it
 * never adds section headers. Each row shows title, artist and album art loaded through the app
 * bitmap cache. When dimPlaying is set, the queue position from PlaybackQueue marks the playing
 * row, which gets its own background and hidden delete controls while the other covers are dimmed.
 * Row ids are audio ids declared stable, and selection is stored on the Track items.
 */
package com.sysatra.lithiumplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.MediaList;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class TrackListAdapter extends ItemListAdapter<Track> implements SectionIndexer {

    protected LayoutInflater layoutInflater;

    /**
     * Chooses the row layout at inflation; when false, getView also shows or hides the delete
     * handle and icon.
     */
    private boolean libraryMode = false;

    /**
     * True for the queue view: enables the playing-row highlight and dims the covers of all other
     * rows.
     */
    private boolean dimPlaying;

    final int defaultPosition = -1;

    private View.OnClickListener playPauseListener;

    public void setLibraryMode(int bottomBorderBottomMargin) {
        // A negative margin selects library mode; this affects only rows inflated later, since
        // recycled views keep the layout they were inflated with.
        libraryMode = bottomBorderBottomMargin < 0;
    }

    @Override
    protected String getSectionName(Track item) {
        return getTrackSectionName(item);
    }

    @Override
    public void insert(Object object, int index) {
        // Routes ArrayAdapter.insert through insertAt, which calls super.insert, so the call does
        // not loop back here.
        insertAt((Track) object, index);
    }

    public TrackListAdapter(Context context, MediaList<Track> data, boolean dimPlaying) {
        super(context, data);
        playPauseListener = new PlayPauseClickListener(this);
        layoutInflater = LayoutInflater.from(context);
        this.dimPlaying = dimPlaying;
    }

     public TrackListAdapter(Context context, List<Track> data, boolean dimPlaying) {
        super(context, data);
        playPauseListener = new PlayPauseClickListener(this);
        layoutInflater = LayoutInflater.from(context);
        this.dimPlaying = dimPlaying;
    }

    /*
    never reached, so no section headers are added
     */
    @Override
    protected int getPageSize() {
        // Called from the ItemListAdapter constructors before this class's fields are assigned, so
        // it must not read them.
        return Integer.MAX_VALUE;
    }

    @Override
    public int getViewTypeCount() {

        return 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows cannot be tapped while the music service is fading.
        return !LithiumMusicService.isFading() && super.isEnabled(position);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        TrackViewHolder holder;
        Track track = getItemAt(position);

        final int playerPosition = getPlayingPosition();

        if (convertView == null) {
            convertView = libraryMode ? layoutInflater.inflate(R.layout.library_track_item, parent, false) : layoutInflater.inflate(R.layout.playlist_item, parent, false);
            holder = new TrackViewHolder();

            holder.cover = (ImageView) convertView.findViewById(R.id.coverImageView);
            holder.title = (TextView) convertView.findViewById(R.id.textViewName);
            holder.title.setSelected(false);
            holder.artist = (TextView) convertView.findViewById(R.id.textViewArtist);
            holder.container = convertView.findViewById(R.id.textBlock);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete_icon);
            holder.deleteHandle = convertView.findViewById(R.id.delete_handle);

            FormatUtils.setTypeface(holder.title, FormatUtils.FontFace.ROBOTO_LIGHT);
            FormatUtils.setTypeface(holder.artist, FormatUtils.FontFace.ROBOTO_CONDENSED_LIGHT);

            convertView.setTag(holder);
        } else {
            holder = (TrackViewHolder) convertView.getTag();
        }

        holder.title.setText(track.getTitle());
        holder.artist.setText(track.getArtist());


        // Art is requested on every bind with the album id, artist and album, so a recycled cover
        // view is given its new track's art.
        MainApp.getInstance().getBitmapCache().loadArt(holder.cover, track.getAlbumId(), track.getArtist(), track.getAlbum());

        // The playing row ignores selection: it gets the playing background and a full-opacity
        // cover.
        if (position == playerPosition) {
            holder.container.setBackgroundResource(R.drawable.bg_list_item_playing);

            if (!libraryMode) {
                holder.deleteHandle.setVisibility(View.INVISIBLE);
                holder.deleteIcon.setVisibility(View.INVISIBLE);
                holder.deleteIcon.setClickable(false);
            }

            holder.cover.setAlpha(1f);
        } else {
            holder.container.setBackgroundResource(R.drawable.bg_list_item);

            if (!libraryMode){
                holder.deleteHandle.setVisibility(View.VISIBLE);
                holder.deleteIcon.setVisibility(View.VISIBLE);
                // The delete icon is shown but left without a click listener and not clickable.
                holder.deleteIcon.setOnClickListener(null);
                holder.deleteIcon.setClickable(false);
            }

            if (track.isSelected()) {
                holder.container.setBackgroundResource(R.drawable.item_selected);

            }else{
                holder.container.setBackgroundResource(R.drawable.bg_list_item);

            }
            // With dimPlaying, every row except the playing one draws its cover at half opacity.
            holder.cover.setAlpha(dimPlaying ? 0.5f : 1f);
        }



        return convertView;
    }



    protected String getTrackSectionName(Track item) {

        return null;
    }

    public void selectAll() {
        for (int i = 0; i < getCount(); i++) {
            getItemAt(i).setSelected(true);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are audio ids, and positions outside 0 to getCount()-1 yield -1.
        return position >= 0 && position < getCount() ? getItemAt(position).getAudioId() : -1;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids let ListView keep row identity across data changes by the audio id from
        // getItemId.
        return true;
    }

    @Override
    public List<Track> getSelectedTracks() {
        final List<Track> result = new ArrayList<Track>();

        for (int i = 0; i < getCount(); i++) {
            final Track track = getItemAt(i);
            if (track.isSelected()) {
                result.add(track);
            }
        }

        return result;
    }

    @Override
    public List<Track> getAllTracks() {
        return null;
    }

    @Override
    public void removeAt(int position) {
        super.removeAt(position);
    }

    public void insertAt(Track track, int position) {
        super.insert(track, position);
    }

    /**
     * deleteIcon and deleteHandle are only touched outside library mode.
     */
    private static class TrackViewHolder {
        ImageView cover;
        TextView title;
        TextView artist;
        View container;
        ImageView deleteIcon;
        View deleteHandle;

    }

    public ArrayList<Track> getItemList() {
        final ArrayList<Track> result = new ArrayList<Track>();

        for (int i = 0; i < getCount(); i++) {
            result.add(getItemAt(i));
        }

        return result;
    }

    @Override
    public List<Track> getAllItems(){
        final List<Track> result = new ArrayList<Track>();

        for (int i = 0; i < getCount(); i++){
            result.add(getItemAt(i));
        }

        return result;
    }

    @Override
    public List<Track> getSelectedItems(){
        final List<Track> result = new ArrayList<Track>();

        for (int i = 0; i < getCount(); i++){
            if (getItemAt(i).isSelected()){
                result.add(getItemAt(i));
            }
        }
        return result;
    }

    @Override
    public void clearSelection(){
        for (int i = 0; i < getCount(); i++){
            getItemAt(i).setSelected(false);
        }
        super.notifyDataSetChanged();
    }

    private int getPlayingPosition() {
        // Only the queue view follows PlaybackQueue; otherwise -1 is returned, which matches no
        // row, so nothing is drawn as playing.
        return dimPlaying ? PlaybackQueue.getPosition() : defaultPosition;
    }
}
