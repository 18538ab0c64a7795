/*
 * Shows folder-navigator entries, which can be directories, files or section headers, each with
 * its own layout and view type so recycled views stay within their layout. Section headers show
 * their title only while the adapter is paged. Otherwise a tiny dummy layout stands in for them.
 * The adapter supplies no tracks itself: the selected list is empty and the all-tracks list is
 * null. getTrackIndexAt turns a list position into a count of the file entries before it.
 */
package com.sysatra.lithiumplayer.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.model.Folder;
import com.sysatra.lithiumplayer.model.MediaItem.MediaType;
import com.sysatra.lithiumplayer.model.MediaList;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.util.FormatUtils;
import com.sysatra.lithiumplayer.util.FormatUtils.FontFace;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for folder hierarchy navigator
 *
 */
public class DirectoryListAdapter extends ItemListAdapter<Folder>

{

  public DirectoryListAdapter(Context context, MediaList<Folder> itemList)
  {
    super(context, itemList);
  } // constructor
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int getViewTypeCount()
  {
    // This must equal the number of distinct values getItemViewType returns, or views of one
    // layout could be recycled into another.
    return 3;
  } // getViewTypeCount
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int getItemViewType(int position)
  {
    // file:0, folder:1, header:2
    return MediaType.SECTION_HEADER.equals(getItemAt(position).getType()) ? 2 :
           (getItemAt(position).isDirectory() ? 1 : 0);
  } // getItemViewType
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEnabled(int position)
  {
    // Header rows cannot be clicked. Files and directories can.
    return !MediaType.SECTION_HEADER.equals(getItemAt(position).getType());
  } // isEnabled
  
  /**
   * {@inheritDoc}
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    DirectoryViewHolder dvh;
    View itemView;
    Folder folder = getItemAt(position);
    if (MediaType.SECTION_HEADER.equals(folder.getType()))
    {
      // In paged mode a header gets a real row bound to its title. In non-paged mode the dummy
      // layout takes its place.
      if (isPaged())
      {
        if (convertView == null)
        {
          itemView = inflater.inflate(R.layout.library_item_section_header, parent, false);
          dvh = new DirectoryViewHolder();
          dvh.sectionTitle = (TextView)itemView.findViewById(R.id.textViewHeader);
          itemView.setTag(dvh);
        }
        else
        {
          itemView = convertView;
          dvh = (DirectoryViewHolder)itemView.getTag();
        }
        dvh.sectionTitle.setText(folder.getTitle());
        return itemView;
      }
      else // non-paged, show nothing => tiny dummy view
      {
        if (convertView == null)
        {
          // The dummy layout has nothing to bind, so any recycled header-type view is returned as
          // it is.
          return inflater.inflate(R.layout.dummy, parent, false);
        }
        return convertView;
      }
    }

    /* ===== non-header ===== */
    
    if (convertView == null)
    {
      // The layout is chosen by entry kind. Because folders and files have separate view types, a
      // recycled convertView already has the matching layout.
      if (folder.isDirectory())
      {
        itemView = inflater.inflate(R.layout.library_item_directory, parent, false);
      }
      else
      {
        itemView = inflater.inflate(R.layout.library_item_file, parent, false);
      }
      dvh = new DirectoryViewHolder();
      dvh.nameView = (TextView)itemView.findViewById(R.id.textViewName);
      // Directory names are bold and file names are light. This is set only at inflation, which
      // relies on the view-type split to keep it correct on reuse.
      if (folder.isDirectory())
      {
        FormatUtils.setTypeface(dvh.nameView, FontFace.ROBOTO_BOLD);
      }
      else
      {
        FormatUtils.setTypeface(dvh.nameView, FontFace.ROBOTO_LIGHT);
      }
      itemView.setTag(dvh);
    }
    else
    {
      itemView = convertView;
      dvh = (DirectoryViewHolder)itemView.getTag();
    }
    
    dvh.nameView.setText(folder.getTitle());
    
    return itemView;
  } // getView
  
  /**
   * Always returns an empty list
   */
  @Override
  public List<Track> getSelectedTracks()
  {
    return new ArrayList<Track>();
  } // getSelectedTracks
  
  /**
   * Always returns null
   */
  @Override
  public List<Track> getAllTracks()
  {
    return null;
  } // getAllTracks
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected String getSectionName(Folder item)
  {
    return item.getSortKey();
  } // getSectionName
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int getTrackIndexAt(int itemOffset)
  {
    // Counts the file entries among the first itemOffset items, skipping headers and directories.
    // Example: for [header, dirA, f1, f2, dirB, f3] with offset 4, items 0 to 3 give 0+0+1+1 = 2.
    // A negative offset returns 0. An offset past the end returns the total number of files.
    int trackCount = 0;
    int itemCount = 0;
    if (itemOffset >= 0)
    {
      for (Folder folder : getItemList())
      {
        if (itemCount >= itemOffset)
        {
          break;
        }
        trackCount += (MediaType.SECTION_HEADER.equals(folder.getType()) || folder.isDirectory()) ? 0 : 1;
        itemCount++;
      }
      return trackCount;
    }
    return 0;
    
  } // getTrackIndexAt

  /**
   * {@inheritDoc}
   */
  @Override
  public void selectAll()
  {
    // Sets the selected flag on every item, including headers and directories, then triggers one
    // redraw.
    for (int i = 0; i < getCount(); i++)
    {
      getItemAt(i).setSelected(true);
    }
    notifyDataSetChanged();
  } // selectAll

  /**
   * View holder for folder hierarchy list items
   *
   */
  private static class DirectoryViewHolder
  {
    /**
     * sectionTitle is filled only for header rows and nameView only for file and folder rows, so
     * each holder uses just one of the two.
     */
    TextView sectionTitle;
    TextView nameView;
  } // DirectoryViewHolder
  
} // DirectoryListAdapter
