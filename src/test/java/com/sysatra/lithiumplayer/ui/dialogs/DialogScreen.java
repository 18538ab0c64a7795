package com.sysatra.lithiumplayer.ui.dialogs;

import android.support.v4.app.Fragment;
import android.support.v7.widget.ActionMenuView;
import android.view.ViewGroup;

import com.sysatra.lithiumplayer.Await;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.PagerActivity;

import java.util.function.BooleanSupplier;

/**
 * The main screen as the dialog tests drive it: started behind the licence check (which closes it;
 * the tests go on behind it), its library's fragments found by tag and its action mode's items tapped.
 */
final class DialogScreen {

    static PagerActivity start() throws InterruptedException {
        return Await.startBehindLicence(null).get();
    }

    /** Runs posted work while loaders and requests finish, until done holds (5 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        Await.until(done::getAsBoolean);
    }

    /** A fragment of the library's child manager: its content fragments and the dialogs they show. */
    static Fragment library(PagerActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.libraryFragment)
                .getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Taps an item of the open action mode's menu, shown in the bar or in its overflow. */
    static void tapActionItem(PagerActivity activity, int itemId) {
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.action_mode_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(itemId, 0);
            }
        }
    }
}
