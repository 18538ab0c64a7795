/*
 * Holds an icon resource and a click listener, which BottomBarFragment.addButton turns into an
 * image button.
 */
package com.sysatra.lithiumplayer.ui.bottombar;

import android.view.View;

public class BottomBarButton {
    public int iconRes;

    public View.OnClickListener clickListener;

    public BottomBarButton(int iconRes, View.OnClickListener clickListener) {
        this.iconRes = iconRes;
        this.clickListener = clickListener;
    }

}
