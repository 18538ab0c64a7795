/*
 * Base pager adapter whose pages take half the pager's width on a tablet in landscape, so two show
 * at once, and full width otherwise.
 */
package com.sysatra.lithiumplayer.views;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.util.DisplayUtils;

public abstract class ScaledPagerAdapter extends FragmentPagerAdapter {

	public ScaledPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return getItem(position);
	}

	@Override
	public float getPageWidth(int position) {
		float retVal = 1.0f;
		switch(MainApp.deviceType) {
			case PHONE:
			default:
				break;
			case TABLET:
				if(DisplayUtils.isLandscape(MainApp.getInstance())) {
					retVal = 0.5f;
				}
				break;
		}
		return retVal;
	}

}
