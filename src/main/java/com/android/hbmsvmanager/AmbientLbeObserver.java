/*
 * Runs the inherited light sensor registration for local brightness enhancement on one display. It
 * uses a filter built from the manager's LBE horizon and intercept. Each processed estimate goes
 * to the LBE switch manager for the display index, instead of driving compensation. stopObserve
 * only unregisters and clears the filter, leaving HBM and compensation untouched.
 */
package com.android.hbmsvmanager;

import android.content.Context;
import android.hardware.Sensor;
import android.os.Handler;
import android.util.Log;

import com.android.hbmsvmanager.filter.AmbientFilterFactory;

import java.io.PrintWriter;
import java.util.Optional;

final class AmbientLbeObserver extends AmbientBrightnessObserver {

    final LightSensorManager lightSensorManager;

    public AmbientLbeObserver(LightSensorManager lightSensorManager,
            Context context, Handler handler, int lbeFilterIndex, String sensorName) {
        // The filter comes from the manager's current LBE horizon and intercept, read once at
        // construction.
        super(lightSensorManager, context, handler, lbeFilterIndex, sensorName,
                AmbientFilterFactory.createAmbientFilter("Lbe", lightSensorManager.hbmSvManager.mLbeHorizon,
                        lightSensorManager.hbmSvManager.mLbeIntercept));
        this.lightSensorManager = lightSensorManager;
    }

    public void stopObserve() {
        if (!mRegistered) {
            return;
        }

        if (HbmSvManager.DEBUG) Log.d(LOG_TAG, "Unregister light sensor " + mLightSensor.getName());

        mLightSensorListener.removeCallbacks();
        mSensorManager.unregisterListener(mLightSensorListener);
        mRegistered = false;
        mAmbientFilter.clear();
    }

    public void dump(final PrintWriter pw) {
        pw.println("    AmbientLbeObserver:");
        pw.println("      mLastFilteredData: " + mLastFilteredData);
    }

    /**
     * This override is also what the inherited onLuxThresholdsChange and onHbmModeChange reach, so
     * those triggers update the LBE state too.
     */
    void processSensorData(long timeInMillis) {

        mLastFilteredData = mAmbientFilter.getEstimate(timeInMillis);
        lightSensorManager.hbmSvManager.mLbeSwitchManager.updateLbeState(mDisplayConfigIndex,
                mLastFilteredData);

        Log.d(LOG_TAG, "Ambient sensor :  " +
                Optional.ofNullable(mLightSensor).map(Sensor::getName).orElse("Not available") +
                " update Lux : " + mLastFilteredData);
    }

    /**
     * Gives a filter estimate for a given time without passing it to the LBE switch manager.
     */
    final float getLbeFilterSensorData(long timeInMillis) {
        return mAmbientFilter.getEstimate(timeInMillis);
    }
}
