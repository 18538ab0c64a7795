/*
 * Image button that steps through three states, 0, 1 and 2, on each click, showing the repeat off,
 * repeat on and repeat single icons and reporting each state as a custom drawable state.
 */
package com.sysatra.lithiumplayer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.sysatra.lithiumplayer.R;

public class TriToggleButton extends ImageButton {
    private String tag = "CustonButtonExample";

    private static final int[] stateOneAttrs =
            { R.attr.state_one };
    private static final int[] stateTwoAttrs =
            { R.attr.state_two };
    private static final int[] stateThreeAttrs =
    { R.attr.state_three };
    /**
     * Stays within 0..2, because setState ignores other values and cycleState wraps.
     */
    private int state = 0;

    public TriToggleButton(Context context) {
        super(context);
    }

    public TriToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TriToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean performClick() {
        // The state is cycled before super.performClick, so click listeners already see the new
        // state.
        cycleState();
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves three extra slots and merges the one attribute for the current state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);

        if (state == 0) {
            mergeDrawableStates(drawableState, stateOneAttrs);
        } else if(state == 1) {
            mergeDrawableStates(drawableState, stateTwoAttrs);
        } else if(state == 2) {
        	mergeDrawableStates(drawableState, stateThreeAttrs);
        }

        return drawableState;
    }
    
    public void setState(int state) {
    	if(state > -1 && state < 3) {
    		this.state = state;
    		updateImage();
    	}
    }
    
    public int getState() {
    	return state;
    }

    public void cycleState() {
    	// Example: from 2 the state goes to 3, which wraps to 0.
    	state++;
    	if(state > 2) {
    		state = 0;
    	}
    	updateImage();
    }
    
    private void updateImage() {
    	switch(state) {
    	case 0:
    		setImageResource(R.drawable.ic_repeat_off);
    		break;
    	case 1:
    		setImageResource(R.drawable.ic_repeat_on);
    		break;
    	case 2:
    		setImageResource(R.drawable.ic_repeat_on_single);
    		break;
		default:
			setImageResource(R.drawable.ic_repeat_off);
			break;
    	}
    }

}
