/*
 * Publishes the running Application as a static instance and loads the cocos2djs native library in
 * onCreate. loadTypefaceJNI creates typefaces from the assets or from disk and keeps them in a map
 * owned by that instance, keyed by family name.
 */
package org.cocos2dx.lib;

import android.app.Application;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's application class. It loads the engine library once the app starts, and keeps the
 * typefaces that the engine loads under their family names.
 */
public class Cocos2dxApplication extends Application {
    private static final String TAG = Cocos2dxApplication.class.getSimpleName();
    private static final String ASSETS_PREFIX = "@assets/";

    /**
     * Null until onCreate has run.
     */
    private static Cocos2dxApplication sInstance;

    /**
     * Keyed by family name; loading the same family again replaces the earlier typeface.
     */
    private final Map<String, Typeface> mTypefaces = new HashMap<>();

    public static Cocos2dxApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        System.loadLibrary("cocos2djs");
    }

    /**
     * A path starting with "@assets/" names a file in the APK's assets; any other is a file path.
     * A font that can't be loaded is logged and not kept.
     */
    public void loadTypefaceJNI(String family, String path) {
        try {
            Typeface typeface = path.startsWith(ASSETS_PREFIX)
                    ? Typeface.createFromAsset(getAssets(), path.substring(ASSETS_PREFIX.length()))
                    : Typeface.createFromFile(path);
            mTypefaces.put(family, typeface);
            Log.i(TAG, "loadTypeface: " + family + " from " + path);
        } catch (Exception e) {
            Log.e(TAG, "loadTypeface: " + family + " from " + path + " failed!", e);
        }
    }
}
