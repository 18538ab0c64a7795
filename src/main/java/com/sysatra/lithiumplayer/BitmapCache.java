/*
 * Caches album art bitmaps in memory, limited by their total bytes, and loads missing art into
 * ImageViews. loadArtInto tries the thumbnail key first, then the full key; a hit is shown at
 * once, while a miss shows a placeholder and starts an ArtLoadTask that fetches the art off the UI
 * thread, stores it and fades it into the view. Each view's tag holds the art id it should show,
 * and a result for a view whose tag has since changed is dropped.
 */
package com.sysatra.lithiumplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.sysatra.lithiumplayer.util.DisplayUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BitmapCache extends LruCache<String, Bitmap> {
    private Bitmap placeholderBitmap;
    private ExecutorService executor = new ThreadPoolExecutor(1, Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors(), TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Takes the view's measured size at creation as the requested art size and tags the view with
     * the id that isStale later compares against.
     */
    private static class ArtRequest {
        public long artId;
        public int width, height;
        public ImageView target;

        public ArtCallback callback;
        public final String artist, album;

        public ArtRequest(long albumId, final String artist, final String album, ImageView target, ArtCallback callback) {
            this.artId = albumId;
            this.width = target.getMeasuredWidth();
            this.height = target.getMeasuredHeight();
            this.target = target;
            this.callback = callback;
            this.artist = artist;
            this.album = album;

            this.target.setTag(albumId);
        }

        // the target view has been reused for another id meanwhile
        public boolean isStale() {
            return (Long) target.getTag() != artId;
        }
    }

    /**
     * artId is reset through withArtId just before each onArtLoaded call, so one callback object
     * can serve several ids; a getFallbackResId above zero selects a custom placeholder.
     */
    public static abstract class ArtCallback {
        protected long artId;

        public ArtCallback(long artId) {
            this.artId = artId;
        }

        abstract public void onArtLoaded(String cacheKey, boolean found);
        abstract public int getFallbackResId();

        public ArtCallback withArtId(long id) {
            this.artId = id;
            return this;
        }
    }

    private class ArtLoadTask extends AsyncTask<ArtRequest, Void, Bitmap> {
        private TransitionDrawable transition;
        private String cacheKey;
        private ArtRequest request;

        @Override
        protected Bitmap doInBackground(ArtRequest... params) {
            request = params[0];
            DisplayUtils.ArtResult result = null;
            if (!request.isStale()) {
                result = DisplayUtils.fetchArt(request.artId, request.width, request.height);
                if (result != null && result.bitmap != null) {
                    // The key depends on what the fetch returned, e.g. for id 7 a thumbnail is
                    // stored as ds7 and full art as r7, matching the two lookups in loadArtInto.
                    cacheKey = result.thumb ? thumbKey(request.artId) : albumKey(request.artId);
                    put(cacheKey, result.bitmap);

                    // Reuses the cross-fade drawable that loadArtInto set as placeholder; with a
                    // custom fallback no transition is made and onPostExecute sets the bitmap
                    // directly.
                    Drawable source = request.target.getDrawable();
                    if (source != null && source instanceof TransitionDrawable) {
                        transition = (TransitionDrawable) source;
                    } else {
                        boolean customFallback = request.callback != null && request.callback.getFallbackResId() > 0;
                        if (!customFallback) {
                            transition = (TransitionDrawable) request.target.getContext().getResources().getDrawable(R.drawable.album_transition);
                            transition.setCrossFadeEnabled(true);
                        }
                    }
                }
            }
            return result == null ? null : result.bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // The view was retagged for another id while loading, so this result must not
            // overwrite it.
            if (request.isStale()) return;

            if (result != null) {
                if (transition != null) {
                    // The loaded bitmap replaces the item_two layer and the transition fades to it
                    // over 200 ms.
                    transition.setDrawableByLayerId(R.id.item_two, new BitmapDrawable(request.target.getResources(), result));
                    request.target.setImageDrawable(transition);
                    transition.startTransition(200);
                } else {
                    request.target.setImageBitmap(result);
                }

                if (request.callback != null) {
                    request.callback.withArtId(request.artId);
                    request.callback.onArtLoaded(cacheKey, true);
                }
            } else {
                // No art found: cacheKey was never set, so the callback gets null with found
                // false.
                request.target.setImageResource(R.drawable.no_cover);
                if (request.callback != null) {
                    request.callback.withArtId(request.artId);
                    request.callback.onArtLoaded(cacheKey, false);
                }
            }
        }
    }

    /**
     * Each kind of key has its own prefix, so genre, artist and album ids share one cache without
     * clashing, e.g. gnre5, art5 and r5.
     */
    public static String genreKey(long genreId) {
        return "gnre" + genreId;
    }

    public static String artistKey(long artistId) {
        return "art" + artistId;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return bitmapBytes(key, value);
    }

    public BitmapCache(Context context, int sizeMb) {
        // sizeOf reports bytes, so the limit is in bytes too: 48 MB gives 48 * 1048576 = 50331648.
        super(sizeMb * (1024 * 1024));
        // default place holder
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = false;
        placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_art, options);
    }

    protected int bitmapBytes(String key, Bitmap data) {
        // Row bytes times height, e.g. a 500x500 ARGB_8888 bitmap takes 2000 * 500 = 1000000
        // bytes.
        return data.getRowBytes() * data.getHeight();
    }

    private String thumbKey(long albumId) {
        return "ds" + albumId;
    }

    public static String albumKey(long albumId) {
        return "r" + albumId;
    }

    public void loadArtInto(ImageView target, long artId, final String artistName, final String albumName, ArtCallback callback) {
        if (artId > 0) {
            String cacheKey = thumbKey(artId);
            Bitmap result = get(cacheKey);
            // A cached thumbnail is used only if it is at least half the view's measured width;
            // for a 400 px view a 150 px thumbnail is passed over for the full entry, and if that
            // is missing too, result stays null and the art is loaded.
            if (result == null || result.getWidth() < (0.5f * target.getMeasuredWidth())) {
                cacheKey = albumKey(artId);
                result = get(cacheKey);
            }

            if (result != null) {
                target.setImageBitmap(result);
                target.setVisibility(View.VISIBLE);

                if (callback != null) {
                    callback.withArtId(artId);
                    callback.onArtLoaded(cacheKey, true);
                }
            } else {
                // Without a custom fallback the placeholder is the cross-fade drawable, which
                // ArtLoadTask later reuses to fade in the loaded art.
                int fallbackResId = callback == null ? 0 : callback.getFallbackResId();
                if (fallbackResId == 0) {
                    TransitionDrawable source = (TransitionDrawable) target.getResources().getDrawable(R.drawable.album_transition);
                    source.setCrossFadeEnabled(true);
                    target.setImageDrawable(source);
                } else {
                    target.setImageResource(fallbackResId);
                }

                new ArtLoadTask().execute(new ArtRequest(artId, artistName, albumName, target, callback));
            }
        } else {
            target.setImageResource(R.drawable.no_cover);
            target.setVisibility(View.VISIBLE);
            if (callback != null) {
                callback.withArtId(artId);
                callback.onArtLoaded(null, false);
            }
        }
    }

    public void loadArt(ImageView target, long artId, String artistName, String albumName) {
        if (target != null) {
            // Tagging here matters on a cache hit, where no ArtRequest retags the view; otherwise
            // a still pending task for the previous id would not count as stale and would
            // overwrite the hit.
            target.setTag(artId);
            loadArtInto(target, artId, artistName, albumName, null);
        }
    }

    public void loadArtTagged(ImageView target, long artId, String artistName, String albumName, ArtCallback callback) {
        if (target != null) {
            target.setTag(artId);
            loadArtInto(target, artId, artistName, albumName, callback);
        }
    }
}
