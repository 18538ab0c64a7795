/*
 * Runs when an animation on the track text ends: it puts the current track's title and artist into
 * the player's labels and fades both back to full opacity over animDuration, attaching restore
 * listeners. Unlike CoverAnimationListener, it leaves the album label and the cover untouched.
 * Cancel, start and repeat events are ignored.
 */
package com.sysatra.lithiumplayer.fragments;

import android.animation.Animator;
import android.view.ViewPropertyAnimator;

class TrackTextAnimListener implements Animator.AnimatorListener
{
    final PlayerFragment fragment;

    TrackTextAnimListener(PlayerFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
        // Will do nothing
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        fragment.trackView.setText(fragment.currentTrack.getTitle());
        fragment.artistView.setText(fragment.currentTrack.getArtist());

        // These are captured before the new fades are set up. The restore listeners copy their
        // durations back onto the views when the fades end or are cancelled.
        ViewPropertyAnimator oldTrackAnimator = fragment.trackView.animate();
        ViewPropertyAnimator oldArtistAnimator = fragment.artistView.animate();

        fragment.trackView.animate().cancel();
        fragment.artistView.animate().cancel();

        fragment.trackView.animate().setListener(new TitleRestoreListener(this, oldTrackAnimator)).
                setDuration(fragment.animDuration).
                alpha(1);
        fragment.artistView.animate().setListener(new SubtitleRestoreListener(this, oldArtistAnimator)).
                setDuration(fragment.animDuration).
                alpha(1);
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
        // Will do nothing
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
        // Will do nothing
    }
}
