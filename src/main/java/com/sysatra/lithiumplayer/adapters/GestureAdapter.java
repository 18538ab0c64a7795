/*
 * Lists saved gestures, each row holding a label from GestureManager, a preview bitmap and an
 * action button. The rows themselves are disabled, so the button is the only interactive part.
 * Each bind attaches a new RemoveItemClickListener tied to this adapter and the entry now shown.
 * The preview size is read once from a dimension resource in the constructor and used for every
 * bitmap.
 */
package com.sysatra.lithiumplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.ui.gestures.GestureEntry;
import com.sysatra.lithiumplayer.util.GestureManager;

import java.util.List;

/**
 * Adapter for gesture list
 *
 */
public class GestureAdapter extends ArrayAdapter<GestureEntry>
{
  
  private int previewSize;
  
  public GestureAdapter(Context context, List<GestureEntry> objects)
  {
    super(context, 0, objects);
    // This is a pixel size from resources, used for both width and height so every preview is
    // square.
    previewSize = context.getResources().getDimensionPixelSize(R.dimen.gesture_item_preview_size);
  } // constructor
  
  @Override
  public int getViewTypeCount()
  {
    // There is one row layout, so any recycled view fits any position.
    return 1;
  } // getViewTypeCount
  
  @Override
  public int getItemViewType(int position)
  {
    return 0;
  } // getItemViewType
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasStableIds()
  {
    // Tells the list that item ids stay tied to their items across data changes.
    return true;
  } // hasStableIds
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEnabled(int position)
  {
    // Rows do not react to clicks. Only the action button inside each row does.
    return false;
  } // isEnabled
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    GestureViewHolder viewHolder;
    GestureEntry entry = getItem(position);
    if (convertView == null)
    {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.gesture, parent, false);
      viewHolder = new GestureViewHolder();
      viewHolder.titleView = (TextView)convertView.findViewById(R.id.textView1);
      viewHolder.actionButton = (ImageView)convertView.findViewById(R.id.imageButton1);
      viewHolder.previewImage = (ImageView)convertView.findViewById(R.id.imageView1);
      convertView.setTag(viewHolder);
    }
    else
    {
      viewHolder = (GestureViewHolder)convertView.getTag();
    }
    // Binding happens only for a non-null entry.
    if (entry != null)
    {
      viewHolder.titleView.setText(GestureManager.getGestureLabel(entry.type));
      // The bitmap is rendered again on every bind using the active color from AppSettings, so a
      // color change shows up the next time a row is bound.
      viewHolder.previewImage
                .setImageBitmap(entry.gesture.toBitmap(previewSize,
                                                         previewSize,
                                                         15,
                                                         15,
                                                         AppSettings.getInstance().getActiveColor()));
      // A new listener replaces the one a recycled view carried, so the button acts on the entry
      // currently shown.
      viewHolder.actionButton.setOnClickListener(new RemoveItemClickListener(this, entry));
    }
    return convertView;
  } // getView
  
  /**
   * View holder for items in gesture list
   *
   */
  private class GestureViewHolder
  {
    /**
     * Child views are cached once per inflated row so rebinding skips findViewById.
     */
    TextView  titleView;
    ImageView actionButton;
    ImageView previewImage;
  } // GestureViewHolder
  
} // GestureAdapter
