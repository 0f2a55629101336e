/*
 * Wraps the Android device services a running game asks about: accelerometer readings, vibration,
 * battery level, network type, screen rotation, DPI, model name and keep-screen-on. The
 * constructor takes the frame layout and DPI, creates the accelerometer wrapper and fetches the
 * vibrator. The activity lifecycle then calls onPause/onResume, which pause and restart the sensor
 * only while mAccelerometerEnabled is set. A native handle stored through setPtrLongJNI is freed
 * by release(), which also drops the sensor and vibrator so later calls that use them do nothing.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;

public class Device {
	public static final String TAG = "Device";

    /**
     * Codes returned by getNetworkTypeJNI: mobile maps to WWAN, Wi-Fi to LAN, and any other type,
     * no active network or a failed lookup to NONE.
     */
    public static final int NETWORK_TYPE_NONE = 0;
    public static final int NETWORK_TYPE_LAN = 1;
    public static final int NETWORK_TYPE_WWAN = 2;

    private BatteryReceiver mBatteryReceiver;

    /**
     * Native handle, 0 when unset; release() passes it to nativeRelease and then zeroes it, so a
     * second release passes 0.
     */
    private long mPtr = 0;
    private Cocos2dxFrameLayout mCocos2dxFrameLayout = null;
    private int mDpi = -1;
    private Cocos2dxAccelerometer mCocos2dxAccelerometer;
    /**
     * Records that the accelerometer was requested, not that the sensor is running now;
     * onPause/onResume consult it.
     */
    private boolean mAccelerometerEnabled = false;
    /**
     * One reused buffer returned by every getDeviceMotionValueJNI call: 0-2 acceleration, 3-5
     * acceleration including gravity, 6-8 rotation alpha, beta, gamma.
     */
    private float[] mDeviceMotionValues = new float[9];
    private Vibrator mVibrateService = null;

    public Device(Cocos2dxFrameLayout cocos2dxFrameLayout, int dpi) {
		mCocos2dxFrameLayout = cocos2dxFrameLayout;
		mDpi = dpi;
        mCocos2dxAccelerometer = new Cocos2dxAccelerometer();
        // On a failed init the wrapper becomes null, and every accelerometer method below checks
        // for null and then does nothing.
        if (!mCocos2dxAccelerometer.init(mCocos2dxFrameLayout.mActivity)) {
            mCocos2dxAccelerometer = null;
            Log.e(TAG, "error in mCocos2dxAccelerometer.init(mCocos2dxFrameLayout.mActivity)");
        }
        mVibrateService = (Vibrator)mCocos2dxFrameLayout.mActivity.getSystemService(Context.VIBRATOR_SERVICE);
    }
	
	public void onResume() {
		if (mAccelerometerEnabled) {
			if (null != mCocos2dxAccelerometer) {
				mCocos2dxAccelerometer.enable();
			}
		}
	}
	
	/**
	 * Pausing keeps the enabled flag, so onResume restarts the sensor.
	 */
	public void onPause() {
		if (mAccelerometerEnabled) {
			if (null != mCocos2dxAccelerometer) {
				mCocos2dxAccelerometer.disable();
			}
		}
	}

    /**
     * Clears the request flag, then frees the same resources as release().
     */
    public void onDestroy() {
        mAccelerometerEnabled = false;
        release();
    }

    /**
     * The native side is freed with the current pointer before it is zeroed; afterwards enable and
     * vibrate calls are no-ops because the wrapper and vibrator are null.
     */
    public void release() {
        nativeRelease(mPtr);
        mPtr = 0;
        mAccelerometerEnabled = false;
        if (null != mCocos2dxAccelerometer) {
            mCocos2dxAccelerometer.disable();
            mCocos2dxAccelerometer = null;
        }
        mVibrateService = null;
    }

    // ===========================================================
    // Methods
    // ===========================================================
    
    public void registerBatteryLevelReceiver(final Context pContext) {
        // One receiver is created and reused across repeated registrations.
        if (null == mBatteryReceiver) {
            mBatteryReceiver = new BatteryReceiver();
        }
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registerReceiver returns the last
        // battery intent and the level is seeded at once without waiting for a change.
        final Intent batteryIntent = pContext.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        mBatteryReceiver.setBatteryLevelByIntent(batteryIntent);
    }
    
    public void unregisterBatteryLevelReceiver(final Context pContext) {
        if (null != pContext && null != mBatteryReceiver) {
            pContext.unregisterReceiver(mBatteryReceiver);
        }
        // The field is cleared even when the context is null, so getBatteryLevelJNI falls back to
        // 1.0 from then on.
        mBatteryReceiver = null;
    }
    
    private int getNetworkTypeJNI() {
        int netType = NETWORK_TYPE_NONE;

        try {
            ConnectivityManager connMan = (ConnectivityManager)mCocos2dxFrameLayout
					.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = connMan.getActiveNetworkInfo();

            if (info == null) {
                return netType;
            }

            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                netType = NETWORK_TYPE_WWAN;

            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = NETWORK_TYPE_LAN;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return netType;
    }

    private void setKeepScreenOnJNI(final boolean value) {
        // The view change is posted to the UI thread, so this returns before keep-screen-on has
        // taken effect.
        mCocos2dxFrameLayout.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCocos2dxFrameLayout.mCocos2dxGLSurfaceView.setKeepScreenOn(value);
            }
        });
    }

    private void setPtrLongJNI(long ptr) {
        mPtr = ptr;
    }

    private int getDPIJNI() {
        return mDpi;
    }

    private String getDeviceModelJNI() {
        return Build.MODEL;
    }

    /**
     * Reads the static level kept by BatteryReceiver while a receiver is held; with none
     * registered it reports 1.0 (full).
     */
    private float getBatteryLevelJNI() {

        if (mBatteryReceiver != null) {
            return BatteryReceiver.sBatteryLevel;
        }

        return 1.0f;
    }

    private void enableAccelerometerJNI() {
        // The flag is set even when the wrapper is null, so it reflects the request rather than
        // sensor availability.
        mAccelerometerEnabled = true;
        if (null != mCocos2dxAccelerometer) {
            mCocos2dxAccelerometer.enable();
        }
    }

    private void setAccelerometerIntervalJNI(float interval) {
        if (null != mCocos2dxAccelerometer) {
            mCocos2dxAccelerometer.setInterval(interval);
        }
    }

    private void disableAccelerometerJNI() {
        mAccelerometerEnabled = false;
        if (null != mCocos2dxAccelerometer) {
            mCocos2dxAccelerometer.disable();
        }
    }

    private float[] getDeviceMotionValueJNI() {
        // Without a wrapper the previous contents are returned, all zeros if never filled.
        if (null != mCocos2dxAccelerometer) {
            Cocos2dxAccelerometer.DeviceMotionEvent event = mCocos2dxAccelerometer
                    .getDeviceMotionEvent();
            mDeviceMotionValues[0] = event.acceleration.x;
            mDeviceMotionValues[1] = event.acceleration.y;
            mDeviceMotionValues[2] = event.acceleration.z;

            mDeviceMotionValues[3] = event.accelerationIncludingGravity.x;
            mDeviceMotionValues[4] = event.accelerationIncludingGravity.y;
            mDeviceMotionValues[5] = event.accelerationIncludingGravity.z;

            mDeviceMotionValues[6] = event.rotationRate.alpha;
            mDeviceMotionValues[7] = event.rotationRate.beta;
            mDeviceMotionValues[8] = event.rotationRate.gamma;
        }
        return mDeviceMotionValues;
    }
    
    /**
     * Duration is in seconds and becomes milliseconds: 0.5 gives 500 ms. API 26+ uses a one-shot
     * VibrationEffect at default amplitude, older releases the long overload; any exception is
     * printed and swallowed.
     */
    private void vibrateJNI(float duration) {
        try {
            if (mVibrateService != null && mVibrateService.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VibrationEffect vibrationEffect = VibrationEffect.createOneShot((long)(duration * 1000), VibrationEffect.DEFAULT_AMPLITUDE);
                    mVibrateService.vibrate(vibrationEffect);
                } else {
                    mVibrateService.vibrate((long)(duration * 1000));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getDeviceRotationJNI() {
        try {
            final WindowManager windowManager = (WindowManager)mCocos2dxFrameLayout.mActivity.getSystemService(Context.WINDOW_SERVICE);
            // Returns a Surface.ROTATION_ value from 0 to 3; a null lookup is caught and reported
            // as 0.
            return windowManager.getDefaultDisplay().getRotation();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static native void nativeRelease(long ptr);

    /**
     * Timings are milliseconds; repeat goes unchanged to the Vibrator, where it indexes the
     * extended array cpattern, and -1 means play once.
     */
    private void vibrateWithPatternJNI(int[] pattern,int repeat) {
        // A leading zero delay is prepended to the given pattern
        try {
            if (mVibrateService != null && mVibrateService.hasVibrator()) {
                // An empty or all-zero pattern stops any running vibration instead of starting
                // one.
                if (pattern.length < 1) {
                    mVibrateService.cancel();
                    return;
                }
                boolean allZero = true;
                for (int i : pattern) {
                    if (i != 0) {
                        allZero = false;
                        break;
                    }
                }
                if (allZero) {
                    mVibrateService.cancel();
                    return;
                }
                long[] cpattern = new long[pattern.length + 1];
                cpattern[0] = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int[] amplitudes = new int[pattern.length + 1];
                    amplitudes[0] = 0;
                    for (int i = 0; i < pattern.length; i++) {
                        cpattern[i + 1] = pattern[i];
                        // As in the legacy pattern, odd entries vibrate: pattern {100,200,300}
                        // gives timings {0,100,200,300} and amplitudes {0,-1,0,-1}.
                        amplitudes[i + 1] = (i + 1) % 2 == 1 ? VibrationEffect.DEFAULT_AMPLITUDE : 0;
                    }
                    VibrationEffect vibrationEffect;
                    // A one-entry pattern such as {300} becomes {0,300} and plays as a single 300
                    // ms pulse, so repeat is not used.
                    if (cpattern.length == 2) {
                        vibrationEffect = VibrationEffect.createOneShot(cpattern[1], VibrationEffect.DEFAULT_AMPLITUDE);
                    } else {
                        vibrationEffect = VibrationEffect.createWaveform(cpattern, amplitudes, repeat);
                    }
                    mVibrateService.vibrate(vibrationEffect);
                } else {
                    // Legacy path: Vibrator alternates off and on starting at index 0, so the
                    // prepended 0 makes the first given entry a vibration.
                    for (int i = 0; i < pattern.length; i++) {
                        cpattern[i + 1] = pattern[i];
                    }
                    mVibrateService.vibrate(cpattern, repeat);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
