/*
 * Watches one display's ambient light sensor and uses the filtered lux to start and stop shadow
 * compensation, and to turn high brightness mode off on stop. startObserve registers the listener
 * for the chosen sensor, and stopObserve unregisters it and clears the filter. processSensorData
 * reads the filter's estimate and compares it with the manager's enter and exit lux levels. The
 * mRegistered flag makes start and stop safe to repeat. The subclass used for local brightness
 * enhancement reuses the registration and overrides stop, dump and processing.
 */
package com.android.hbmsvmanager;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.hbmsvmanager.filter.AmbientFilter;
import com.android.hbmsvmanager.filter.AmbientFilterFactory;

import java.io.PrintWriter;
import java.util.List;

class AmbientBrightnessObserver {

    static final String LOG_TAG = "HbmSvManager";

    final LightSensorManager lightSensorManager;

    private String mSensorName;
    /**
     * True only between a successful startObserve and the next stopObserve; both methods return
     * early on the other state.
     */
    protected boolean mRegistered;
    protected int mDisplayConfigIndex;
    protected final SensorManager mSensorManager;
    protected final AmbientFilter mAmbientFilter;
    protected final Sensor mLightSensor;
    protected final float mLightSensorDeviation;
    protected LightSensorEventListener mLightSensorListener;
    /**
     * True from the compensation start call until its stop call, so that start and stop are each
     * sent once per crossing.
     */
    boolean mRequestShadowComp;
    /**
     * Filter estimate from the latest processSensorData call, kept for dump.
     */
    float mLastFilteredData;

    /**
     * Builds its filter from resources and uses a LightSensorEventListener. lightSensorManager
     * must be assigned before getSensor runs, because getSensor reads the manager's context.
     */
    public AmbientBrightnessObserver(LightSensorManager lightSensorManager,
            Context context, Handler handler, int brightnessCurveIndex, String sensorName) {
        this.lightSensorManager = lightSensorManager;
        mDisplayConfigIndex = brightnessCurveIndex;
        mSensorManager = context.getSystemService(SensorManager.class);
        Resources resources = context.getResources();
        mLightSensorDeviation =
                resources.getFloat(R.dimen.config_LightSensor_Deviation);
        mAmbientFilter = AmbientFilterFactory.createBrightnessFilter(LOG_TAG, resources);
        mSensorName = sensorName;
        mLightSensor = getSensor();
        mLightSensorListener = new LightSensorEventListener(this);
    }

    /**
     * Takes a filter from the caller and uses an AmbientBrightnessListener bound to the manager.
     * The subclass takes this path.
     */
    public AmbientBrightnessObserver(LightSensorManager lightSensorManager,
            Context context, Handler handler, int brightnessCurveIndex, String sensorName,
            AmbientFilter lightSensorFilter) {
        this.lightSensorManager = lightSensorManager;
        mDisplayConfigIndex = brightnessCurveIndex;
        mSensorManager = context.getSystemService(SensorManager.class);
        mLightSensorDeviation =
                context.getResources().getFloat(R.dimen.config_LightSensor_Deviation);
        mAmbientFilter = lightSensorFilter;
        mSensorName = sensorName;
        mLightSensor = getSensor();
        mLightSensorListener = new AmbientBrightnessListener(this, lightSensorManager);
    }

    public void startObserve() {
        if (mRegistered) {
            return;
        }

        if (HbmSvManager.DEBUG) Log.d(LOG_TAG, "Register light sensor");

        // A null sensor means getSensor found neither a configured match nor a default light
        // sensor, so mRegistered stays false and a later call tries again.
        if (mLightSensor == null) {
            Log.e(LOG_TAG, "Light sensor not available");
            return;
        }

        if (HbmSvManager.DEBUG) Log.d(LOG_TAG, "Ambient sensor info : " + mLightSensor +
                " Panel index : " + mDisplayConfigIndex + " halService name : "
                + lightSensorManager.hbmSvManager.mLbeSwitchManager.getHalServicesName(mDisplayConfigIndex));

        // Requests a 250000 microsecond (250 ms) sampling period and delivers events on the
        // manager's handler.
        mSensorManager.registerListener(mLightSensorListener, mLightSensor,
                250000, this.lightSensorManager.mHandler);
        mRegistered = true;
    }

    /**
     * Besides unregistering, this sends an OFF request for ambient brightness to the HBM switch
     * manager and stops compensation. Clearing mRequestShadowComp lets the next processSensorData
     * after a restart send start again.
     */
    public void stopObserve() {
        if (!mRegistered) {
            return;
        }

        if (HbmSvManager.DEBUG) Log.d(LOG_TAG, "Unregister light sensor " + mLightSensor.getName());

        mLightSensorListener.removeCallbacks();
        mSensorManager.unregisterListener(mLightSensorListener);
        mRegistered = false;
        mAmbientFilter.clear();

        // Request hbm mode disable.
        lightSensorManager.hbmSvManager.mHbmSvSwitchManager.request(HbmSvSwitchManager.AMBIENT_BRIGHTNESS, HbmSvSwitchManager.OFF);

        // Request compensation stop
        mRequestShadowComp = false;
        lightSensorManager.hbmSvManager.mCompensationManager.stop();
    }

    /**
     * Both triggers re-run the same evaluation at the current elapsedRealtime, so changed
     * thresholds or HBM state apply straight away.
     */
    public void onLuxThresholdsChange() {
        long time = SystemClock.elapsedRealtime();
        processSensorData(time);
    }

    public void onHbmModeChange() {
        long time = SystemClock.elapsedRealtime();
        processSensorData(time);
    }

    public void dump(final PrintWriter pw) {
        pw.println("    AmbientBrightnessObserver:");
        pw.println("      mLightSensor: " + mLightSensor);
        pw.println("      mRegistered: " + mRegistered);
        pw.println("      mRequestShadowComp: " + mRequestShadowComp);
        pw.println("      mLastFilteredData: " + mLastFilteredData);
        mLightSensorListener.dump(pw);
    }

    /**
     * Hysteresis between mLuxEnter and mLuxExit: with an enter level of 5000 and an exit level of
     * 4000, an estimate of 5200 starts compensation. A later 4500 changes nothing, and 3900 stops
     * it.
     */
    void processSensorData(long timeInMillis) {

        mLastFilteredData = mAmbientFilter.getEstimate(timeInMillis);

        // Request compensation start/stop
        if (!mRequestShadowComp && (mLastFilteredData >=
                lightSensorManager.hbmSvManager.mLuxEnter)) {
            mRequestShadowComp = true;
            lightSensorManager.hbmSvManager.mCompensationManager.start();
        } else if (mRequestShadowComp && (mLastFilteredData <=
                lightSensorManager.hbmSvManager.mLuxExit)) {
            mRequestShadowComp = false;
            lightSensorManager.hbmSvManager.mCompensationManager.stop();
        }

        // Scale shadow level
        if (mRequestShadowComp) {
            // The shadow level is scaled from the listener's last raw reading, not from the
            // filtered estimate.
            float in = mLightSensorListener.getLastSensorData();
            lightSensorManager.hbmSvManager.mCompensationManager.onAmbientBrightnessChanged(in);
        }
    }

    /**
     * Looks for a sensor whose string type equals the configured type and whose name equals
     * mSensorName. When the configured type is empty, the name is null or nothing matches, it
     * falls back to the default TYPE_LIGHT sensor, which can itself be null.
     */
    public Sensor getSensor() {
        Sensor sensor = null;

        String sensorStringType = lightSensorManager.mContext.getResources().getString(
                R.string.config_hbmSvLightSensorType);

        String name = mSensorName;
        if (!TextUtils.isEmpty(sensorStringType) && name != null) {
            List<Sensor> list;
            list = mSensorManager.getSensorList(Sensor.TYPE_ALL);

            for (Sensor candidate : list) {
                if (sensorStringType.equals(candidate.getStringType()) &&
                            name.equals(candidate.getName())) {
                    sensor = candidate;
                    break;
                }
            }
        }
        if (sensor == null) {
            sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }
        return sensor;
    }
}
