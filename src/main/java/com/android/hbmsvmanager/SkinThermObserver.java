/*
 * Subscribes to skin temperature throttling events from the system thermal service and turns them
 * into SKIN_THERM requests on HbmSvManager's switch manager, while telling the light sensor
 * manager whether the device as a whole is too hot. startObserve looks up the service and
 * registers a SkinThermalEventListener, and stopObserve unregisters it and drops both references;
 * mStarted keeps these calls from repeating. Throttling callbacks arrive on a binder thread, and
 * the switch request is posted to mHandler. getCurrentTemperature reads one named sensor and is
 * polled by ThermalCompensationManager.
 */
package com.android.hbmsvmanager;

import android.content.Context;
import android.os.Handler;
import android.os.IThermalEventListener;
import android.os.IThermalService;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.Temperature;
import android.util.Log;

import java.io.PrintWriter;

final class SkinThermObserver {
    final HbmSvManager hbmSvManager;
    final Handler mHandler;
    private IThermalService mThermalService;
    private boolean mStarted;
    private final Context mContext;
    private SkinThermalEventListener mSkinThermalEventListener;

    public SkinThermObserver(HbmSvManager hbmSvManager, Context context, Handler handler) {
        this.hbmSvManager = hbmSvManager;
        mHandler = handler;
        mContext = context;
    }

    public void startObserve() {
        if (mStarted) {
            if (HbmSvManager.DEBUG) {
                Log.d(HbmSvManager.TAG, "Skin thermal observer already started");
            }
            return;
        }
        // The service is looked up again on every start and is not kept across a stop.
        mThermalService = IThermalService.Stub.asInterface(ServiceManager.getService(Context.THERMAL_SERVICE));
        // Returning here leaves mStarted false and sends no switch request, so a later
        // startObserve retries the lookup.
        if (mThermalService == null) {
            Log.e(HbmSvManager.TAG, "Could not observe skin thermal event. Service not available");
            return;
        }
        mSkinThermalEventListener = new SkinThermalEventListener(this);
        try {
            mThermalService.registerThermalEventListenerWithType(mSkinThermalEventListener, Temperature.TYPE_SKIN);
            mStarted = true;
        } catch (RemoteException e) {
            Log.e(HbmSvManager.TAG, "Failed to register skin thermal event listener");
            // On failure the SKIN_THERM source is set to OFF, and mStarted stays false so another
            // start can retry the registration.
            hbmSvManager.mHbmSvSwitchManager.request(HbmSvSwitchManager.SKIN_THERM, HbmSvSwitchManager.OFF);
        }
    }

    public void stopObserve() {
        if (!mStarted) {
            Log.d(HbmSvManager.TAG, "Skin thermal observer not started");
            return;
        }
        try {
            // mStarted is cleared with the service and listener references, even if unregistering
            // fails, so a later start registers again.
            mThermalService.unregisterThermalEventListener(mSkinThermalEventListener);
        } catch (RemoteException e) {
            Log.e(HbmSvManager.TAG, "Failed to unregister skin thermal event listener");
        }
        mStarted = false;
        mThermalService = null;
        mSkinThermalEventListener = null;
    }

    public void dump(PrintWriter printWriter) {
        printWriter.println("  SkinThermObserver:");
        printWriter.println("    mStarted: " + mStarted);
        if (mThermalService != null) {
            printWriter.println("    ThermalService avalaible");
        } else {
            printWriter.println("    ThermalService not avalaible");
        }
    }

    public boolean isDeviceTooHot() {
        // Uses the device-wide thermal status from PowerManager, not the reading of any single
        // sensor; MODERATE or higher counts as too hot.
        return mContext.getSystemService(PowerManager.class).getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_MODERATE;
    }

    public float getCurrentTemperature() {
        // Float.MIN_VALUE is the smallest positive float, not the most negative one. It is
        // returned unchanged when the service is missing, the query throws, or no sensor has the
        // expected name.
        float temp = Float.MIN_VALUE;
        if (mThermalService != null) {
            try {
                for (Temperature temperature : mThermalService.getCurrentTemperatures()) {
                    // If several entries share this name, the last one wins. The value is negated,
                    // so a reading of 3.5 becomes -3.5.
                    if (temperature.getName().equals("INNER-DISPLAY-DIFF")) {
                        temp = temperature.getValue() * -1.0f;
                    }
                }
                return temp;
            } catch (Exception e) {
                e.printStackTrace();
                return temp;
            }
        } else {
            return temp;
        }
    }

    static final class SkinThermalEventListener extends IThermalEventListener.Stub {
        final SkinThermObserver skinThermObserver;

        SkinThermalEventListener(SkinThermObserver skinThermObserver) {
            this.skinThermObserver = skinThermObserver;
        }

        @Override
        public void notifyThrottling(Temperature temperature) {
            int temperatureStatus = temperature.getStatus();
            // Moderate throttling or worse requests OFF; anything lower requests ANY.
            int restrictionMode = temperatureStatus >= Temperature.THROTTLING_MODERATE ? HbmSvSwitchManager.OFF : HbmSvSwitchManager.ANY;
            if (HbmSvManager.DEBUG) {
                if (temperatureStatus >= Temperature.THROTTLING_MODERATE) {
                    Log.d(HbmSvManager.TAG, "SkinThermalEventListener: notifyThrottling was called , current skin status = " + temperatureStatus + ", temperature = " + temperature.getValue());
                }
            }
            // This call runs directly on the binder thread that delivered the event, while the
            // switch request below is posted to the handler.
            skinThermObserver.hbmSvManager.mLightSensorManager.onSkinTempWarnOn(skinThermObserver.isDeviceTooHot());
            skinThermObserver.mHandler.post(() -> {
                skinThermObserver.hbmSvManager.mHbmSvSwitchManager.request(HbmSvSwitchManager.SKIN_THERM, restrictionMode);
            });
        }
    }
}
