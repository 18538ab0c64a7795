/*
 * Picks an accent color from a bitmap on a background thread and hands it to a ColorCallback on
 * the UI thread. doInBackground starts from the stored theme color preference, or the default
 * theme color if none is stored. It replaces that color only when a bitmap was given, using the
 * most populous of four Palette swatches, or DisplayUtils.getDominantColor when all four are
 * missing.
 */
package com.sysatra.lithiumplayer.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;

import java.util.ArrayList;

public class PaletteColorTask
  extends AsyncTask<Void, Void, Integer> {

  /** Исходное изображение */
  private Bitmap source = null;
  /** Callback по готовности цвета */
  private ColorCallback callback;

  public interface ColorCallback {
    public void onColorReady(int color);
  }

  public PaletteColorTask(Bitmap source, ColorCallback callback) {
    super();
    this.source = source;
    this.callback = callback;
  }

  /**
   * Извлечь превалирующий цвет в фоновом потоке
   */
  @Override
  protected Integer doInBackground(Void... params)
  {
    // Начальный цвет в случае неудачи
    int color = MainApp.getPreferences().getInt(
            MainApp.getInstance().getString(R.string.pref_key_theme_color),
            MainApp.getInstance().getResources().getColor(R.color.default_theme_color));
    if (source != null) {
      // The palette is built from at most 10 colors.
      Palette palette = Palette.generate(source, 10);
      ArrayList<Palette.Swatch> swatches = new ArrayList<>();
      swatches.add(palette.getDarkMutedSwatch());
      swatches.add(palette.getLightMutedSwatch());
      swatches.add(palette.getDarkVibrantSwatch());
      swatches.add(palette.getLightVibrantSwatch());
      Palette.Swatch swatch = null;
      int count = 0;
      // Null swatches are skipped, and a tie keeps the earlier entry, so list order breaks ties.
      // For example, populations null, 40, 40 and 12 pick the light muted swatch.
      for (Palette.Swatch s : swatches)
        if (s != null && s.getPopulation() > count) {
          swatch = s;
          count = s.getPopulation();
        }
      if (swatch != null) {
        float[] hsl = swatch.getHsl();
        hsl[2] = 1f;
        color = Color.HSVToColor(hsl);
      } else color = DisplayUtils.getDominantColor(source);
    }
    return color;
  }

  @Override
  protected void onPostExecute(Integer result)
  {
    // onPostExecute runs on the UI thread, so the callback does too. A null callback drops the
    // result.
    this.deliverResult(result);
  }

  /**
   * вернуть итоговый цвет
   */
  protected void deliverResult(Integer result)
  {
    if (callback != null)
      callback.onColorReady(result);
  }

}
