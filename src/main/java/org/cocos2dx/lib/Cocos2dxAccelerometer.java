/*
 * Registers one listener for up to three motion sensors and copies each reading into a single
 * DeviceMotionEvent, which callers read through getDeviceMotionEvent. init must run first, because
 * it fetches the sensor manager and sensors that enable, disable and setInterval use. Each reading
 * overwrites only its own part of the event. The event therefore holds each sensor's latest
 * values, which may come from different moments. The same object is returned every time and is
 * updated in place.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer, the linear acceleration sensor and the gyroscope, and keeps the
 * latest values as a device motion event.
 */
public class Cocos2dxAccelerometer implements SensorEventListener {
    private static final int MICROSECONDS_PER_SECOND = 1000000;

    public static class Acceleration {
        public float x;
        public float y;
        public float z;
    }

    public static class RotationRate {
        public float alpha;
        public float beta;
        public float gamma;
    }

    /**
     * Accelerometer readings go to accelerationIncludingGravity, linear acceleration readings to
     * acceleration, and gyroscope readings to rotationRate; a sensor the device lacks leaves its
     * part at zero.
     */
    public static class DeviceMotionEvent {
        public final Acceleration acceleration = new Acceleration();
        public final Acceleration accelerationIncludingGravity = new Acceleration();
        public final RotationRate rotationRate = new RotationRate();
    }

    private final DeviceMotionEvent mDeviceMotionEvent = new DeviceMotionEvent();
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mLinearAcceleration;
    private Sensor mGyroscope;
    /**
     * Passed straight to registerListener: it starts as the SENSOR_DELAY_GAME constant and holds
     * microseconds once setInterval has been called.
     */
    private int mSamplingPeriodUs = SensorManager.SENSOR_DELAY_GAME;
    /**
     * Tells setInterval whether the listeners must be registered again.
     */
    private boolean mEnabled = false;

    /**
     * Returns false where the device has no accelerometer.
     */
    public boolean init(Activity activity) {
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            return false;
        }
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mLinearAcceleration = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Linear acceleration and the gyroscope are optional; a missing one stays null and enable
        // skips it.
        return mAccelerometer != null;
    }

    public void enable() {
        mEnabled = true;
        // Each sensor that exists is registered with this same listener at the current sampling
        // period.
        for (Sensor sensor : new Sensor[] {mAccelerometer, mLinearAcceleration, mGyroscope}) {
            if (sensor != null) {
                mSensorManager.registerListener(this, sensor, mSamplingPeriodUs);
            }
        }
    }

    public void disable() {
        mEnabled = false;
        // Removes this listener from every sensor in one call.
        mSensorManager.unregisterListener(this);
    }

    /**
     * The interval is in seconds; a listening accelerometer listens again at the new rate.
     */
    public void setInterval(float interval) {
        // Seconds to microseconds: 0.02 gives 20000.
        mSamplingPeriodUs = (int) (interval * MICROSECONDS_PER_SECOND);
        if (mEnabled) {
            // The sampling period is fixed when a listener registers, so the listeners are removed
            // and added again.
            disable();
            enable();
        }
    }

    public DeviceMotionEvent getDeviceMotionEvent() {
        return mDeviceMotionEvent;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For all three sensor types, values holds x, y and z in that order.
        final float[] values = event.values;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                set(mDeviceMotionEvent.accelerationIncludingGravity, values);
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                set(mDeviceMotionEvent.acceleration, values);
                break;
            case Sensor.TYPE_GYROSCOPE:
                // The gyroscope gives radians per second; the rotation rate is in degrees.
                mDeviceMotionEvent.rotationRate.alpha = (float) Math.toDegrees(values[0]);
                mDeviceMotionEvent.rotationRate.beta = (float) Math.toDegrees(values[1]);
                mDeviceMotionEvent.rotationRate.gamma = (float) Math.toDegrees(values[2]);
                break;
            default:
                break;
        }
    }

    private static void set(Acceleration acceleration, float[] values) {
        acceleration.x = values[0];
        acceleration.y = values[1];
        acceleration.z = values[2];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
