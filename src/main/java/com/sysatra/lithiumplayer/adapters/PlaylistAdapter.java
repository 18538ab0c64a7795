/*
 * Draws playlist rows with optional section headers and turns selected or common playlists into
 * track lists. Headers group playlists by sort key and exist only when the base constructor
 * inserted them; while unpaged, they inflate a placeholder layout. Automatic playlists (last
 * added, favourites, streams) show a fixed summary and their type icon, and all others show their
 * creation date. Track lists are built by querying MediaQueries per playlist id and reading each
 * cursor row into a Track.
 */
package com.sysatra.lithiumplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.data.FavouritesManager;
import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.model.MediaItem;
import com.sysatra.lithiumplayer.model.MediaList;
import com.sysatra.lithiumplayer.model.Playlist;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends ItemListAdapter<Playlist> {

    public PlaylistAdapter(Context context, MediaList<Playlist> items) {
        super(context, items);
    }

    /*
 View type 0 = Playlist item, 1 = Section header
  */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // Header rows get type 1 so ListView recycles header views only into header rows and
        // playlist views only into playlist rows.
        return MediaItem.MediaType.SECTION_HEADER.equals(getItemAt(position).getType()) ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // With special playlists disabled, only common playlists can be tapped; header rows are
        // never enabled.
        if (PagerActivity.specialPlaylistsDisabled) {
            return !MediaItem.MediaType.SECTION_HEADER.equals(getItemAt(position).getType()) && Playlist.PlaylistType.COMMON.equals(getItemAt(position).getPlaylistType());
        } else {
            return !MediaItem.MediaType.SECTION_HEADER.equals(getItemAt(position).getType());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Playlist playlist  = getItemAt(position);
        if (MediaItem.MediaType.SECTION_HEADER.equals(playlist.getType())) {

            // Unpaged lists can still contain header rows, but they are drawn with a placeholder
            // layout instead of a titled header.
            if (isPaged()){
                PlaylistViewHolder holder;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.library_item_section_header, parent, false);

                    holder = new PlaylistViewHolder();

                    holder.headerText = (TextView) convertView.findViewById(R.id.textViewHeader);
                    convertView.setTag(holder);
                } else {
                    holder = (PlaylistViewHolder) convertView.getTag();
                }

                holder.headerText.setText(playlist.getTitle());
            } else {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.dummy, parent, false);
                }

            }
        } else {

            PlaylistViewHolder holder;

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.library_playlist_item, parent, false);

                holder = new PlaylistViewHolder();

                holder.headerText = (TextView) convertView.findViewById(R.id.textViewHeader);
                holder.nameText = (TextView) convertView.findViewById(R.id.textViewName);
                holder.dateText = (TextView) convertView.findViewById(R.id.textViewLastModified);
                holder.textBlock = convertView.findViewById(R.id.textBlock);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);

                FormatUtils.setTypeface(holder.nameText, FormatUtils.FontFace.ROBOTO_LIGHT);
                FormatUtils.setTypeface(holder.dateText, FormatUtils.FontFace.ROBOTO_CONDENSED_LIGHT);

                convertView.setTag(holder);
            } else {
                holder = (PlaylistViewHolder) convertView.getTag();
            }

            holder.nameText.setText(playlist.getTitle());

            // Automatic playlists have no creation date, so a fixed summary and the type's icon
            // take its place; the default branch hides the icon because the view may be recycled
            // from an automatic playlist row.
            switch (playlist.getPlaylistType()) {
                case SPECIAL_LAST_ADDED:
                case SPECIAL_FAVOURITES:
                case SPECIAL_STREAMS:
                    holder.dateText.setText(inflater.getContext().getString(R.string.playlist_summary_automatic));
                    holder.dateText.setVisibility(View.VISIBLE);
                    holder.icon.setImageResource(playlist.getPlaylistType().getIconResId());
                    holder.icon.setVisibility(View.VISIBLE);

                    break;
                default:
                    holder.dateText.setText(inflater.getContext().getString(R.string.playlist_created, playlist.getDateText()));
                    holder.dateText.setVisibility(View.VISIBLE);
                    holder.icon.setVisibility(View.GONE);
            }


            // Both branches set a background, so a recycled row never keeps the previous row's
            // selection highlight.
            if (playlist.isSelected()){
                holder.textBlock.setBackgroundResource(R.drawable.item_selected);
            }else{
                holder.textBlock.setBackgroundResource(R.drawable.bg_list_item);
            }
        }


        return convertView;
    }


    /**
     * Every selected playlist contributes, the special ones through their negative ids (a tap in
     * action mode selects them). Their tracks are loaded through MediaQueries and appended in
     * adapter order. Any exception while reading is swallowed, keeping tracks read so far, and the
     * cursor is always closed.
     */
    @Override
    public List<Track> getSelectedTracks() {
        final List<Track> result = new ArrayList<Track>();

        for (int i = 0; i < getCount(); i++) {
            Playlist playlist  = getItemAt(i);

            if (playlist.isSelected()) {
                final Cursor cursor = MediaQueries.getPlaylistTracks(inflater.getContext(), playlist.getId());

                try {
                    // moveToFirst is false for an empty cursor, which keeps the do-while from
                    // reading a row that does not exist.
                    if (cursor != null && cursor.moveToFirst()) {

                        do {
                            result.add(Track.fromCursor(cursor));
                        } while (cursor.moveToNext());
                    }
                } catch (Exception ex){

                }finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                // the playlist with id -2 gets the collected tracks reordered
                if (playlist.getId() == -2L){
                    FavouritesManager.getInstance().sortByPlayCount(result);
                }
            }

        }

        return result;
    }

    @Override
    protected String getSectionName(Playlist item) {
        // Headers therefore group playlists by sort key, and withSectionHeaders starts a new
        // section each time the key changes.
        return item.getSortKey();
    }

    /**
     * Collects tracks in adapter order from every row whose playlist type is COMMON; read errors
     * are swallowed and cursors closed, as in getSelectedTracks.
     */
    public List<Track> getAllTracks() {
        final List<Track> result = new ArrayList<Track>();

        for (int i = 0; i < getCount(); i++) {
            Playlist playlist  = getItemAt(i);

            if (Playlist.PlaylistType.COMMON.equals(playlist.getPlaylistType())) {
                final Cursor cursor = MediaQueries.getPlaylistTracks(inflater.getContext(), playlist.getId());

                try {
                    if (cursor != null && cursor.moveToFirst()) {

                        do {
                            result.add(Track.fromCursor(cursor));
                        } while (cursor.moveToNext());
                    }
                } catch (Exception ex){

                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }


            }

        }

        return result;
    }

    @Override
    public void selectAll() {
        for (int i = 0; i < getCount(); i++) {
            Playlist playlist  = getItemAt(i);
            if (Playlist.PlaylistType.COMMON.equals(playlist.getPlaylistType())) {
                playlist.setSelected(true);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Caches one row's views; header rows only use headerText.
     */
    private static class PlaylistViewHolder{
        TextView headerText;
        TextView nameText;
        TextView dateText;
        View textBlock;
        public ImageView icon;
    }
}
