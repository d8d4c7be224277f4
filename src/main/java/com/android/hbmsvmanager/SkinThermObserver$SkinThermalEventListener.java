package com.android.hbmsvmanager;

import android.os.IThermalEventListener;
import android.os.Temperature;
import android.util.Log;

final class SkinThermObserver$SkinThermalEventListener extends IThermalEventListener.Stub {
    final SkinThermObserver skinThermObserver;

    SkinThermObserver$SkinThermalEventListener(SkinThermObserver skinThermObserver) {
        this.skinThermObserver = skinThermObserver;
    }

    @Override
    public void notifyThrottling(Temperature temperature) {
        int temperatureStatus = temperature.getStatus();
        // Status 2 or above (moderate throttling or worse) requests mode 2; anything lower
        // requests 0.
        int restrictionMode = temperatureStatus >= 2 ? 2 : 0;
        if (HbmSvManager.DEBUG) {
            if (temperatureStatus >= 2) {
                Log.d("HbmSvManager", "SkinThermalEventListener: notifyThrottling was called , current skin status = " + temperatureStatus + ", temperature = " + temperature.getValue());
            }
        }
        // Uses PowerManager's overall thermal status, not this event's status.
        skinThermObserver.hbmSvManager.mLightSensorManager.onSkinTempWarnOn(skinThermObserver.isDeviceTooHot());
        skinThermObserver.mHandler.post(() -> {
            skinThermObserver.hbmSvManager.mHbmSvSwitchManager.request(5, restrictionMode);
        });
    }
}
