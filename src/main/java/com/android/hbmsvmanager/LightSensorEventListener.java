/*
 * Feeds each light sensor event into the observer's ambient filter and has the observer process
 * the data right away. While checkPossibleHbmSvStatusChange holds for the latest raw value, it
 * reprocesses every 250 ms on the light sensor manager's handler. Each new event removes the
 * pending requery before posting another, so at most one requery from this listener is queued.
 */
package com.android.hbmsvmanager;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

import java.io.PrintWriter;

class LightSensorEventListener implements SensorEventListener {
    // Delay before the filtered sensor data is processed again
    private static final long REQUERY_DELAY_MILLIS = 250L;

    final AmbientBrightnessObserver ambientObserver;
    Runnable mRequeryFilterRunnable;

    float mLastSensorData;

    LightSensorEventListener(AmbientBrightnessObserver observer) {
        ambientObserver = observer;

        mRequeryFilterRunnable = new Runnable() {
            @Override
            public void run() {
                final long time = SystemClock.elapsedRealtime();
                ambientObserver.processSensorData(time);
                // Rechecks the stored raw value, not a new reading, so the chain ends only when
                // the check fails, a new event arrives or removeCallbacks runs.
                if (checkPossibleHbmSvStatusChange(mLastSensorData)) {
                    ambientObserver.lightSensorManager
                            .mHandler.postDelayed(mRequeryFilterRunnable,
                            REQUERY_DELAY_MILLIS);
                }
            }
        };
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For a light sensor, values[0] carries the ambient light level in lux.
        mLastSensorData = event.values[0];

        final long time = SystemClock.elapsedRealtime();
        ambientObserver.mAmbientFilter.addValue(time, mLastSensorData);

        ambientObserver.lightSensorManager
                .mHandler.removeCallbacks(mRequeryFilterRunnable);
        ambientObserver.processSensorData(time);
        if (checkPossibleHbmSvStatusChange(mLastSensorData)) {
            ambientObserver.lightSensorManager
                    .mHandler.postDelayed(mRequeryFilterRunnable,
                            REQUERY_DELAY_MILLIS);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    public void removeCallbacks() {
        ambientObserver.lightSensorManager
                .mHandler.removeCallbacks(mRequeryFilterRunnable);
    }

    public float getLastSensorData() {
        return mLastSensorData;
    }

    public void dump(PrintWriter pw) {
        pw.println("      LightSensorListener:");
        pw.println("        mLastSensorData: " + mLastSensorData);
    }

    protected boolean checkPossibleHbmSvStatusChange(float value) {
        // && binds tighter than ||: with shadow compensation requested, the check holds at or
        // below mLuxExit, and otherwise at or above mLuxEnter.
        return ambientObserver.mRequestShadowComp
                && value <= ambientObserver.lightSensorManager
                    .hbmSvManager.mLuxExit
                || !ambientObserver.mRequestShadowComp
                && value >= ambientObserver.lightSensorManager
                    .hbmSvManager.mLuxEnter;
    }
}
