/*
 * Receives a sensor type with either its readings or an error message.
 */
package com.pelvitia.webviewframework.sersors;

public interface SensorListener {
    void onSensorChanged(int type, String... values);
}
