/*
 * Records one gesture for the type passed in the arguments. onStart and onStop set and clear the
 * static GesturesActivity.isLearningGesture flag. Between onResume and onPause the fragment
 * listens to the overlay's strokes, checks each finished stroke with GestureManager.isLongEnough,
 * and sets hasGesture. Each change calls invalidateOptionsMenu, which runs onPrepareOptionsMenu so
 * the Done item's visibility follows hasGesture. Done stores the gesture through GestureManager
 * and hands control back to the activity.
 */
package com.sysatra.lithiumplayer.fragments;

import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.GesturesActivity;
import com.sysatra.lithiumplayer.util.GestureManager;

public class LearnGestureFragment extends android.support.v4.app.Fragment implements GestureOverlayView.OnGestureListener, GestureOverlayView.OnGesturePerformedListener {

   /**
    * GestureTypeClickListener writes the chosen type under this key.
    */
   public static final String EXTRA_TYPE = LearnGestureFragment.class.getSimpleName() + ".key_type";

   private GestureManager.GestureType type;
   /**
    * Taken from the overlay when a stroke ends; Done stores this value.
    */
   private Gesture gesture;

   /**
    * Set only when a stroke passes the length check, and cleared when a new stroke starts.
    */
   private boolean hasGesture = false;

   private TextView statusText;
   GestureOverlayView overlay;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // With no arguments the type is UNKNOWN. If arguments exist but lack the key,
      // getSerializable gives null, so the type is null.
      this.type = this.getArguments() == null ? GestureManager.GestureType.UNKNOWN : (GestureManager.GestureType) this.getArguments().getSerializable(LearnGestureFragment.EXTRA_TYPE);

      this.setHasOptionsMenu(true);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_learn_gesture, container, false);
      this.statusText = (TextView) view.findViewById(R.id.textView1);

      this.overlay = (GestureOverlayView) view.findViewById(R.id.gestureOverlayView1);

      return view;
   }

   @Override
   public void onStart() {
      super.onStart();
      GesturesActivity.isLearningGesture = true;

      ((ActionBarActivity) this.getActivity()).getSupportActionBar().setTitle(R.string.learn_gesture);
   }

   @Override
   public void onStop() {
      super.onStop();
      GesturesActivity.isLearningGesture = false;
   }

   @Override
   public void onResume() {
      super.onResume();
      // The listener is registered only while the fragment is resumed and removed in onPause, so
      // strokes drawn while paused are not handled.
      this.overlay.addOnGestureListener(this);
   }

   @Override
   public void onPause() {
      super.onPause();
      this.overlay.removeOnGestureListener(this);
   }

   @Override
   public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
      boolean longEnough = GestureManager.isLongEnough(gesture);

      if (!longEnough) {
         this.statusText.setText(R.string.gestures_too_short);
         this.statusText.setVisibility(View.VISIBLE);
      } else {
         this.hasGesture = true;
         this.getActivity().invalidateOptionsMenu();
      }
   }

   @Override
   public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
      // A new stroke hides any earlier "too short" message and hides Done until this stroke has
      // been judged.
      this.statusText.setVisibility(View.GONE);
      this.hasGesture = false;
      this.getActivity().invalidateOptionsMenu();
   }

   @Override
   public void onGesture(GestureOverlayView overlay, MotionEvent event) {}

   @Override
   public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
      // Reads the gesture the overlay has built up so far, at the moment the stroke ends.
      this.gesture = overlay.getGesture();

      boolean longEnough = GestureManager.isLongEnough(this.gesture);

      if (!longEnough) {
         this.statusText.setText(R.string.gestures_too_short);
         this.statusText.setVisibility(View.VISIBLE);

         // A short stroke is wiped from the overlay, with the clear animated, so the user starts
         // over on an empty surface.
         overlay.clear(true);
      } else {
         this.hasGesture = true;
         this.getActivity().invalidateOptionsMenu();
      }
   }

   @Override
   public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {}

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.gestures_learn, menu);
   }

   @Override
   public void onPrepareOptionsMenu(Menu menu) {
      // Runs after each invalidateOptionsMenu, so Done shows only while hasGesture is true.
      menu.findItem(R.id.menu_done).setVisible(this.hasGesture);

      super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result;

      if (item.getItemId() == R.id.menu_done) {
         try {
            // If addGesture throws GestureTooShortException, the toast is skipped. The activity's
            // onLearnGestureDone is still called either way.
            GestureManager.getInstance().addGesture(this.type, this.gesture);
            
            Toast.makeText(this.getActivity(), this.getActivity().getString(R.string.toast_stored_new_gesture), Toast.LENGTH_SHORT).show();
         } catch (GestureManager.GestureTooShortException ex) {
         }

         ((GesturesActivity) this.getActivity()).onLearnGestureDone();

         result = true;
      } else {
         result = super.onOptionsItemSelected(item);
      }

      return result;
   }

}
