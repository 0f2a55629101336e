/*
 * Converts battery broadcasts into a fraction kept in a static field that any code can read, using
 * the same conversion for received broadcasts and for an intent passed in directly.
 */
package org.cocos2dx.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Keeps the battery level, from 0 to 1, from the battery broadcasts.
 */
public class BatteryReceiver extends BroadcastReceiver {
    /**
     * Stays 0 until the first non-null intent arrives.
     */
    public static float sBatteryLevel = 0.0f;

    @Override
    public void onReceive(Context context, Intent intent) {
        setBatteryLevelByIntent(intent);
    }

    /**
     * A null intent, as registerReceiver gives when no battery broadcast was sent yet, keeps the
     * level.
     */
    public void setBatteryLevelByIntent(Intent intent) {
        if (intent != null) {
            // Missing extras default to level 0 and scale 100, which gives 0; level 50 of scale
            // 100 gives 0.5.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            sBatteryLevel = (float) level / scale;
        }
    }
}
