/*
 * Renders the artist library grid as a single non-paged list and collects tracks for either every
 * artist or only the selected ones. Each track comes from a getArtistTracks query per artist id.
 * Cells keep an ArtistViewHolder in the view tag, so layout inflation and typeface setup happen
 * only when no recycled view is supplied. Selection lives on the Artist items themselves.
 * selectAll sets the flags, and its notifyDataSetChanged call makes getView redraw the selector
 * overlay. Section-header items report their own view type and are disabled, but getView binds
 * them with the same artist cell layout.
 */
package com.sysatra.lithiumplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.model.Artist;
import com.sysatra.lithiumplayer.model.MediaItem.MediaType;
import com.sysatra.lithiumplayer.model.MediaList;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.util.FormatUtils;
import com.sysatra.lithiumplayer.util.FormatUtils.FontFace;
import com.sysatra.lithiumplayer.views.ArtistImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for artist grid in library
 *
 */
public class ArtistGridAdapter extends ItemListAdapter<Artist>
{

  public ArtistGridAdapter(Context context, MediaList<Artist> itemList)
  {
    super(context, itemList);
    // Paging is switched off as soon as the base constructor returns, so the grid is treated as
    // one unpaged list from the start.
    super.setPaged(false);
  } // constructor
  
  @Override
  protected int getPageSize()
  {
    // The largest int is used as the page size, which pairs with setPaged(false) so no item count
    // can exceed one page.
    return Integer.MAX_VALUE;
  } // getPageSize
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int getViewTypeCount()
  {
    // Two view types: 0 for artist cells and 1 for section headers. This must match the values
    // getItemViewType can return, or the list could recycle a view into the wrong slot.
    return 2;
  } // getViewTypeCount
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int getItemViewType(int position)
  {
    // Example: a SECTION_HEADER item at position 4 gives 1, and any artist item gives 0.
    return MediaType.SECTION_HEADER.equals(getItemAt(position).getType()) ? 1 : 0;
  } // getItemViewType
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEnabled(int position)
  {
    // Section-header rows are not clickable or selectable. Every other row is.
    return !MediaType.SECTION_HEADER.equals(getItemAt(position).getType());
  } // isEnabled
  
  /**
   * {@inheritDoc}
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ArtistViewHolder viewHolder;
    Artist artist = getItemAt(position);
    // Inflation and findViewById run only when the list hands over no recycled view. A recycled
    // view already carries its holder in its tag.
    if (convertView == null)
    {
      convertView = inflater.inflate(R.layout.library_artist_grid_item, parent, false);
      viewHolder = new ArtistViewHolder();
      viewHolder.artistImage = (ArtistImageView)convertView.findViewById(R.id.imageView1);
      viewHolder.nameView = (TextView)convertView.findViewById(R.id.textViewArtist);
      viewHolder.trackCountView = (TextView)convertView.findViewById(R.id.textViewNTracks);
      viewHolder.selector = convertView.findViewById(R.id.selector);
      // Typefaces are applied once per inflated view. Reused views keep them, so rebinding does
      // not need to set them again.
      FormatUtils.setTypeface(viewHolder.nameView, FontFace.ROBOTO_CONDENSED_BOLD);
      FormatUtils.setTypeface(viewHolder.trackCountView, FontFace.ROBOTO_CONDENSED_LIGHT);
      convertView.setTag(viewHolder);
    }
    else
    {
      viewHolder = (ArtistViewHolder)convertView.getTag();
    }
    // Visibility is set on every bind because a recycled view may still show the previous artist's
    // selection state.
    viewHolder.selector.setVisibility(artist.isSelected() ? View.VISIBLE : View.GONE);
    viewHolder.nameView.setText(artist.getTitle());
    // The count label depends on album and track counts. For 12 tracks in 3 albums it uses the
    // two-number string. For 5 tracks with at most one album it uses the single-album string. With
    // at most one album and at most one track it uses the fixed string.
    if (artist.getAlbumCount() > 1)
    {
      if (artist.getTrackCount() > 1)
      {
        viewHolder.trackCountView.setText(inflater.getContext().getString(R.string.artist_ntracks_in_nalbums,
                                                                          artist.getTrackCount(),
                                                                          artist.getAlbumCount()));
      }
    }
    else if (artist.getTrackCount() > 1)
    {
      viewHolder.trackCountView.setText(inflater.getContext()
                                                .getString(R.string.artist_ntracks_in_album, artist.getTrackCount()));
    }
    else
    {
      // This is a plain string resource with no format arguments. It is reached when neither the
      // album count nor the track count exceeds one.
      viewHolder.trackCountView.setText(R.string.artist_track_in_album);
    }
    // The artist image is keyed by the artist's first id.
    viewHolder.artistImage.setArtistId(artist.getFirstArtistId());
    return convertView;
  } // getView
  
  /**
   * {@inheritDoc}
   */
  @Override
  public List<Track> getSelectedTracks()
  {
    // Runs one getArtistTracks query per artist id of each selected artist and appends every
    // returned row, in list order. Query errors are swallowed, so rows read before a failure are
    // kept. The cursor is always closed.
    Artist artist;
    List<Track> selected = new ArrayList<Track>();
    for (int i = 0; i < getCount(); i++)
    {
      artist = getItemAt(i);
      for (long artistId : artist.getArtistIds())
      {
        // The selection test sits inside the id loop, so an unselected artist still walks its ids
        // but issues no query.
        if (artist.isSelected())
        {
          Cursor cursor = MediaQueries.getArtistTracks(inflater.getContext(), artistId);
          try
          {
            if (cursor != null && cursor.moveToFirst())
            {
              do
              {
                // Track.fromCursor reads the row the cursor currently points at. The do-while
                // starts on the first row that moveToFirst reached.
                selected.add(Track.fromCursor(cursor));
              } while (cursor.moveToNext());
            }
          }
          catch (Exception ex)
          {
            // ignore
          }
          finally
          {
            // A null cursor means the query returned nothing to close. The isClosed check keeps
            // close from being called twice.
            if (cursor != null && !cursor.isClosed())
            {
              cursor.close();
            }
          }
        }
      }
    }
    return selected;
  } // getSelectedTracks
  
  /**
   * {@inheritDoc}
   */
  @Override
  public List<Track> getAllTracks()
  {
    // Works like getSelectedTracks without the selection test. It runs one getArtistTracks query
    // per artist id of every item and appends rows in list order. An exception stops that cursor's
    // reading but keeps the rows already added, and the cursor is closed in finally.
    Artist artist;
    List<Track> allTracks = new ArrayList<Track>();
    for (int i = 0; i < getCount(); i++)
    {
      artist = getItemAt(i);
      for (long artistId : artist.getArtistIds())
      {
        Cursor cursor = MediaQueries.getArtistTracks(inflater.getContext(), artistId);
        try
        {
          if (cursor != null && cursor.moveToFirst())
          {
            do
            {
              allTracks.add(Track.fromCursor(cursor));
            } while (cursor.moveToNext());
          }
        }
        catch (Exception ex)
        {
          // ignore
        }
        finally
        {
          if (cursor != null && !cursor.isClosed())
          {
            cursor.close();
          }
        }
      }
    }
    return allTracks;
  } // getAllTracks
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected String getSectionName(Artist item)
  {
    // Section grouping uses the artist's sort key as the section name.
    return item.getSortKey();
  } // getSectionName
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void selectAll()
  {
    // The loop covers every position from 0 to getCount, section-header items included. Each
    // item's selected flag is set before one redraw is requested.
    for (int i = 0; i < getCount(); i++)
    {
      getItemAt(i).setSelected(true);
    }
    notifyDataSetChanged();
  } // selectAll
  
  /**
   * View holder for artist list items
   *
   */
  private static class ArtistViewHolder
  {
    /**
     * These are cached child views of the grid item layout, filled once at inflation so rebinding
     * skips findViewById.
     */
    ArtistImageView artistImage;
    TextView        nameView;
    TextView        trackCountView;
    View            selector;
  } // ArtistViewHolder
  
} // ArtistGridAdapter
