/*
 * An integer preference edited with a slider. Attributes give the range (android:max and a custom
 * min), an optional snapping interval and optional marker labels. The bar's progress runs from 0,
 * and the value is progress plus min. onSetInitialValue either restores the stored int or takes
 * the default and sets persistDefault, in which case the next onBindView writes that default to
 * the bar and to storage. When a drag ends, the value is clamped and snapped, the change listener
 * may veto it, and it is then persisted and announced.
 */
package com.sysatra.lithiumplayer.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sysatra.lithiumplayer.R;

public class SeekBarPreference
  extends Preference
  implements SeekBar.OnSeekBarChangeListener {

  /** Текущее значение */
  private int value;
  /** Заголовок [если задан] */
  private String title;
  /** Возможное макс. значение */
  private int max = 100;
  /** Возможное мин. значение */
  private int min = 0;
  /** Шаг значений */
  private int interval = 1;
  /** Значение по умолчанию */
  private int defaultValue = 0;
  /** Маркеры значений под слайдер, необязательно */
  private String[] markers;
  /** Сохраняемое значение еще не задано текущим */
  private boolean persistDefault = false;
  /** UI: Слайдер */
  private SeekBar seekBar;
  /** UI: TextView под заголовок */
  private TextView titleView = null;
  /** UI: Текст под слайдер */
  private TextView valueView = null;

  @SuppressWarnings("unused")
  public SeekBarPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.initialize(context, attrs);
  }

  @SuppressWarnings("unused")
  public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.initialize(context, attrs);
  }

  private void initialize(Context context, AttributeSet attrs) {
    this.readAttributes(attrs, context);
  }

  private void readAttributes(AttributeSet attrs, Context context) {
    // Missing attributes give max 100 and min 0.
    max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    min = attrs.getAttributeIntValue("http://robobunny.com", "min", 0);
    // defaultValue is still 0 here, so this only moves 0 into [min, max], e.g. min 10 gives a
    // default of 10.
    defaultValue = Math.min(max, Math.max(defaultValue, min));
    int titleSrc = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", 0);
    if (titleSrc != 0)
      title = context.getString(titleSrc);
    else title = null;
    // A missing or unparsable interval keeps 1, which turns snapping off.
    try {
      String interval_string = attrs.getAttributeValue("http://robobunny.com", "interval");
      if (interval_string != null)
        interval = Integer.parseInt(interval_string);
    } catch (Exception e) { /* Ignore: No talent */ }
    int markersSrc = attrs.getAttributeResourceValue("http://robobunny.com", "markers", 0);
    // Markers are indexed by slider progress, not by value.
    if (markersSrc != 0)
      markers = context.getResources().getStringArray(markersSrc);
  }

  @SuppressWarnings("unused")
  public void setDefaultProgress(int defaultValue) {
    this.defaultValue = defaultValue;
    super.setDefaultValue(defaultValue);
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    RelativeLayout layout = null;
    try {
      LayoutInflater inflater = LayoutInflater.from(this.getContext());
      layout = (RelativeLayout) inflater.inflate(R.layout.list_preference, parent, false);
    } catch (Exception e) { /* Ignore: No talent */ }
    // On first creation the bar and label are not bound yet, so this sets no text.
    this.updateMarkerLabel();
    return layout;
  }

  @Override
  public void onBindView(View view) {
    super.onBindView(view);
    titleView = (TextView) view.findViewById(android.R.id.title);
    valueView = (TextView) view.findViewById(R.id.textLeft);
    seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
    // Example: min 10 and max 50 give a bar of 0 to 40, and a value of 25 sits at progress 15.
    seekBar.setMax(max - min);
    seekBar.setOnSeekBarChangeListener(this);
    if ((TextUtils.isEmpty(title)) && (titleView != null)) {
      titleView.setVisibility(View.GONE);
    }
    // Runs only after onSetInitialValue found no stored value. The flag is cleared first, so this
    // happens on one bind only.
    if (persistDefault) {
      persistDefault = false;
      value = defaultValue;
      seekBar.setProgress(value - min);
      this.updateMarkerLabel();
      this.persistInt(value);
      this.notifyChanged();
    }
    this.syncProgress(view);
  }

  /**
   * Обновить маркер под слайдером согласно текущему значению
   */
  private void updateMarkerLabel() {
    // The label changes only when a marker exists for the current progress. With three markers,
    // progress 3 or more leaves the previous text in place.
    if ((markers != null) && (seekBar != null) && (valueView != null) && (markers.length > seekBar.getProgress()))
      valueView.setText(markers[seekBar.getProgress()]);
  }

  /**
   * Обновить слайдер
   * @param view представление преференса
   */
  protected void syncProgress(View view) {
    // Exceptions from a bar that is not bound are swallowed, and the row is still invalidated.
    try {
      seekBar.setProgress(value - min);
      this.updateMarkerLabel();
    } catch (Exception e) { /* Ignore: No talent */ }
    view.invalidate();
  }

  @Override
  public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch)
  {
    this.updateMarkerLabel();
    // Progress runs from 0; the stored value is progress plus min. A vetoed drag springs back
    // to the last value, which this stores again.
    super.persistInt(progress + min);
  }

  @Override
  public void onStartTrackingTouch(SeekBar seek) { /* Ignore: Not in action */ }

  @Override
  public void onStopTrackingTouch(SeekBar seek) {
    // Out-of-range values are clamped and skip snapping. With min 0 and interval 5, a value of 12
    // becomes round(2.4) * 5 = 10, and 13 becomes round(2.6) * 5 = 15.
    int newValue = seek.getProgress() + min;
    if (newValue > max)
      newValue = max;
    else if (newValue < min)
      newValue = min;
    else if (interval != 1 && newValue % interval != 0)
      newValue = Math.round(((float) newValue) / interval) * interval;
    // When the listener returns false, the bar moves back to the stored value and value stays
    // unchanged.
    if (!callChangeListener(newValue)) {
      seek.setProgress(value - min);
      updateMarkerLabel();
      return;
    }
    value = newValue;
    this.updateMarkerLabel();
    persistInt(newValue);
    notifyChanged();
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index)
  {
    // The XML default, or 0 without one. setDefaultProgress can still replace it before the first
    // bind.
    return a.getInt(index, defaultValue);
  }

  @Override
  protected void onSetInitialValue(boolean restore, Object defaultValue)
  {
    if (restore)
      value = this.getPersistedInt(value);
    else {
      persistDefault = true;
      // Both the field and value take the default here, so that onBindView can write it to the bar
      // and persist it.
      value = this.defaultValue = (Integer) defaultValue;
    }
  }

}
