package com.android.hbmsvmanager;

import android.os.SystemClock;
import android.util.Log;

/**
 * Scheduled turn-off step. It turns the switch off and, if an ON request is still pending, tries
 * to turn it on again right away, which restarts the cycle.
 */
class HbmSvManager$HbmSvSwitchManager$HbmSvSwitch$1 implements Runnable {
    private static final String TAG = "HbmSvManager";

    final HbmSvManager$HbmSvSwitchManager$HbmSvSwitch mSwitch;

    HbmSvManager$HbmSvSwitchManager$HbmSvSwitch$1(HbmSvManager$HbmSvSwitchManager$HbmSvSwitch hbmSvSwitch) {
        mSwitch = hbmSvSwitch;
    }

    @Override
    public void run() {
        if (HbmSvManager.DEBUG) Log.d(TAG, "Scheduled turn off HBM SV switch");
        final long now = SystemClock.elapsedRealtime();
        mSwitch.turnOff(now);
        if (mSwitch.mRequestStatus) {
            if (HbmSvManager.DEBUG) Log.d(TAG, "Still in request ON status, try next ON");
            mSwitch.tryOn(now);
        }
    }
}
