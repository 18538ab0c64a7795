/*
 * Hosts the bottom button bar: a horizontal container of equal-width image buttons that fades in
 * and out. The static helpers find the fragment by its id in the activity, so callers need only an
 * activity reference. setButtons replaces the buttons. pushState and popState save and restore
 * button sets on a stack, so a screen can swap in its own buttons and later put the previous set
 * back.
 */
package com.sysatra.lithiumplayer.ui.bottombar;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.library.BaseLibraryFragment;

import java.util.ArrayList;
import java.util.Stack;

public class BottomBarFragment extends BaseLibraryFragment {
    public LinearLayout container;
    /**
     * Saved button sets, each a separate copy of currentButtons taken by pushState.
     */
    public Stack<ArrayList<BottomBarButton>> stateStack;
    public ArrayList<BottomBarButton> currentButtons;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bottom_bar, container, false);
        this.container = (LinearLayout) v.findViewById(R.id.container);

        stateStack = new Stack<ArrayList<BottomBarButton>>();
        currentButtons = new ArrayList<BottomBarButton>();
        // The bar starts hidden and transparent until showBottomBar fades it in.
        this.container.setVisibility(View.GONE);
        this.container.setAlpha(0.0f);

        return v;
    }

    /**
     * Adds only the view and leaves currentButtons alone, so setButtons records the list itself.
     */
    public void addButton(BottomBarButton button) {
        if (button == null)
            return;

        ImageButton imgButton = (ImageButton) LayoutInflater.from(getActivity()).inflate(
                R.layout.button_bottom_menu, container, false);

        imgButton.setImageResource(button.iconRes);
        imgButton.setOnClickListener(button.clickListener);
        // Each button gets weight 1, and setButtons sets the weight sum to the button count, so
        // with three buttons each takes a third of the width.
        imgButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

        container.addView(imgButton);
    }

    public void clearButtons() {
        container.removeAllViews();
        currentButtons.clear();
    }

    public static void pushState(Activity activity) {
        BottomBarFragment instance = findFragment(activity);
        if (instance != null)
            instance.stateStack.push((ArrayList<BottomBarButton>) instance.currentButtons.clone());
    }

    public static void popState(Activity activity) {
        BottomBarFragment instance = findFragment(activity);
        if (instance != null)
            setButtons(activity, instance.stateStack.pop());
    }

    public static void setButtons(Activity activity, ArrayList<BottomBarButton> buttons) {
        if (activity == null)
            return;

        BottomBarFragment instance = findFragment(activity);
        if (instance == null || instance.container == null)
            return;

        instance.clearButtons();

        if (buttons != null) {
            // Copied so that a later clearButtons does not empty the caller's list.
            instance.currentButtons = (ArrayList<BottomBarButton>) buttons.clone();
            instance.container.setWeightSum(buttons.size());
            for (BottomBarButton button : instance.currentButtons)
                instance.addButton(button);
        } else {
            instance.container.setWeightSum(0);
            instance.currentButtons.clear();
        }
    }

    public static void showBottomBar(Activity activity) {
        BottomBarFragment instance = findFragment(activity);
        if (instance != null)
            instance.fadeIn();
    }

    public static void hideBottomBar(Activity activity) {
        BottomBarFragment instance = findFragment(activity);
        if (instance != null)
            instance.fadeOut();
    }

    private static BottomBarFragment findFragment(Activity activity) {
        // Requires the activity to be a BaseActivity. Returns null for a null activity or when no
        // fragment has the bottomBar id.
        return activity != null ? (BottomBarFragment) ((BaseActivity) activity).getSupportFragmentManager().findFragmentById(R.id.bottomBar) : null;
    }

    @Override
    public void enableActionMode() {
    }

    @Override
    public void loadContent(BaseLibraryFragment.ContentType type) {
    }

    @Override
    public void markForRefresh() {
    }

    public void fadeIn() {
        // Cancelled first: a fade-out still running hides the bar when cancelled.
        container.animate().cancel();
        container.setAlpha(0.0f);
        container.setVisibility(View.VISIBLE);
        // setListener(null) removes the hide listener that fadeOut left behind. The view's
        // animator keeps its listener across animations, so that listener would otherwise hide the
        // bar as soon as this fade-in ends.
        container.animate().alpha(1.0f).setListener(null).setDuration(200).start();
    }

    public void fadeOut() {
        container.setAlpha(1.0f);
        container.animate().cancel();
        container.animate().alpha(0.0f).setDuration(200).setListener(
                new BottomBarAnimatorListener(this)).start();
    }
}
