/*
 * Holds one display's configured unique ID, sensor name and HAL service name.
 */
package com.android.hbmsvmanager;

class DisplayConfig {
    String uniqueId;
    String sensorName;
    String halServiceName;

    DisplayConfig(LightSensorManager lightSensorManager) {
    }
}
