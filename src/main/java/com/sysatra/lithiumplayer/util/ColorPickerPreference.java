/*
 * A preference whose row holds red, green and blue sliders and a color preview banner. The three
 * slider listeners in this package write one channel field and call updatePreview. updatePreview
 * rebuilds color with alpha 255 when enabled or 64 when disabled, and pushes it to AppSettings as
 * the theme color on every change. The int is persisted only when a drag ends. onSetInitialValue
 * splits the stored or default color into channels, and onBindView then moves the sliders to
 * match. When the theme config disallows custom colors, the preference is disabled and the default
 * theme color is used.
 */
package com.sysatra.lithiumplayer.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;

public class ColorPickerPreference
  extends Preference {

  /** Возможное макс. значение */
  private int maxValue = 255;
  /** Возможное мин. значение */
  private int minValue = 0;

  /** Текущий цвет */
  int color;
  /** Сегмент красоты */
  int red;
  /** Сегмент зелени */
  int green;
  /** Сегмент синевы */
  int blue;
  /** Слайдер сегмента красоты */
  private SeekBar redSeekBar;
  /** Слайдер сегмента зелени */
  private SeekBar greenSeekBar;
  /** Слайдер сегмента синевы */
  private SeekBar blueSeekBar;
  /** Заголовок [если задан] */
  private String title;
  /** UI: TextView под заголовок */
  private TextView titleView = null;
  /** UI: Баннер-превью под выбранный цвет */
  private View previewView = null;

  @SuppressWarnings("unused")
  public ColorPickerPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.initialize(context, attrs);
  }

  @SuppressWarnings("unused")
  public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.initialize(context, attrs);
  }

  private void initialize(Context context, AttributeSet attrs) {
    this.readTitle(attrs, context);
    // Without a theme config the preference keeps its own enabled state.
    if (AppSettings.getInstance().getThemeConfig() != null) {
      this.setEnabled(AppSettings.getInstance().getThemeConfig().isCustomColorAllowed());
      if (!isEnabled()) {
        // While disabled, the default theme color replaces any custom one in AppSettings at
        // construction.
        color = MainApp.getInstance().getResources().getColor(R.color.default_theme_color);
        AppSettings.getInstance().setThemeColor(color);
      }
    }
  }

  private void readTitle(AttributeSet attrs, Context context) {
    // Only a resource reference counts: a literal android:title yields 0 and leaves title null,
    // and onBindView then hides the title view.
    int titleSrc = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", 0);
    if (titleSrc != 0)
      title = context.getString(titleSrc);
    else title = null;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (previewView != null) {
      // Enabling keeps the channels and only switches the alpha between 255 and 64. The color is
      // not written to AppSettings here.
      previewView.setBackgroundColor(color = Color.argb(enabled ? 255 : 64, red, green, blue));
    }
  }

  // Открывает доступ слушателям слайдеров из этого пакета
  @Override
  protected boolean persistInt(int value) {
    return super.persistInt(value);
  }

  // Открывает доступ слушателям слайдеров из этого пакета
  @Override
  protected void notifyChanged() {
    super.notifyChanged();
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    RelativeLayout layout = null;
    try {
      LayoutInflater inflater = LayoutInflater.from(this.getContext());
      // If inflation fails the exception is swallowed and null is returned.
      layout = (RelativeLayout) inflater.inflate(R.layout.color_picker_preference, parent, false);
    } catch (Exception e) { /* Ignore: No talent */ }
    // On first creation previewView is not bound yet, so this only recomputes color and saves it
    // to AppSettings.
    this.updatePreview();
    return layout;
  }

  @Override
  public void onBindView(View view) {
    super.onBindView(view);
    titleView = (TextView) view.findViewById(android.R.id.title);
    previewView = view.findViewById(R.id.colour_preview);
    redSeekBar = (SeekBar) view.findViewById(R.id.seekBarRed);
    // Each slider covers 0 to 255, and its progress is used directly as the channel value.
    redSeekBar.setMax(maxValue - minValue);
    // Listeners are attached before syncSliders, so the setProgress calls there run them and
    // refresh the preview.
    redSeekBar.setOnSeekBarChangeListener(new RedSliderListener(this));
    greenSeekBar = (SeekBar) view.findViewById(R.id.seekBarGreen);
    greenSeekBar.setMax(maxValue - minValue);
    greenSeekBar.setOnSeekBarChangeListener(new GreenSliderListener(this));
    blueSeekBar = (SeekBar) view.findViewById(R.id.seekBarBlue);
    blueSeekBar.setMax(maxValue - minValue);
    blueSeekBar.setOnSeekBarChangeListener(new BlueSliderListener(this));
    if ((TextUtils.isEmpty(title)) && (titleView != null)) {
      titleView.setVisibility(View.GONE);
    }
    this.syncSliders(view);
  }

  /**
   * Обновить значение цвета [...и пересохранить]
   */
  final void updatePreview() {
    // Example: red 200, green 100 and blue 50 give 0xFFC86432 when enabled and 0x40C86432 when
    // disabled.
    color = Color.argb(this.isEnabled() ? 255 : 64, red, green, blue);
    AppSettings.getInstance().setThemeColor(color);
    if (previewView != null) {
      previewView.setBackgroundColor(color);
      previewView.invalidate();
    }
  }

  /**
   * Обновить слайдеры палитры
   * @param view представление преференса
   */
  protected void syncSliders(View view) {
    // Exceptions from sliders that are not bound are swallowed, and the view is still invalidated.
    try {
      redSeekBar.setProgress(red);
      greenSeekBar.setProgress(green);
      blueSeekBar.setProgress(blue);
      this.updatePreview();
    } catch (Exception e) { /* Ignore: No talent */ }
    view.invalidate();
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index)
  {
    // Uses the XML default, or the default theme color when none is given.
    return a.getInt(index, MainApp.getInstance().getResources().getColor(R.color.default_theme_color));
  }

  @Override
  protected void onSetInitialValue(boolean restore, Object defaultValue) {
    if (restore) {
      // With a stored value, an enabled picker reads it, falling back to the current color field.
      // A disabled picker always takes the default theme color.
      color = isEnabled() ? this.getPersistedInt(color) : MainApp.getInstance().getResources().getColor(R.color.default_theme_color);
    } else {
      // defaultColor stays 0 if defaultValue is null or not an Integer.
      int defaultColor = 0;
      try {
        // defaultColor stays 0 if defaultValue is null or not an Integer.
        defaultColor = (Integer) defaultValue;
      } catch (Exception ex) { /* Ignore: No talent */ }
      this.persistInt(defaultColor);
      color = defaultColor;
    }
    // The stored alpha is dropped here; updatePreview adds it back from the enabled state.
    red = Color.red(color);
    green = Color.green(color);
    blue = Color.blue(color);
  }

}
