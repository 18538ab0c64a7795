/*
 * Settings screen built on PreferenceActivity: headers come from R.xml.settings_headers, and only
 * SettingsFragment may be loaded from them. onCreate wires a toolbar only if the layout already
 * contains one. onPostCreate then inflates settings_toolbar and grafts it, with a
 * dark-gray-to-black gradient, onto the framework's own view tree, taking one of two paths by API
 * level. Every exit route finishes the activity: both toolbars' navigation buttons and the home
 * menu item.
 */
package com.sysatra.lithiumplayer.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.fragments.SettingsFragment;

import java.util.List;

public abstract class BaseSettingsActivity extends PreferenceActivity {

  /**
   * Set only in onPostCreate; the local variable in onCreate shadows it, so setToolbarTitle has no
   * effect before onPostCreate runs.
   */
  private Toolbar toolbar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
    if (toolbar != null) {
      toolbar.setTitle(R.string.settings);
      toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
      toolbar.setNavigationOnClickListener(new SettingsCloseListener(this));
    }
  }


  @Override
  public View onCreateView(String name, Context context, AttributeSet attrs) {
    return super.onCreateView(name, context, attrs);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // Add a Toolbar similar to the rest of the app
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      // Walks three parents up from the framework's list view to reach the LinearLayout that holds
      // the whole settings screen, and casts it, so this depends on that exact nesting.
      LinearLayout root = (LinearLayout) findViewById(android.R.id.list)
                                  .getParent().getParent().getParent();
      toolbar = (Toolbar) LayoutInflater.from(this)
                                   .inflate(R.layout.settings_toolbar, root, false);
      // clear the child backgrounds so the gradient shows through
      for(int i = 0; i < root.getChildCount(); i++) {
        root.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
      }
      applyGradient(root);
      root.addView(toolbar, 0); // insert at top
    } else {
      // Older path: the content frame's first child is taken to be the ListView, and every view is
      // then removed so that views can be re-added in a chosen drawing order.
      ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
      ListView content = (ListView) root.getChildAt(0);
      content.setBackgroundColor(Color.TRANSPARENT);
      root.removeAllViews();
      this.toolbar = (Toolbar) LayoutInflater.from(this)
                                   .inflate(R.layout.settings_toolbar, root, false);
      final TypedValue value = new TypedValue ();
      int actionBarSize = 0;
      // Resolves the theme's action bar height so the list can be padded by exactly the toolbar's
      // space; if the attribute is missing, it falls back to the inflated toolbar's current
      // height.
      if (getTheme().resolveAttribute (R.attr.actionBarSize, value, true)) {
        actionBarSize = TypedValue
          .complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
      } else {
        actionBarSize = toolbar.getHeight();
      }
      // Top padding keeps the first preference row from being hidden under the toolbar, which is
      // drawn over the list.
      content.setPadding(0, actionBarSize, 0, 0);
      applyGradient(root);
      root.addView(content); // content first
      root.addView(toolbar); // toolbar second, so it is drawn *over* the content
    }
    // Uses whichever toolbar was just inflated, so the back arrow works on both API paths.
    toolbar.setNavigationOnClickListener(new SettingsBackListener(this));
  }

  /**
   * Vertical linear gradient from dark gray at the top to black at the bottom, set as the
   * background of the given container.
   */
  private void applyGradient(View root) {
    GradientDrawable gradient = new GradientDrawable();
    gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    gradient.setColors(new int[] {Color.DKGRAY, Color.BLACK});
    gradient.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);

    root.setBackgroundDrawable(gradient);
  }

  /**
   * Ignored until onPostCreate has assigned the field.
   */
  public void setToolbarTitle(CharSequence title) {
    if (toolbar != null) {
      toolbar.setTitle(title);
    }
  }


  /**
   * Only the home item is consumed; any other item returns false and is left to other handlers.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = false;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        ret = true;
        break;
    }
    return ret;
  }

  @Override
  public void onBuildHeaders(List<Header> target) {
    loadHeadersFromResource(R.xml.settings_headers, target);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    }
  }

  /**
   * Exact class-name match: any fragment name in headers or intents other than SettingsFragment is
   * refused.
   */
  @Override
  public boolean isValidFragment(String fragmentName) {
    return SettingsFragment.class.getName().equals(fragmentName);
  }

}
