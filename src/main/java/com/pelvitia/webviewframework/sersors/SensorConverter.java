/*
 * Transforms one sensor's raw reading array into the values to report.
 */
package com.pelvitia.webviewframework.sersors;

public interface SensorConverter {
    float[] convert(float[] values);
}
