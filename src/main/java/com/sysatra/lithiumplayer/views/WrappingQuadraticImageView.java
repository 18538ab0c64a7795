/*
 * Makes an ImageView square when one side is wrap_content by measuring that side with the other
 * side's spec, and replays a stored animation each time a bitmap is set.
 */
package com.sysatra.lithiumplayer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

public class WrappingQuadraticImageView extends ImageView {

	public WrappingQuadraticImageView(Context context) {
		super(context);
	}

	public WrappingQuadraticImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WrappingQuadraticImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is checked first, so when both sides wrap, the width spec is used for both;
		// getLayoutParams must be non-null when measuring.
		if(getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		}
		else if(getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
			super.onMeasure(heightMeasureSpec, heightMeasureSpec);
		}
		else {
			// Neither side wraps, so both specs pass through unchanged.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Only stored by setAnimation and returned by getAnimation; setImageBitmap resets it and
	 * starts it.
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
