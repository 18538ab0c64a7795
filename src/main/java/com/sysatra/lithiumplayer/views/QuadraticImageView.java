/*
 * Keeps an ImageView square by measuring both sides with whichever spec has the smaller size, and
 * replays a stored animation each time a bitmap is set.
 */
package com.sysatra.lithiumplayer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ImageView;

public class QuadraticImageView extends ImageView {

	public QuadraticImageView(Context context) {
		super(context);
	}

	public QuadraticImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuadraticImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: a width spec of 300 and a height spec of 500 both become the 300 spec, mode
		// included.
		if(MeasureSpec.getSize(widthMeasureSpec) < MeasureSpec.getSize(heightMeasureSpec)) {
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		}
		else {
			super.onMeasure(heightMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * setAnimation and getAnimation only store and return this field; setImageBitmap resets the
	 * animation to its start and runs it.
	 */
	private Animation imageAnimation;

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		if(null != imageAnimation) {
			imageAnimation.reset();
			startAnimation(imageAnimation);
		}
	}
	
	@Override
	public Animation getAnimation() {
		return imageAnimation;
	}

	@Override
	public void setAnimation(Animation animation) {
		imageAnimation = animation;
	}

}
