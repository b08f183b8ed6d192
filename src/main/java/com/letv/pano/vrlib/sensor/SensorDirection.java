/*
 * The accelerometer registered in onResume keeps a four-way hold in a volatile field, written on
 * the sensor callback and read by the two getDistance methods wherever drags are handled. destory
 * unregisters; calling onResume again registers once more.
 */
package com.letv.pano.vrlib.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Follows how the device is held, from the accelerometer's gravity reading, and turns screen
 * drags into the device's natural axes. Without an accelerometer it stays upright.
 */
public class SensorDirection implements SensorEventListener {
    /**
     * These values name which way the device's top edge points. TOP_LEFT means gravity reads along
     * +x, as in the views' tilt test.
     */
    private static final int UPRIGHT = 0;
    private static final int TOP_LEFT = 1;
    private static final int UPSIDE_DOWN = 2;
    private static final int TOP_RIGHT = 3;

    private final SensorManager sensorManager;
    private volatile int direction = UPRIGHT;

    public SensorDirection(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void onResume() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void destory() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The reading points away from the ground, along the device axis that is up the most.
        float x = event.values[0];
        float y = event.values[1];
        // The larger of |x| and |y| picks the axis, and a tie goes to the y branch. For example,
        // (9.8, 0) gives TOP_LEFT and (0, -9.8) gives UPSIDE_DOWN. z is not used.
        if (Math.abs(x) > Math.abs(y)) {
            direction = x > 0 ? TOP_LEFT : TOP_RIGHT;
        } else {
            direction = y < 0 ? UPSIDE_DOWN : UPRIGHT;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Together with getDistanceYByDirection this makes a quarter-turn rotation. Held TOP_LEFT, a
     * drag of (100, 40) scrolls as (-100, -40) and maps to x = 40, y = -100.
     */
    public float getDistanceXByDirection(float distanceX, float distanceY) {
        switch (direction) {
            case TOP_LEFT:
                return -distanceY;
            case UPSIDE_DOWN:
                return -distanceX;
            case TOP_RIGHT:
                return distanceY;
            default:
                return distanceX;
        }
    }

    /**
     * The paired case of getDistanceXByDirection. TOP_RIGHT maps (x, y) to (y, -x), and
     * UPSIDE_DOWN negates both.
     */
    public float getDistanceYByDirection(float distanceX, float distanceY) {
        switch (direction) {
            case TOP_LEFT:
                return distanceX;
            case UPSIDE_DOWN:
                return -distanceY;
            case TOP_RIGHT:
                return -distanceX;
            default:
                return distanceY;
        }
    }
}
