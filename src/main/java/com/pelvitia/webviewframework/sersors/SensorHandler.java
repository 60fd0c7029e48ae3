/*
 * Reports readings of one requested sensor type to a SensorListener and turns magnetic field
 * readings into a compass heading. The handler registers itself with the system sensor service.
 * For the magnetic field it also registers a second listener on the accelerometer and keeps that
 * sensor's latest reading as gravity. Each event passes through the converter registered for its
 * sensor type, if any, before being handed on. Setup failures go to the same listener as text, so
 * set the listener before startSensor or those messages are lost.
 */
package com.pelvitia.webviewframework.sersors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.pelvitia.webviewframework.Tools;

import java.util.HashMap;

public class SensorHandler implements SensorEventListener {

    private final SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor sensor;
    private SensorListener listener;
    private float[] mGravity;
    private SensorEventListener accelerometerListener;
    /**
     * Keyed by sensor type; only the magnetic field has a converter, so readings of every other
     * type go out unchanged.
     */
    private HashMap<Integer, SensorConverter> converters = new HashMap<>();

    public SensorHandler(Context context) {
        converters.put(Sensor.TYPE_MAGNETIC_FIELD, this::compassConvert);
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setListener(SensorListener listener) {
        this.listener = listener;
    }

    public void startSensor(int sensorType) {
        sensor = sensorManager.getDefaultSensor(sensorType);
        if (sensor == null) {
            callListener(sensorType, "Sensor not exist: " + sensorType);
        } else if (!sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)) {
            callListener(sensorType, "Sensor not enabled: " + sensorType);
        }
        // The compass heading of the magnetic field needs gravity too.
        if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) createAccelerometer();
    }

    public void stopSensor() {
        // Unregisters this handler and the accelerometer listener from every sensor.
        sensorManager.unregisterListener(this);
        if (accelerometerListener != null) sensorManager.unregisterListener(accelerometerListener);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorConverter converter = converters.get(event.sensor.getType());
        float[] values = event.values;
        if (converter != null) values = converter.convert(values);
        callListener(event.sensor.getType(), Tools.convert(values));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // TODO Not used
    }

    private float[] compassConvert(float[] mGeomagnetic) {
        // Until the first accelerometer event arrives, or if the rotation matrix cannot be built,
        // the heading reported is 0.
        if (mGravity != null) {
            float[] R = new float[9];
            float[] I = new float[9];
            float[] remappedR = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float[] orientation = new float[3];

                SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Y, remappedR);
                SensorManager.getOrientation(remappedR, orientation);
                // orientation contains: azimut, pitch and roll
                float azimuth = (float) (Math.toDegrees(orientation[0]) + 360) % 360;
                // getOrientation gives the azimuth in radians between -pi and pi; adding 360
                // degrees and taking the remainder maps it into 0 to 360, e.g. -90 becomes 270.
                return new float[] {azimuth };
            }
        }
        return new float[] {0f};
    }

    private void callListener(int sensorType, String... values) {
        if (listener != null) listener.onSensorChanged(sensorType, values);
    }

    // Keeps each accelerometer reading as the gravity that the compass heading needs.
    private void createAccelerometer() {
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(accelerometerListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Cloned because the system may reuse the event's values array.
                mGravity = event.values.clone();
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {}
        }, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }
}
