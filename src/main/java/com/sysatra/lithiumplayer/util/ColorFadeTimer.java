/*
 * Animates a view's background from one ARGB color to another, driven by a CountDownTimer.
 * setColors splits both colors into channels and sets the direction to forward. startFade picks
 * the direction, stores the target and starts the timer. Each onTick then recomputes every channel
 * as origin plus delta times a decelerating fraction of elapsed time. setColors must come before
 * startFade, because the deltas are built from the stored channels. cancelFade or the end of the
 * countdown clears the target.
 */
package com.sysatra.lithiumplayer.util;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class ColorFadeTimer
  extends CountDownTimer {

  private View target;
  private float duration;
  private int startColor;
  private int endColor;
  private int startAlpha;
  private int startRed;
  private int startGreen;
  private int startBlue;
  private int endAlpha;
  private int endRed;
  private int endGreen;
  private int endBlue;
  private int deltaAlpha;
  private int deltaRed;
  private int deltaGreen;
  private int deltaBlue;
  private int fromAlpha;
  private int fromRed;
  private int fromGreen;
  private int fromBlue;
  private final DecelerateInterpolator interpolator;

  public ColorFadeTimer(long duration) {
    // The tick interval is a thirtieth of the total, e.g. 300 ms gives a 10 ms tick.
    super(duration, duration / 30); // 30 шагов за всю анимацию
    this.duration = duration;
    interpolator = new DecelerateInterpolator();
  }

  /**
   * Задать цвета для интерполяции
   * @param fromColor начальный цвет
   * @param toColor конечный цвет
   */
  public void setColors(int fromColor, int toColor) {
    startColor = fromColor;
    endColor = toColor;
    startAlpha = Color.alpha(fromColor);
    startRed = Color.red(fromColor);
    startGreen = Color.green(fromColor);
    startBlue = Color.blue(fromColor);
    endAlpha = Color.alpha(toColor);
    endRed = Color.red(toColor);
    endGreen = Color.green(toColor);
    endBlue = Color.blue(toColor);
    this.setReversed(false);
  }

  /**
   * Переключить режим последовательности цветов
   * @param reversed истинно для перехода [Конечный -> Начальный]
   */
  public void setReversed(boolean reversed) {
    // Reversed moves the origin to the end channels and flips each delta, so the same onTick
    // formula runs from end to start. For example, red going from 200 to 0 starts reversed at 0
    // with a delta of 200.
    if (reversed) {
      deltaAlpha = startAlpha - endAlpha;
      deltaRed = startRed - endRed;
      deltaGreen = startGreen - endGreen;
      deltaBlue = startBlue - endBlue;
      fromAlpha = endAlpha;
      fromRed = endRed;
      fromGreen = endGreen;
      fromBlue = endBlue;
    } else {
      deltaAlpha = endAlpha - startAlpha;
      deltaRed = endRed - startRed;
      deltaGreen = endGreen - startGreen;
      deltaBlue = endBlue - startBlue;
      fromAlpha = startAlpha;
      fromRed = startRed;
      fromGreen = startGreen;
      fromBlue = startBlue;
    }
  }

  /**
   * Остановить выполнение задачи
   */
  public void cancelFade() {
    // The timer is stopped before the target is dropped, so no further tick reaches it.
    super.cancel();
    target = null;
  }

  @Override
  public void onTick(long millisUntilFinished) {
    // Remaining Time to Interpolation
    float input = (millisUntilFinished / duration);
    input = 1 - input; // Inverse Interpolation
    // Interpolation
    float interpolation = interpolator.getInterpolation(input);
    // Worked example: with 150 of 300 ms left the input is 1 - 0.5 = 0.5, which the default
    // DecelerateInterpolator maps to 1 - (1 - 0.5)^2 = 0.75, so a red going from 0 to 200 becomes
    // 150. Channels are truncated to int, and deltas are negative where a channel falls.
    target.setBackgroundColor(
      Color.argb((int) (fromAlpha + deltaAlpha * interpolation),
                 (int) (fromRed + deltaRed * interpolation),
                 (int) (fromGreen + deltaGreen * interpolation),
                 (int) (fromBlue + deltaBlue * interpolation))
    );
  }

  @Override
  public void onFinish() {
    target = null;
  }

  /**
   * Выполнить интерполяцию
   * @param target цель, которой необходимо задать цвет
   * @param reversed истинно для исполнения [Конечный -> Начальный]
   */
  public void startFade(View target, boolean reversed) {
    this.target = target;
    this.setReversed(reversed);
    super.start();
  }

}
