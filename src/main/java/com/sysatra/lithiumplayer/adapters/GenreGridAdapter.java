/*
 * Renders the genre library grid as one non-paged list of genre cells with an image keyed by genre
 * id, and collects tracks through one getGenreTracks query per genre. Selection flags are stored
 * on the Genre items. getView shows them as a selector overlay, and selectAll sets them all before
 * redrawing. Section-header items get their own view type and are disabled, but getView binds
 * every position with the same grid cell layout.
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
import com.sysatra.lithiumplayer.views.GenreImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter used for genre grid interface
 *
 */
public class GenreGridAdapter extends ItemListAdapter<Genre>
{

  public GenreGridAdapter(Context context, MediaList<Genre> itemList)
  {
    super(context, itemList);
    // Paging is switched off right after the base constructor, so the grid behaves as a single
    // list.
    super.setPaged(false);
  } // constructor
  
  @Override
  protected int getPageSize()
  {
    // The page size is the largest int, matching the disabled paging so every item fits in one
    // page.
    return Integer.MAX_VALUE;
  } // getPageSize
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int getViewTypeCount()
  {
    // Two types: 0 for genre cells and 1 for section headers, matching the values getItemViewType
    // returns.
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
    // Section-header cells are not clickable or selectable.
    return !MediaType.SECTION_HEADER.equals(getItemAt(position).getType());
  } // isEnabled
  
  /**
   * {@inheritDoc}
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    GenreGridViewHolder viewHolder;
    Genre genre = getItemAt(position);
    if (convertView == null)
    {
      // Inflation and findViewById happen only without a recycled view. Reused views bring their
      // holder in the tag.
      convertView = inflater.inflate(R.layout.library_genre_grid_item, parent, false);
      viewHolder = new GenreGridViewHolder();
      viewHolder.genreImage = (GenreImageView)convertView.findViewById(R.id.imageView1);
      viewHolder.nameView = (TextView)convertView.findViewById(R.id.textViewGenre);
      viewHolder.selector = convertView.findViewById(R.id.selector);
      FormatUtils.setTypeface(viewHolder.nameView, FontFace.ROBOTO_CONDENSED_BOLD);
      convertView.setTag(viewHolder);
    }
    else
    {
      viewHolder = (GenreGridViewHolder)convertView.getTag();
    }
    // This is reset on every bind so a recycled cell does not keep the previous genre's selection
    // overlay.
    viewHolder.selector.setVisibility(genre.isSelected() ? View.VISIBLE : View.GONE);
    viewHolder.nameView.setText(genre.getTitle());
    // The image view receives the genre id on every bind, so a recycled cell is repointed at the
    // current genre.
    viewHolder.genreImage.setGenreId(genre.getId());
    return convertView;
  } // getView
  
  /**
   * {@inheritDoc}
   */
  @Override
  public List<Track> getSelectedTracks()
  {
    // Issues one getGenreTracks query per selected genre and appends rows in list order. An
    // exception stops that cursor's reading but keeps rows already read, and the cursor is always
    // closed if it is open.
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
    // The genre's sort key serves as its section name.
    return item.getSortKey();
  } // getSectionName
  
  /**
   * {@inheritDoc}
   */
  @Override
  public List<Track> getAllTracks()
  {
    // Same as getSelectedTracks without the selection test: one query for every genre in the list,
    // rows appended in list order, errors swallowed and cursors closed in finally.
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
    // Marks every item, section headers included, then requests a single redraw.
    for (int i = 0; i < getCount(); i++)
    {
      getItemAt(i).setSelected(true);
    }
    notifyDataSetChanged();
  } // selectAll
  
  /**
   * View holder for genre grid views
   *
   */
  private static class GenreGridViewHolder
  {
    /**
     * These are child views cached at inflation so rebinding skips findViewById.
     */
    GenreImageView genreImage;
    TextView       nameView;
    View           selector;
  } // GenreGridViewHolder
  
} // GenreGridAdapter
