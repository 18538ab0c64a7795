/*
 * Shows an overlay that turns a vertical drag along either side edge into a volume from 0 to 100.
 * A touch-down inside the detection area and within the edge strip starts a drag: the value text
 * and icons animate in, and the parent is told not to intercept. Each move slides the inflated
 * container under the finger, derives the volume from the y position and passes it to setVolume,
 * which sends a log-scaled level to LithiumMusicService. The release stores the volume in
 * AppSettings and performClick animates the controls out. The first measure pass loads the saved
 * volume and the animations, and the theme color follows a preference listener held while
 * attached.
 */
package com.sysatra.lithiumplayer.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.android.ui.anim.AnimationHelper;
import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.util.FormatUtils;
import com.sysatra.lithiumplayer.util.RectFUtils;

public class OnScreenVolumeControls extends FrameLayout implements SharedPreferences.OnSharedPreferenceChangeListener {

	private View container;
	private View background;
	private View detectionArea;
	private ImageView leftIcon;
	private ImageView rightIcon;
	private TextView volumeText;
	private boolean vertical;
	private boolean touchActive;
	private boolean initialized = false;
	/**
	 * Cleared when a drag starts and set again by hideControls, so that reset runs once per shown
	 * cycle.
	 */
	private boolean controlsHidden = true;
	/**
	 * Color last applied to the icons and text; -1 until the first applyThemeColor.
	 */
	private int lastThemeColor;
	/**
	 * Fraction of the width, counted from each side, in which a touch-down starts a drag; the
	 * constructors set 0.05 and every setVolume sets 0.1.
	 */
	private float edgeThreshold = 0.1F;
	private final float edgeStart = 0.1F;
	private final float edgeEnd = 0.1F;
	/**
	 * Current volume, 0 to 100, shown in the text and saved to AppSettings on release.
	 */
	int volume = 0;
    /**
     * Pixels along the drag axis, which is the view's measured height while vertical.
     */
    private int trackLength;
    /**
     * Size of the value text along the drag axis; half of it is used to center the thumb on the
     * finger.
     */
    private int thumbLength;
    /**
     * Loaded on the first measure pass and null before it.
     */
    Animation rightInAnimation;
    Animation leftInAnimation;
    Animation rightOutAnimation;
    Animation leftOutAnimation;
    /**
     * Reused on each touch-down to hold the detection area's bounds on screen.
     */
    private Rect hitRect = new Rect();

    public OnScreenVolumeControls(Context context) {
		super(context);
		lastThemeColor = -1;
		vertical = true;
        touchActive = false;
        initialized = false;
        controlsHidden = true;
		edgeThreshold = 0.05F;
		volume = 0;
		// createView must run here, since it assigns every child reference the other methods use.
		super.addView(createView(LayoutInflater.from(context)));
	}

	public OnScreenVolumeControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		lastThemeColor = -1;
		vertical = true;
        touchActive = false;
        initialized = false;
        controlsHidden = true;
		edgeThreshold = 0.05F;
		volume = 0;
		super.addView(createView(LayoutInflater.from(context)));
	}

	protected View createView(LayoutInflater inflater) {
		// Not attached on inflation; the constructor adds the returned view as the only child.
		container = inflater.inflate( R.layout.onscreen_volume, this, false);
		
		volumeText = (TextView)container.findViewById(R.id.textView1);
		detectionArea = container.findViewById(R.id.volumeControlsDetectionArea);
		background = container.findViewById(R.id.background);
		leftIcon = (ImageView)container.findViewById(R.id.imageView1);
		rightIcon = (ImageView)container.findViewById(R.id.imageView2);
		
		FormatUtils.setTypeface(volumeText, FormatUtils.FontFace.ROBOTO_BLACK);
		// Called after the icons and text are found, because it colors them.
		applyThemeColor();
		
		return container;
	}
	
	/**
	 * The listener is held only while attached, and never in the layout editor preview, where
	 * isInEditMode is true.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(!isInEditMode()) {
			MainApp.getPreferences().registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(!isInEditMode()) {
			MainApp.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	public void applyThemeColor() {
		// Starting from -1, the first call applies the active color unless that color is itself
		// -1; later calls do nothing until the preference changes it.
		if(!isInEditMode() && lastThemeColor != AppSettings.getInstance().getActiveColor()) {
			lastThemeColor = AppSettings.getInstance().getActiveColor();
			leftIcon.setColorFilter(lastThemeColor);
			rightIcon.setColorFilter(lastThemeColor);
			volumeText.setTextColor(lastThemeColor);
		}
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Runs once; setVolume can use the measured height here because super.onMeasure has just
		// set it. Both branches load the same four animations.
		if(!initialized) {
			initialized = true;
			
			if(!isInEditMode()) {
				setVolume(AppSettings.getInstance().onscreenVolume);
			}
			
			if(vertical) {
				rightInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.volume_scale_right_in);
				leftInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.volume_scale_left_in);
				
				rightOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.volume_scale_right_out);
				leftOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.volume_scale_left_out);
				
			}
			else {
				rightInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.volume_scale_right_in);
				leftInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.volume_scale_left_in);
				
				rightOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.volume_scale_right_out);
				leftOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.volume_scale_left_out);
				
			}
		}
	}
	
	/**
	 * Stores the value clamped to 0..100, sends computeLogFactor(100, volume) times 100 to the
	 * service, and moves the container so the thumb's center maps linearly from half a thumb below
	 * the top at 100 to half a thumb above the bottom at 0. The service level and the text use the
	 * argument as given.
	 */
	public void setVolume(int volume) {
		this.volume = Math.max(0, Math.min(100, volume));
        LithiumMusicService.setVolume((int)(RectFUtils.computeLogFactor(100.0F, volume) * 100));
		volumeText.setText(String.format("%d", volume));
		
		// vertical is forced to true, so only the Y branches below take effect.
		vertical = true;
		if(getMeasuredHeight() < getMeasuredWidth()) {
		}
		edgeThreshold = 0.1F;
		
		trackLength = vertical ? getMeasuredHeight() : getMeasuredWidth();
		thumbLength = vertical ? volumeText.getMeasuredHeight() : volumeText.getMeasuredWidth();
		
		float pixel = 0;
		if(vertical) {
			// Example: track 1000, thumb 100 and volume 75 give (25*900 + 5000)/100 = 275, the
			// thumb's center, and a translation of 275 - 50 = 225. Volume 100 gives 50, so
			// translation 0; volume 0 gives 950, so translation 900.
			pixel = ((100 - volume) * (trackLength - thumbLength) + thumbLength * 50) / 100.0F;
		}
		else {
			pixel = (volume * (trackLength - thumbLength) + thumbLength * 50) / 100.0F;
		}
		if(vertical) {
            // Clamped to 0..trackLength - thumbLength so the container stays inside the view.
            container.setTranslationY(Math.max(0.0f, Math.min(pixel - (thumbLength >> 1), trackLength - thumbLength)));
        } else {
            container.setTranslationX(Math.max(0.0f, Math.min(pixel - (thumbLength >> 1), trackLength - thumbLength)));
        }
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		vertical = true;
		if(!vertical)
			trackLength = w;
		else
			trackLength = h;
		thumbLength = vertical ? volumeText.getMeasuredHeight() : volumeText.getMeasuredWidth();
	}
	
	/**
	 * Reached from ACTION_UP. After a drag it saves the volume again and runs the out animations;
	 * otherwise it resets the controls through hideControls. Either way it lets the parent
	 * intercept touches again and clears touchActive.
	 */
	@Override
	public boolean performClick() {
		super.performClick();
		
		if(touchActive) {
			Animation textAnimation = AnimationUtils.makeOutAnimation(getContext(), true);
			textAnimation.setFillAfter(true);
			volumeText.startAnimation(textAnimation);
            AppSettings.getInstance().setOnscreenVolume(volume);

            rightIcon.startAnimation(rightOutAnimation);
            leftIcon.startAnimation(leftOutAnimation);
            background.startAnimation(AnimationHelper.createOutAnimation(1000L, 0L));
		}
		else {
			hideControls();
		}
		
		getParent().requestDisallowInterceptTouchEvent(false);
		touchActive = false;
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch(e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Reset first, so a touch that misses the strip is not consumed.
				touchActive = false;
				// The rectangle is in window coordinates, so the touch's raw position is tested.
				detectionArea.getGlobalVisibleRect(hitRect);
				if(vertical) {
					if(hitRect.contains((int)e.getRawX(), (int)e.getRawY())) {
                        // Example: width 1000 and threshold 0.1 accept x below 100 or above 900;
                        // before any setVolume the threshold is 0.05, so x below 50 or above 950.
                        if(e.getX() / getMeasuredWidth() < edgeThreshold || e.getX() / getMeasuredWidth() > 1.0F - edgeThreshold) {
                            volumeText.setVisibility(VISIBLE);

                            trackLength = vertical ? super.getMeasuredHeight() : super.getMeasuredWidth();
                            thumbLength = vertical ? volumeText.getMeasuredHeight() : volumeText.getMeasuredWidth();

                            moveThumb(e);

                            rightIcon.startAnimation(rightInAnimation);
                            leftIcon.startAnimation(leftInAnimation);

                            Animation textAnimation = AnimationUtils.makeInAnimation(getContext(), true);
                            textAnimation.setFillAfter(true);
                            volumeText.startAnimation(textAnimation);
                            background.setVisibility(View.VISIBLE);
                            background.startAnimation(AnimationHelper.createInAnimation(300L, 0L));

                            // Replaces the event's x with its oldest batched sample and keeps y.
                            if (e.getHistorySize() > 0) {
                                e.setLocation(e.getHistoricalX(0), e.getY());
                            }
                            // Only this branch clears controlsHidden, so hideControls has
                            // something to reset afterwards.
                            controlsHidden = false;
                            touchActive = true;
                        }
					}
				}
				else {
					if(e.getY() / getMeasuredHeight() < edgeThreshold || e.getY() / getMeasuredHeight() > 1.0F - edgeThreshold) {
						
						volumeText.setVisibility(VISIBLE);
						
						trackLength = vertical ? super.getMeasuredHeight() : super.getMeasuredWidth();
			        	thumbLength = vertical ? volumeText.getMeasuredHeight() : volumeText.getMeasuredWidth();
						
						moveThumb(e);

                        rightIcon.startAnimation(rightInAnimation);
                        leftIcon.startAnimation(leftInAnimation);

						Animation textAnimation = AnimationUtils.makeInAnimation(getContext(), true);
						textAnimation.setFillAfter(true);
						volumeText.startAnimation(textAnimation);
						background.startAnimation(AnimationHelper.createInAnimation(300L, 0L));
						
						if(e.getHistorySize() > 0) {
							e.setLocation(e.getHistoricalX(0), e.getY());
						}
						touchActive = true;
					}
				}
				// Stops a scrolling parent from taking over the gesture once a drag has begun.
				if(touchActive) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(touchActive) {

                    moveThumb(e);
					
					if(e.getHistorySize() > 0) {
						e.setLocation(e.getHistoricalX(0), e.getY());
					}
					// Inverse of setVolume's mapping. Example: track 1000, thumb 100 and y 275
					// give 225/900*100 = 25, so volume 75; a y of 50 or less gives 100, and
					// positions past the bottom floor at 0.
					volume = vertical
							? Math.max(0, 100 - (int)(Math.max(0.0f, e.getY() - (thumbLength >> 1)) / (trackLength - thumbLength) * 100))
							: Math.max(0, (int)(Math.max(0.0f, e.getX() - (thumbLength >> 1)) / (trackLength - thumbLength) * 100));
					volumeText.setText(String.format("%d", volume));
					// setVolume then repositions the container from the whole-number volume,
					// replacing the translation moveThumb set from the raw y.
					setVolume(volume);
				}
				break;
			// Saves even when no drag was active, then lets performClick finish the gesture.
			case MotionEvent.ACTION_UP:
                AppSettings.getInstance().setOnscreenVolume(volume);
                performClick();
				break;
		}
		// Returning false on touch-down means this view gets no further events of that gesture.
		return touchActive;
	}

    /**
     * Centers the thumb on the finger, clamped to 0..trackLength - thumbLength.
     */
    private void moveThumb(MotionEvent e) {
        if(vertical) {
            container.setTranslationY(Math.max(0.0f, Math.min(e.getY() - (thumbLength >> 1), trackLength - thumbLength)));
        }
        else {
            container.setTranslationX(Math.max(0.0f, Math.min(e.getX() - (thumbLength >> 1), trackLength - thumbLength)));
        }
    }

    public void hideControls() {
		if(!controlsHidden) {
			volumeText.setVisibility(INVISIBLE);
			volumeText.setAnimation(null);
			rightIcon.setScaleX(1.0f);
			leftIcon.setScaleX(1.0f);
			controlsHidden = true;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(MainApp.getInstance().getString(R.string.pref_key_theme_color).equals(key)) {
			applyThemeColor();
		}
	}
}
