/*
 * Lists the stored gestures and lets the user start a new one. onAttach starts the loader with id
 * 449534, or restarts it if an adapter already exists. The loader reads GestureManager's gesture
 * list off the main thread, and onLoadFinished puts the result in a fresh GestureAdapter on the
 * list view. The options menu opens a single-choice dialog of gesture types, and
 * GestureTypeClickListener handles the choice.
 */
package com.sysatra.lithiumplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.adapters.GestureAdapter;
import com.sysatra.lithiumplayer.ui.gestures.GestureEntry;
import com.sysatra.lithiumplayer.ui.dialogs.ListChoiceDialog;
import com.sysatra.lithiumplayer.util.GestureManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GestureListFragment extends android.support.v4.app.Fragment implements LoaderManager.LoaderCallbacks<List<GestureEntry>>, Serializable {

   /**
    * Stays null until the first load finishes; onAttach checks it to choose between starting and
    * restarting the loader.
    */
   private GestureAdapter adapter;
   private ListView listView;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      this.setHasOptionsMenu(true);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View root = inflater.inflate(R.layout.fragment_gesture_list, container, false);

      this.listView = (ListView) root.findViewById(R.id.listView1);
      // The empty text shows while the list has no adapter or no entries, which covers the time
      // before the first load arrives.
      this.listView.setEmptyView(root.findViewById(R.id.emptyText));

      this.listView.setSelector(R.drawable.selector_list);
      // A color resource fetched as a drawable draws the dividers in that flat color.
      this.listView.setDivider(this.getActivity().getResources().getDrawable(R.color.white_overlay));
      this.listView.setDrawSelectorOnTop(true);

      return root;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
   }

   // LOADER
   private static class GestureListLoader extends AsyncTaskLoader {

      /**
       * The loader is declared with a raw type, so this returns Object; the LoaderManager still
       * hands it to onLoadFinished as the List<GestureEntry>.
       */
      @Override
      public Object loadInBackground() {
         return this.loadGestures();
      }

      public GestureListLoader(Context context) {
         super(context);
      }

      public List<GestureEntry> loadGestures() {
         return GestureManager.getInstance().listGestures();
      }

      @Override
      public void onStartLoading() {
         // Forces a fresh read each time the loader starts, because no earlier result is kept to
         // deliver instead.
         this.forceLoad();
      }

   }

   @Override
   public Loader<List<GestureEntry>> onCreateLoader(int id, Bundle args) {
      return new GestureListLoader(this.getActivity());
   }

   @Override
   public void onLoadFinished(Loader<List<GestureEntry>> loader, List<GestureEntry> data) {
      // Each finished load builds a new adapter in place of the old one. This relies on
      // onCreateView having already set listView.
      this.adapter = new GestureAdapter(this.getActivity(), data);
      this.listView.setAdapter(this.adapter);
   }

   @Override
   public void onLoaderReset(Loader<List<GestureEntry>> loader) {}

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);

      // On the first attach there is no adapter, so the loader is initialised. On a later attach,
      // restartLoader drops the old loader and reads the gestures again, so any gesture stored in
      // the meantime appears.
      if (this.adapter == null) {
         this.getLoaderManager().initLoader(449534, this.getArguments(), this);
      } else {
         this.getLoaderManager().restartLoader(449534, this.getArguments(), this);
      }

      ((ActionBarActivity) this.getActivity()).getSupportActionBar().setTitle(R.string.gestures_gestures);
   }

   public void showNewGestureDialog() {
      GestureTypeClickListener listener = new GestureTypeClickListener(this);

      // The order of R.array.gestures_types sets the index the dialog reports;
      // GestureTypeClickListener maps indexes 0 to 3 to gesture types.
      ArrayList<String> gestureTypes = new ArrayList<String>();
      String[] strings = this.getActivity().getResources().getStringArray(R.array.gestures_types);

      for (String string : strings) {
         gestureTypes.add(string);
      }

      ListChoiceDialog dialog = ListChoiceDialog.newSingleChoice(gestureTypes, this.getString(R.string.dialog_title_new_gesture), this.getString(android.R.string.cancel));
      dialog.setSingleChoiceListener(listener);

      dialog.show(this.getFragmentManager(), "dialog_fragment_newgesture");
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.gestures_list, menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result;

      if (item.getItemId() == R.id.menu_new_gesture) {
         this.showNewGestureDialog();

         result = true;
      } else {
         result = super.onOptionsItemSelected(item);
      }

      return result;
   }

}
