package com.android.hbmsvmanager;

import android.os.SystemClock;
import android.util.Log;

/**
 * Scheduled retry to turn the HBM SV switch on, using the current elapsed-realtime clock as the
 * attempt time.
 */
class HbmSvManager$HbmSvSwitchManager$HbmSvSwitch$2 implements Runnable {
    private static final String TAG = "HbmSvManager";

    final HbmSvManager$HbmSvSwitchManager$HbmSvSwitch mSwitch;

    HbmSvManager$HbmSvSwitchManager$HbmSvSwitch$2(HbmSvManager$HbmSvSwitchManager$HbmSvSwitch hbmSvSwitch) {
        mSwitch = hbmSvSwitch;
    }

    @Override
    public void run() {
        final long now = SystemClock.elapsedRealtime();
        if (HbmSvManager.DEBUG) Log.d(TAG, "Scheduled retry to turn on HBM SV switch");
        mSwitch.tryOn(now);
    }
}
