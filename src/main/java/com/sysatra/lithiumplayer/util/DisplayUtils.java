package com.sysatra.lithiumplayer.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.sysatra.lithiumplayer.MainApp;

import java.io.IOException;
import java.io.InputStream;

public class DisplayUtils {

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /** Album art as fetched; bitmap is null when the album has none. */
    public static class ArtResult {
        public Bitmap bitmap;
        /** True when the art was scaled down to fit the requested size. */
        public boolean thumb;
    }

    /**
     * Decodes the MediaStore album art of an album, scaled down to fit width x height. Never
     * returns null.
     */
    public static ArtResult fetchArt(long albumId, int width, int height) {
        ArtResult result = new ArtResult();
        Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = MainApp.getInstance().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = NetworkUtils.calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            in = MainApp.getInstance().getContentResolver().openInputStream(uri);
            result.bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            result.thumb = options.inSampleSize > 1;
        } catch (IOException | RuntimeException e) {
            // No art for this album
        }
        return result;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The shorter side of the display in pixels. */
    public static int getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /** How far a finger may slide before a slide counts: half the screen width. */
    public static int getSlideLimit(Context context) {
        return getScreenWidth(context) / 2;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The colour with its red, green and blue scaled by the factor; alpha is kept. */
    public static int tintColor(int color, float factor) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }

    /** The average colour of the bitmap. */
    public static int getDominantColor(Bitmap bitmap) {
        Bitmap pixel = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        int color = pixel.getPixel(0, 0);
        if (pixel != bitmap) {
            pixel.recycle();
        }
        return color;
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return hasNavigationBar(context) ? getSystemDimension(context, "navigation_bar_height") : 0;
    }

    /** True where the device has no hardware back and home keys, so the system draws a navigation bar. */
    public static boolean hasNavigationBar(Context context) {
        return !ViewConfiguration.get(context).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
