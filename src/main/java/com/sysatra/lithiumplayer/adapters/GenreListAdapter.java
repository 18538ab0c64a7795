/*
 * Shows genres as a list that may be paged. In paged mode section headers get a titled header row,
 * and in non-paged mode they get a tiny dummy view. Genre rows show selection by swapping the name
 * view's background drawable rather than with an overlay. Tracks for the selected genres or for
 * all genres are gathered with one getGenreTracks query per genre. selectAll sets every selection
 * flag and redraws.
 */
package com.sysatra.lithiumplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.model.Genre;
import com.sysatra.lithiumplayer.model.MediaItem.MediaType;
import com.sysatra.lithiumplayer.model.MediaList;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.util.FormatUtils;
import com.sysatra.lithiumplayer.util.FormatUtils.FontFace;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for genre list interface
 *
 */
public class GenreListAdapter extends ItemListAdapter<Genre>
{

  public GenreListAdapter(Context context, MediaList<Genre> itemList)
  {
    super(context, itemList);
  } // constructor
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int getViewTypeCount()
  {
    // Two types, 0 for genre rows and 1 for headers, so header views and genre views are never
    // recycled into each other.
    return 2;
  } // getViewTypeCount
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int getItemViewType(int position)
  {
    // A SECTION_HEADER item gives 1, and any other genre gives 0.
    return MediaType.SECTION_HEADER.equals(getItemAt(position).getType()) ? 1 : 0;
  } // getItemViewType
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEnabled(int position)
  {
    // Every position reports as enabled, section headers included.
    return true;
  } // isEnabled
  
  /**
   * {@inheritDoc}
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    GenreListViewHolder viewHolder;
    View itemView;
    Genre genre = getItemAt(position);
    if (MediaType.SECTION_HEADER.equals(genre.getType()))
    {
      // Only a paged list gets a real header row bound to the section title.
      if (isPaged())
      {
        if (convertView == null)
        {
          itemView = inflater.inflate(R.layout.library_item_section_header, parent, false);
          viewHolder = new GenreListViewHolder();
          viewHolder.sectionTitle = (TextView)itemView.findViewById(R.id.textViewHeader);
          itemView.setTag(viewHolder);
        }
        else
        {
          itemView = convertView;
          viewHolder = (GenreListViewHolder)itemView.getTag();
        }
        viewHolder.sectionTitle.setText(genre.getTitle());
      }
      else
      { // non-paged, show nothing => tiny dummy view
        if (convertView == null)
        {
          itemView = inflater.inflate(R.layout.dummy, parent, false);
        }
        else // don't bother checking for tag here; tiny dummy can be shared
        {
          itemView = convertView;
        }
      }
      // Both header branches end here, returning either the titled header row or the dummy view.
      return itemView;
    }
    
    /* normal item view */
    
    if (convertView == null)
    {
      // Genre rows use their own layout and light typeface, set once at inflation.
      itemView = inflater.inflate(R.layout.library_genre_item, parent, false);
      viewHolder = new GenreListViewHolder();
      viewHolder.nameView = (TextView)itemView.findViewById(R.id.textViewName);
      FormatUtils.setTypeface(viewHolder.nameView, FontFace.ROBOTO_LIGHT);
      itemView.setTag(viewHolder);
    }
    else
    {
      itemView = convertView;
      viewHolder = (GenreListViewHolder)itemView.getTag();
    }
    viewHolder.nameView.setText(genre.getTitle());
    // The background is set on every bind so a recycled row never keeps another genre's selected
    // look.
    if (genre.isSelected())
    {
      viewHolder.nameView.setBackgroundResource(R.drawable.item_selected);
    }
    else
    {
      viewHolder.nameView.setBackgroundResource(R.drawable.bg_list_item);
    }
    return itemView;
  } // getView
  
  /**
   * {@inheritDoc}
   */
  @Override
  public List<Track> getSelectedTracks()
  {
    // Runs one getGenreTracks query per selected genre and appends rows in list order. Exceptions
    // are swallowed with the rows read so far kept, and the cursor is closed in finally.
    Genre genre;
    List<Track> selected = new ArrayList<Track>();
    for (int i = 0; i < getCount(); i++)
    {
      genre = getItemAt(i);
      if (genre.isSelected())
      {
        Cursor cursor = MediaQueries.getGenreTracks(inflater.getContext(), genre.getId());
        try
        {
          if (cursor != null && cursor.moveToFirst())
          {
            do
            {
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
          if (cursor != null && !cursor.isClosed())
          {
            cursor.close();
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
  protected String getSectionName(Genre item)
  {
    // The section name is the genre's sort key.
    return item.getSortKey();
  } // getSectionName
  
  /**
   * {@inheritDoc}
   */
  @Override
  public List<Track> getAllTracks()
  {
    // Same as getSelectedTracks but queries every genre in the list, not only the selected ones.
    Genre genre;
    List<Track> allTracks = new ArrayList<Track>();
    for (int i = 0; i < getCount(); i++)
    {
      genre = getItemAt(i);
      Cursor cursor = MediaQueries.getGenreTracks(inflater.getContext(), genre.getId());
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
    return allTracks;
  } // getAllTracks
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void selectAll()
  {
    // Sets the selected flag on every item, headers included, then redraws once.
    for (int i = 0; i < getCount(); i++)
    {
      getItemAt(i).setSelected(true);
    }
    notifyDataSetChanged();
  } // selectAll
  
  /**
   * View holder for genre list views
   *
   */
  private static class GenreListViewHolder
  {
    /**
     * sectionTitle is used only by header rows and nameView only by genre rows.
     */
    TextView sectionTitle;
    TextView nameView;
  } // GenreListViewHolder
  
} // GenreListAdapter
