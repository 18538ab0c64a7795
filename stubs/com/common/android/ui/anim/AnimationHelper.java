package com.common.android.ui.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

/**
 * Stand-in for the outside view-animation helper that the code imports under four names
 * (com.c.a.a.a.a_2 and AnimationHelper in three packages). No registry serves it; this class
 * builds the same kinds of animations from the framework's own classes.
 */
public class AnimationHelper {

    public enum FlipDirection { LEFT_RIGHT }

    /** Told when a flip has shown the other child. */
    public interface FlipListener {
        void onFlipDone();
    }

    private static final long FLIP_DURATION = 500;

    public static Animation createInAnimation(long durationMs, long startOffsetMs) {
        return fade(0f, 1f, durationMs, startOffsetMs, null);
    }

    public static Animation createOutAnimation(long durationMs, long startOffsetMs) {
        return fade(1f, 0f, durationMs, startOffsetMs, null);
    }

    public static Animation createInAnimation(long durationMs, Interpolator interpolator) {
        return fade(0f, 1f, durationMs, 0, interpolator);
    }

    public static Animation createOutAnimation(long durationMs, Interpolator interpolator) {
        return fade(1f, 0f, durationMs, 0, interpolator);
    }

    /** Grows the view from nothing to its size, around its centre. */
    public static Animation createGrowAnimation(long durationMs, Interpolator interpolator) {
        return scale(0f, 1f, durationMs, interpolator);
    }

    /** Shrinks the view from its size to nothing, around its centre. */
    public static Animation createShrinkAnimation(long durationMs, Interpolator interpolator) {
        return scale(1f, 0f, durationMs, interpolator);
    }

    /** Slides the view in from the right by the given offset (in percent of its width) while fading in. */
    public static Animation createRecedeAnimation(int durationMs, int offsetPercent) {
        return slide(1f + offsetPercent / 100f, 0f, 0f, 1f, durationMs);
    }

    /** Slides the view out to the right while fading out. */
    public static Animation createRecedeStartAnimation(int durationMs, int offsetPercent) {
        return slide(offsetPercent / 100f, 1f, 1f, 0f, durationMs);
    }

    /**
     * Turns the flipper to its other child: the shown child slides out to one side and the other
     * slides in from the opposite side. The depth (0..1) is how much of the width the children
     * travel. The listener is told when the new child is in place.
     */
    public static void flip(final ViewAnimator flipper, FlipDirection direction, float depth,
            final FlipListener listener, Interpolator interpolator) {
        float sign = direction == FlipDirection.LEFT_RIGHT && flipper.getDisplayedChild() == 0 ? -1f : 1f;
        Animation out = slide(0f, sign * depth, 1f, 0f, FLIP_DURATION);
        Animation in = slide(-sign * depth, 0f, 0f, 1f, FLIP_DURATION);
        if (interpolator != null) {
            out.setInterpolator(interpolator);
            in.setInterpolator(interpolator);
        }
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onFlipDone();
                }
            }
        });
        flipper.setOutAnimation(out);
        flipper.setInAnimation(in);
        flipper.showNext();
        View shown = flipper.getCurrentView();
        if (shown == null || shown.getAnimation() == null) {
            // Nothing was animated (no child or not attached): the flip is done at once.
            if (listener != null) {
                listener.onFlipDone();
            }
        }
    }

    private static Animation fade(float from, float to, long durationMs, long startOffsetMs, Interpolator interpolator) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(durationMs);
        animation.setStartOffset(startOffsetMs);
        animation.setFillAfter(true);
        if (interpolator != null) {
            animation.setInterpolator(interpolator);
        }
        return animation;
    }

    private static Animation scale(float from, float to, long durationMs, Interpolator interpolator) {
        ScaleAnimation animation = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(durationMs);
        animation.setFillAfter(true);
        animation.setInterpolator(interpolator);
        return animation;
    }

    private static Animation slide(float fromX, float toX, float fromAlpha, float toAlpha, long durationMs) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f));
        set.addAnimation(new AlphaAnimation(fromAlpha, toAlpha));
        set.setDuration(durationMs);
        set.setFillAfter(true);
        return set;
    }
}
