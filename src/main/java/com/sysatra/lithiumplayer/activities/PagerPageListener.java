package com.sysatra.lithiumplayer.activities;

import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.fragments.PlayerFragment;
import com.sysatra.lithiumplayer.util.DisplayUtils;
import com.sysatra.lithiumplayer.views.background.GLBackgroundView;

/**
 * Translates pager scrolling into pagerOffset, top frame movement, background position and tab
 * colors.
 */
class PagerPageListener implements ViewPager.OnPageChangeListener {
	final BasePagerActivity activity;
	int pageWidth;

	PagerPageListener(final BasePagerActivity activity) {
		this.activity = activity;
		// Width is read once here; later changes to the screen width are not seen.
		pageWidth = DisplayUtils.getScreenWidth(activity);
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset,
			final int positionOffsetPixels) {
		// update the pagerOffset
		// position is 0,1,2 or 1,0,0.5 when scrolling between page 0 and page 1
		// we use pagerOffset to animate fragments when scrolling
		final int currentItem = activity.viewPager.getCurrentItem();
		// When dragging toward a lower page, position is below currentItem. Example: currentItem
		// 1, position 0, positionOffset 0.25 gives 1 − 0.75 = 0.25. Forward from 0 with 0.4 gives
		// 0.4.
		float absOffset = currentItem
				+ (currentItem != position ? -(1f - positionOffset) : positionOffset);
		activity.setPagerOffset(Math.abs(absOffset));

		// pass offset to the background view for animated tab layout
		final GLBackgroundView bkg = activity.backgroundView;
		if (bkg != null) {
			bkg.setPagerPosition(BasePagerActivity.pagerOffset);
		}
		// move the top frame sideways and fade it with the pager offset
		float alpha;
		float tx;
		if (activity.tabletLayout) {
			if (BasePagerActivity.pagerOffset <= 1.0f) {
				alpha = BasePagerActivity.pagerOffset;
				// Tablets move half a page width: offset 0.5 gives alpha 0.5 and shifts left by a
				// quarter width.
				tx = -alpha * (pageWidth >> 1);
			} else {
				alpha = 1 - (BasePagerActivity.pagerOffset - 1.0f);
				tx = alpha * (pageWidth >> 1);
			}
			activity.topFrame.setTranslationX(tx);
			activity.topFrame.setAlpha(1f - alpha);
		} else {
			if (BasePagerActivity.pagerOffset <= 1.0f) {
				alpha = BasePagerActivity.pagerOffset;
				// Phones move twice the page width: offset 0.5 shifts left by one full width at
				// alpha 0.5. Offset 1.5 shifts right by the same amount.
				tx = -alpha * (pageWidth << 1);
			} else {
				alpha = 1 - (BasePagerActivity.pagerOffset - 1.0f);
				tx = alpha * (pageWidth << 1);
			}
			activity.topFrame.setTranslationX(tx);
			activity.topFrame.setAlpha(1f - alpha);
		}
		// set the tab bar - update tab colors
		activity.updateTabColors(BasePagerActivity.pagerOffset);

	}

	/**
	 * called when the scroll state changes: 0 idle, 1 dragging, 2 settling
	 */
	@Override
	public void onPageScrollStateChanged(final int state) {
		final PlayerFragment playerFragment = (PlayerFragment) activity
				.getSupportFragmentManager().findFragmentById(R.id.playerFragment);
		// Settling (2) needs no extra work.
		switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				activity.refreshBottomBar();
				// The last-tab preference below uses the same key onCreate reads when nothing is
				// playing.
				if (MainApp.DeviceType.PHONE.equals(MainApp.deviceType)) {
					if (activity.viewPager.getCurrentItem() == 1) {
						if (playerFragment != null) {
							playerFragment.showPlayerInterface();
						}
					}
				} else if (DisplayUtils.isTablet(activity)) {
					if (playerFragment != null)
						playerFragment.showPlayerInterface();
					// allow swipe right only on the first page
					activity.viewPager.setDisallowSwipeRight(activity.viewPager
							.getCurrentItem() > 0);

					// update the pager offset and tab colors
					activity.setPagerOffset(activity.viewPager.getCurrentItem());
					activity.updateTabColors(BasePagerActivity.pagerOffset);
				}
				// make sure we remember the selected tab
				MainApp.getPreferences()
						.edit()
						.putInt("pref_key_last_tab", activity.viewPager.getCurrentItem())
						.apply();
				// Action mode and currentPage follow the pager's actual item, not the selected
				// position.
				activity.updateFragments(activity.viewPager.getCurrentItem());
				activity.currentPage = activity.viewPager.getCurrentItem();
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:
				if (playerFragment != null) {
					playerFragment.collapsePlayer();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Any page selection ends an open action mode first. A mode tagged false is one this
	 * listener finished itself.
	 */
	@Override
	public void onPageSelected(final int position) {
        // get player fragment
        final PlayerFragment playerFragment = (PlayerFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.playerFragment);
        // check if we had an action mode
        if (activity.actionMode != null) {
            // end action mode and show indicator
            activity.actionMode.setTag(false);
            activity.actionMode.finish();
            activity.actionMode = null;
            activity.pagerIndicator.setVisibility(View.VISIBLE);
        }
        // Pages: 0 library, 1 player, anything else playlist.
        switch (position) {
            case 0:
                // library page
                // operations to this fragment aren't expensive when not
                // attached to window
                if (playerFragment != null) {
                    playerFragment.collapsePlayer();
                }
                if (activity.navigator != null) {
                    activity.navigator.setVisibility(View.VISIBLE);
                }
                // finish active actionModes
                activity.closeActionMode();
                break;
            case 1:
                // player page
                if (playerFragment != null) {
                    playerFragment.showPlayerInterface();
                }
                if (activity.navigator != null) {
                    // hide the navigator when showing the player fragment
                    activity.navigator.setVisibility(View.GONE);
                }
                /* clear title and subtitle */
                if (MainApp.DeviceType.PHONE.equals(MainApp.deviceType)) {
                    final ActionBar actionBar = activity.getSupportActionBar();
                    actionBar.setTitle("");
                    actionBar.setSubtitle("");
                }

                break;
            default:
                // playlist page
                if (playerFragment != null) {
                    playerFragment.collapsePlayer();
                }
                if (activity.navigator != null) {
                    activity.navigator.setVisibility(View.GONE);
                }
                // On tablets, the playlist page snaps back to position 1, without animation.
                if (activity.tabletLayout) {
                    activity.viewPager.setCurrentItem(1, false);
                }
                // finish active actionMode
                activity.closeActionMode();
                break;

        }
        // update pager offset
        activity.setPagerOffset(position);
        activity.invalidateOptionsMenu();
	}
}
