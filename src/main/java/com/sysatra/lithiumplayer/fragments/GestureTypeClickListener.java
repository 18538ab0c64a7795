/*
 * Maps the chosen index to a GestureManager.GestureType and passes it in an arguments bundle under
 * LearnGestureFragment.EXTRA_TYPE. It then puts the learn fragment into R.id.fragmentLayout.
 */
package com.sysatra.lithiumplayer.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.util.GestureManager;

// Handles the choice in the dialog listing the gesture types for a new gesture (case 0...3) and opens the learn screen for it.
class GestureTypeClickListener implements DialogInterface.OnClickListener {

   final GestureListFragment fragment;

   GestureTypeClickListener(GestureListFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // An index outside 0..3 keeps UNKNOWN; for example, which = 4 matches no case and the learn
      // screen gets UNKNOWN.
      GestureManager.GestureType type = GestureManager.GestureType.UNKNOWN;

      switch (which) {
         case 0: // Play/Pause
            type = GestureManager.GestureType.PLAYPAUSE;
            break;
         case 1: // Next
            type = GestureManager.GestureType.NEXT;
            break;
         case 2: // Prev
            type = GestureManager.GestureType.PREV;
            break;
         case 3: // Random
            type = GestureManager.GestureType.RANDOM;
            break;
      }

      Bundle bundle = new Bundle();
      bundle.putSerializable(LearnGestureFragment.EXTRA_TYPE, type);

      // Reuses a learn fragment already registered under this tag if there is one; either way, its
      // arguments are set to the new bundle.
      LearnGestureFragment learnFragment = (LearnGestureFragment) this.fragment.getFragmentManager().findFragmentByTag("fragmentLearnGesture");
      if (learnFragment == null) {
         learnFragment = new LearnGestureFragment();
      }
      learnFragment.setArguments(bundle);
      FragmentTransaction transaction = this.fragment.getFragmentManager().beginTransaction();
      // Replace removes whatever fragment fills the layout, and the transaction is committed
      // without adding it to the back stack.
      transaction.replace(R.id.fragmentLayout, learnFragment, "fragmentLearnGesture");
      transaction.commit();
   }

}
