/*
 * Checks Device and a few layout queries against Robolectric's shadows of the connectivity,
 * sensor, vibrator and battery services. setUp registers three motion sensors with the sensor
 * manager before the game starts, then fetches the Device from the layout by reflection. Each test
 * calls Device's private JNI methods through the device helper, and tearDown destroys the game.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Sensors built by the shadow; setUp adds them to the sensor manager, where enabling the
     * accelerometer registers one listener for all three.
     */
    private final Sensor mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor mLinearAcceleration = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
    private final Sensor mGyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    private ShadowSensorManager mSensors;
    private TestGame mGame;
    private Device mDevice;

    @Before
    public void setUp() throws Exception {
        mSensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        mSensors.addSensor(mAccelerometer);
        mSensors.addSensor(mLinearAcceleration);
        mSensors.addSensor(mGyroscope);
        mGame = TestGame.started();
        mDevice = (Device) TestGame.call(mGame.layout, "getDevice");
    }

    @After
    public void tearDown() {
        mGame.destroy();
    }

    /**
     * Invokes a Device method by name and argument count through TestGame.call; primitive results
     * come back boxed.
     */
    private Object device(String method, Object... args) {
        return TestGame.call(mDevice, method, args);
    }

    private Vibrator vibrator() {
        return (Vibrator) mGame.activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * A battery-changed broadcast whose reported level is level divided by scale, so 30 of 60
     * gives 0.5.
     */
    private static Intent battery(int level, int scale) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale);
    }

    @Test
    public void deviceServices() {
        ConnectivityManager connectivity = (ConnectivityManager) mGame.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active Wi-Fi connection maps to NETWORK_TYPE_LAN, and no active network maps to
        // NETWORK_TYPE_NONE.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(Device.NETWORK_TYPE_LAN, device("getNetworkTypeJNI"));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(Device.NETWORK_TYPE_NONE, device("getNetworkTypeJNI"));

        // The keep-screen-on flag is set through the main looper, hence the idle before the view
        // is checked.
        device("setKeepScreenOnJNI", true);
        mGame.idle();
        assertTrue(mGame.view.getKeepScreenOn());

        // DPI is the density times 160, truncated to an int.
        assertEquals((int) (160 * mGame.activity.getResources().getDisplayMetrics().density), device("getDPIJNI"));
        assertEquals(Build.MODEL, device("getDeviceModelJNI"));
        assertEquals(0, device("getDeviceRotationJNI"));

        // The broadcast reaches the receiver registered at start only once the looper runs.
        mGame.activity.sendBroadcast(battery(30, 60));
        mGame.idle();
        assertEquals(0.5f, (Float) device("getBatteryLevelJNI"), 0.0001f);

        // The duration is in seconds: 0.5 becomes 500 ms.
        device("vibrateJNI", 0.5f);
        assertEquals(500, shadowOf(vibrator()).getMilliseconds());
        // The caller's timings get a leading 0, so 100, 200, 300 becomes 0, 100, 200, 300; -1
        // means no repeat.
        device("vibrateWithPatternJNI", new int[] {100, 200, 300}, -1);
        assertArrayEquals(new long[] {0, 100, 200, 300}, shadowOf(vibrator()).getPattern());
        // The shadow also records the waveform's segments; amplitude 0 is off and -1 is
        // VibrationEffect's default amplitude.
        List<StepSegment> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        float[] amplitudes = new float[segments.size()];
        for (int i = 0; i < amplitudes.length; i++) {
            amplitudes[i] = segments.get(i).getAmplitude();
        }
        // As in the pre-O pattern, the first of the caller's entries vibrates.
        assertArrayEquals(new float[] {0, -1, 0, -1}, amplitudes, 0);

        assertEquals(Build.VERSION.SDK_INT, TestGame.call(mGame.layout, "getSDKVersionJNI"));
        assertEquals(Build.VERSION.RELEASE, TestGame.call(mGame.layout, "getSystemVersionJNI"));
        assertEquals(Locale.getDefault().getLanguage(), TestGame.call(mGame.layout, "getCurrentLanguageJNI"));
        // The writable path ends with a slash.
        assertEquals(mGame.activity.getFilesDir() + "/superbrain/writablePath/", TestGame.call(mGame.layout, "getCocos2dxWritablePathJNI"));
        // openURLJNI returns true and starts an activity whose data is the URL.
        assertEquals(true, TestGame.call(mGame.layout, "openURLJNI", "https://localhost/help"));
        assertEquals("https://localhost/help", shadowOf(mGame.activity).getNextStartedActivity().getDataString());
        assertNotNull(mGame.layout.getAvailableMemory());
    }

    @Test
    public void accelerometerGivesMotionValues() {
        // Enabling registers a single listener, the first one in the manager, for all three
        // sensors.
        device("enableAccelerometerJNI");
        device("setAccelerometerIntervalJNI", 0.05f);
        SensorEventListener listener = mSensors.getListeners().get(0);
        for (Sensor sensor : new Sensor[] {mAccelerometer, mLinearAcceleration, mGyroscope}) {
            assertTrue(mSensors.hasListener(listener, sensor));
        }

        // The nine values are linear acceleration, then acceleration with gravity, then rotation
        // rates turned to degrees; for example, PI rad/s becomes 180.
        mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(mAccelerometer, new float[] {1, 2, 9.8f}).build());
        mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(mLinearAcceleration, new float[] {0.5f, 0.25f, 0}).build());
        mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(mGyroscope, new float[] {(float) Math.PI, 0, 1}).build());
        assertArrayEquals(new float[] {0.5f, 0.25f, 0, 1, 2, 9.8f, 180, 0, (float) Math.toDegrees(1)},
                (float[]) device("getDeviceMotionValueJNI"), 0.001f);

        // Disabling unregisters the listener from every sensor.
        device("disableAccelerometerJNI");
        assertTrue(mSensors.getListeners().isEmpty());
    }

    @Test
    public void batteryLevelKeptWithoutIntent() {
        // A null intent keeps the last level, so 3 of 4 stays 0.75 in the static sBatteryLevel.
        BatteryReceiver receiver = new BatteryReceiver();
        receiver.setBatteryLevelByIntent(battery(3, 4));
        receiver.setBatteryLevelByIntent(null);
        assertEquals(0.75f, BatteryReceiver.sBatteryLevel, 0.0001f);
    }

    @Test
    public void pauseStopsTheAccelerometerAndResumeStartsItAgain() {
        // Pause unregisters the enabled accelerometer, and resume registers it again.
        device("enableAccelerometerJNI");
        mGame.controller.pause();
        assertTrue(mSensors.getListeners().isEmpty());
        mGame.controller.resume();
        assertTrue(mSensors.hasListener(mSensors.getListeners().get(0), mAccelerometer));
    }

    @Test
    public void emptyOrAllZeroPatternCancels() {
        // Each round starts a real vibration first so that the cancel can be seen; both an empty
        // pattern and one of all-zero durations must cancel.
        for (int[] pattern : new int[][] {{}, {0, 0}}) {
            ShadowVibrator.reset();
            device("vibrateWithPatternJNI", new int[] {100, 200}, -1);
            device("vibrateWithPatternJNI", pattern, -1);
            assertTrue(shadowOf(vibrator()).isCancelled());
        }
    }
}
