/*
 * Holds mutable per-display state that LightSensorManager updates from callbacks and reads to gate
 * observers.
 */
package com.android.hbmsvmanager;

class DisplayInfo {
    String uniqueId;
    boolean onScreenOn = false;
    int onHbmMode;
    boolean onMaxBrightness = false;
    float adjustedBrightness;

    DisplayInfo(LightSensorManager lightSensorManager) {
    }
}
