/*
 * Light sensor listener that replaces the base requery check with an LBE test. It requeries while
 * LBE is on and lux is at or below the shared switch threshold, or while LBE is off and lux is at
 * or above it.
 */
package com.android.hbmsvmanager;

/**
 * Light sensor listener that also checks for possible LBE state changes.
 */
class AmbientBrightnessListener extends LightSensorEventListener {

    final LightSensorManager manager;
    AmbientBrightnessListener(AmbientBrightnessObserver observer, LightSensorManager sensorManager) {
        super(observer);
        manager = sensorManager;
    }

    @Override
    protected boolean checkPossibleHbmSvStatusChange(float value) {
        boolean lbeEnable = ambientObserver.lightSensorManager.
                hbmSvManager.mLbeSwitchManager.isLbeEnabled(ambientObserver.mDisplayConfigIndex);

        // With LBE on, it also requeries while the last filtered value differs from the raw value
        // by the deviation fraction; for deviation 0.1 and value 1000, that means a filtered value
        // of 1100 or more, or 900 or less.
        return (lbeEnable && value <= ambientObserver.lightSensorManager.
                hbmSvManager.mLbeLuxSwitchThreshold)
                || (!lbeEnable && value >= ambientObserver.lightSensorManager.
                hbmSvManager.mLbeLuxSwitchThreshold)
                || (lbeEnable && ((ambientObserver.mLastFilteredData >=
                (1 + ambientObserver.mLightSensorDeviation) * value) || (ambientObserver.mLastFilteredData <=
                (1 - ambientObserver.mLightSensorDeviation) * value)));
    }
 }
