/*
 * Lists TrackInfo entries in two text views from the eq_mapping_item layout. startText goes into
 * the genre view and endText into the preset view. startPosition is the item id that findById
 * looks up. An endPosition of zero or more shows the preset text, and a negative one hides it.
 * clearPresets puts every entry into the hidden state at once and redraws.
 */
package com.sysatra.lithiumplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.model.TrackInfo;
import com.sysatra.lithiumplayer.util.FormatUtils;

import java.util.List;

public class EqPresetAdapter extends ArrayAdapter<TrackInfo>
{
  
  private LayoutInflater inflater;
  
  public EqPresetAdapter(Context context, List<TrackInfo> objects)
  {
    super(context, 0, objects);
    // The inflater is created once from the constructor's context and reused for every row.
    inflater = LayoutInflater.from(context);
  } // constructor
  
  @Override
  public int getViewTypeCount()
  {
    // There is one layout, so any recycled view can be bound to any position.
    return 1;
  } // getViewTypeCount
  
  @Override
  public int getItemViewType(int position)
  {
    return 0;
  } // getItemViewType
  
  @Override
  public long getItemId(int position)
  {
    // The item id comes from startPosition rather than the row index. A null item yields -1.
    return getItem(position) == null ? -1L : getItem(position).startPosition;
  } // getItemId
  
  /**
   * This is a linear scan that returns the first entry whose startPosition equals id, or null if
   * none matches.
   */
  public TrackInfo findById(long id)
  {
    TrackInfo ti = null;
    for (int i = 0; i < getCount(); i++)
    {
      ti = getItem(i);
      if (ti.startPosition == id)
      {
        return ti;
      }
    }
    return null;
  } // findById
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    EqViewHolder viewHolder;
    TrackInfo genreTrack = getItem(position);
    if (convertView == null)
    {
      convertView = inflater.inflate(R.layout.eq_mapping_item, parent, false);
      viewHolder = new EqViewHolder();
      viewHolder.genreNameView = (TextView)convertView.findViewById(R.id.textViewGenre);
      viewHolder.presetNameView = (TextView)convertView.findViewById(R.id.textViewPreset);
      FormatUtils.setTypeface(viewHolder.genreNameView, FormatUtils.FontFace.ROBOTO_LIGHT);
      FormatUtils.setTypeface(viewHolder.presetNameView, FormatUtils.FontFace.ROBOTO_CONDENSED_LIGHT);
      convertView.setTag(viewHolder);
    }
    else
    {
      viewHolder = (EqViewHolder)convertView.getTag();
    }
    viewHolder.genreNameView.setText(genreTrack.startText);
    // A negative endPosition hides the preset view with GONE so it takes no space. Example: after
    // clearPresets sets -1, only the genre label shows.
    if (genreTrack.endPosition >= 0L)
    {
      viewHolder.presetNameView.setText(genreTrack.endText);
      viewHolder.presetNameView.setVisibility(View.VISIBLE);
    }
    else
    {
      viewHolder.presetNameView.setVisibility(View.GONE);
    }
    return convertView;
  } // getView
  
  public void clearPresets()
  {
    TrackInfo genreTrack;
    for (int i = 0; i < getCount(); i++)
    {
      genreTrack = getItem(i);
      // -1 is the value getView treats as having no preset. The empty text is not shown while that
      // holds.
      genreTrack.endPosition = -1L;
      genreTrack.endText = "";
    }
    // The redraw makes every preset view disappear right away.
    notifyDataSetChanged();
  } // clearPresets
  
  /**
   * View holder for items in EQ mapping list
   *
   */
  private static class EqViewHolder
  {
    TextView genreNameView;
    TextView presetNameView;
  } // EqViewHolder
  
} // EqPresetAdapter
