/*
 * Runs when the cover change animation ends: it puts the current track's title, artist and album
 * into the player's labels, fades them back in and puts new cover art in place. The static
 * coverReceded flag decides whether the cover is drawn at 0.8 scale and whether the album label is
 * faded in at all, since CoverRecedeListener hides that label when the cover is not receded.
 * Online tracks get a fixed stream image and the theme color, and local tracks load their album
 * art through the app's bitmap cache.
 */
package com.sysatra.lithiumplayer.fragments;

import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;

class CoverAnimationListener implements Animation.AnimationListener
{
    final PlayerFragment fragment;

    CoverAnimationListener(PlayerFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        // Will do nothing
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        fragment.trackView.setText(fragment.currentTrack.getTitle());
        fragment.artistView.setText(fragment.currentTrack.getArtist());
        fragment.albumView.setText(fragment.currentTrack.getAlbum());

        // These are captured before the fades below are set up. The fade-in listeners copy their
        // durations back onto the views when the fades end or are cancelled.
        ViewPropertyAnimator oldTrackAnimator = fragment.trackView.animate();
        ViewPropertyAnimator oldArtistAnimator = fragment.artistView.animate();
        ViewPropertyAnimator oldAlbumAnimator = fragment.albumView.animate();

        // Any animation still attached to the cover is cancelled and detached before the scale and
        // image change.
        if (fragment.coverView.getAnimation() != null) {
            fragment.coverView.getAnimation().cancel();
            fragment.coverView.setAnimation(null);
        }

        if (PlayerFragment.coverReceded) {
            fragment.coverView.setScaleX(.8f);
            fragment.coverView.setScaleY(.8f);

            if (fragment.currentTrack.isOnline())
                fragment.recedeCover();
        }

        // Listeners are removed before cancelling, so that stopping an earlier fade does not fire
        // that fade's listener.
        fragment.trackView.animate().setListener(null).cancel();
        fragment.artistView.animate().setListener(null).cancel();

        fragment.trackView.animate().setListener(new TitleFadeInListener(this, oldTrackAnimator)).
                setDuration(fragment.animDuration).
                alpha(1);
        fragment.artistView.animate().setListener(new SubtitleFadeInListener(this, oldArtistAnimator)).
                setDuration(fragment.animDuration).
                alpha(1);

        if (PlayerFragment.coverReceded) {
            fragment.albumView.animate().setListener(null).cancel();

            fragment.albumView.animate().setListener(new AlbumFadeInListener(this, oldAlbumAnimator)).
                    setDuration(fragment.animDuration).
                    alpha(1);
        }

        long albumId = fragment.currentTrack.getAlbumId();

        if (fragment.currentTrack.isOnline()) {
            // Online tracks get no art lookup: the stream placeholder is shown and the theme color
            // is set as the override before the fragment refreshes its colors. The fade-in's
            // listener is cleared so that its end triggers no callback.
            fragment.coverView.setImageResource(R.drawable.ic_cover_stream);
            AppSettings.setOverrideColor(AppSettings.getInstance().getThemeColor());

            fragment.refreshColors();
            fragment.coverInAnim.reset();
            fragment.coverInAnim.setAnimationListener(null);
            fragment.coverView.startAnimation(fragment.coverInAnim);
        }
        else {
            // Local art is looked up by album id, with the artist and album names also passed, and
            // the fragment's coverLoader is handed along for the load.
            MainApp.getInstance().getBitmapCache().loadArtTagged(fragment.coverView, albumId,
                                                               fragment.currentTrack.getArtist(),
                                                               fragment.currentTrack.getAlbum(),
                                                               fragment.coverLoader);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
        // Will do nothing
    }
}
