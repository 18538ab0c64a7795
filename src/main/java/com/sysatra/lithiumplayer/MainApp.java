/*
 * Application subclass that, on process start, builds the global state the app reaches through
 * static accessors: settings, equalizer and speech singletons, typefaces and a bitmap cache sized
 * from the device's memory class.
 */
package com.sysatra.lithiumplayer;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;

import com.sysatra.lithiumplayer.equalizer.EqualizerManager;
import com.sysatra.lithiumplayer.ui.bottombar.BottomBarButton;
import com.sysatra.lithiumplayer.util.FormatUtils;
import com.sysatra.lithiumplayer.util.speech.TtsManager;

import java.util.ArrayList;

public class MainApp extends Application {
    public enum DeviceType {
        UNDEF,
        PHONE,
        TABLET
    }

    public static DeviceType deviceType = DeviceType.UNDEF;

    private BitmapCache bitmapCache;
    public static boolean actionModeOpen;
    private ArrayList<BottomBarButton> bottomBarItems;

    @Override
    public void onCreate() {
        super.onCreate();
        // instance must be set before AppSettings.initialize, because getPreferences, whose result
        // initialize receives, returns null while instance is null.
        instance = this;
        actionModeOpen = false;
        EqualizerManager.getInstance();

        bottomBarItems = new ArrayList<>();

        AppSettings.initialize(this, getPreferences());
        TtsManager.getInstance();
        FormatUtils.loadTypefaces(getApplicationContext());

        //bitmap cache, 1/4 of the memory class (in MB)
        ActivityManager mgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // A quarter of the per-app memory class, e.g. 192 MB gives a 48 MB cache.
        bitmapCache = new BitmapCache(this, mgr.getMemoryClass() / 4);
    }

    private static MainApp instance;

    public static MainApp getInstance() {
        return instance;
    }

    public static SharedPreferences getPreferences() {
        // Before onCreate has run there is no context to read from, so null is returned.
        return instance == null ? null : PreferenceManager.getDefaultSharedPreferences(instance);
    }

    public Bitmap getBitmap(String key) {
        // LruCache rejects null keys with an exception, so a null key returns null instead.
        if (key == null) return null;
        return bitmapCache.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        bitmapCache.put(key, bitmap);
    }

    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

}
