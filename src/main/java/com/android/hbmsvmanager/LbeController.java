/*
 * Drives LBE for one display through the display HAL instance named by mHalServiceName. Request
 * slots indexed by LBE state hold ON, OFF or 0. updateCombinedRequest picks the highest-numbered
 * state with an ON request, or NORMAL_OFF while slot 0 holds OFF. setLbeSwitchState then sends the
 * HAL only states that differ from the last one it accepted. updateLbeState turns each lux reading
 * into these requests, using the shared threshold and the display's HBM, outdoor and
 * max-brightness conditions. startLbeManager and stopLbeManager open and close the slot-0 gate.
 */
package com.android.hbmsvmanager;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.google.hardware.pixel.display.IDisplay;

import java.io.PrintWriter;

class LbeController {
    private static final String TAG = "HbmSvManager";

    final LbeSwitchManager lbeSwitchManager;

    // The preferred of combined state to set.
    private byte mPreferredState = 0;

    // Current LBE state
    private byte mLbeState = 0;

    // Whether the display supports LBE
    public boolean mLbeSupported;

    // Request states
    private final static byte STATE_NORMAL_OFF = 0;
    private final static byte STATE_NORMAL_ON = 1;
    public final static byte STATE_HIGH_BRIGHTNESS = 2;
    public final static byte STATE_POWER_SAVE = 3;
    public final static byte STATE_HIGH_BRIGHTNESS_ENHANCE = 4;

    /**
     * Sizes mRequestState so that each state byte can be used directly as a slot index.
     */
    public final static int STATE_MAX_COUNT = 5;

    // Request values
    private final static int REQUEST_STATE_ON = 1;
    /**
     * Callers also pass 0, which clears a slot: it is neither ON nor OFF, so it neither selects a
     * state nor blocks one.
     */
    private final static int REQUEST_STATE_OFF = 2;

    // Upper bound (exclusive) of the lux passed to the display HAL
    private final static int MAX_LIGHT_SENSOR_OUTPUT = 150000;

    // The current request for each source.
    private final int[] mRequestState;
    /**
     * True once lux has reached the threshold and until it drops below it;
     * LbeSwitchManager.isLbeEnabled reports this flag.
     */
    boolean mRequestLbe = false;

    private final IDisplay mDisplayHalServer;
    private final int mDisplayInfoIndex;
    final String mHalServiceName;

    LbeController(LbeSwitchManager switchManager, int index, String halServiceName) {
        lbeSwitchManager = switchManager;
        mRequestState = new int[STATE_MAX_COUNT];
        mDisplayInfoIndex = index;
        mHalServiceName = halServiceName;
        // The HAL must be fetched first, because getLbeSupported queries it and returns false when
        // it is null.
        mDisplayHalServer = getHalService();
        mLbeSupported = getLbeSupported();
    }

    final void startLbeManager() {
        request(STATE_NORMAL_OFF, REQUEST_STATE_ON);
    }

    final void stopLbeManager() {
        // Setting slot 0 to OFF first forces NORMAL_OFF immediately, so clearing the other slots
        // afterwards does not change the combined state again.
        request(STATE_NORMAL_OFF, REQUEST_STATE_OFF);
        request(STATE_NORMAL_ON, 0);
        request(STATE_HIGH_BRIGHTNESS, 0);
        request(STATE_HIGH_BRIGHTNESS_ENHANCE, 0);
        mRequestLbe = false;
    }

    private IDisplay getHalService() {
        IDisplay displayHalServer;
        IBinder binder = ServiceManager.waitForDeclaredService(
                "com.google.hardware.pixel.display.IDisplay/".concat(mHalServiceName));

        // A null binder leaves mDisplayHalServer null, which every HAL-calling method here checks
        // before use.
        if (binder == null)  return null;
        displayHalServer = IDisplay.Stub.asInterface(binder);
        try {
            // The death recipient only logs.
            binder.linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    Log.d(TAG, "binderDied calling!");
                }
            }, 0 /* flags */);
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to register DeathRecipient for pixel display");
        }
        return displayHalServer;
    }

    private boolean getLbeSupported() {
        if (mDisplayHalServer == null) {
            return false;
        }
        try {
            return mDisplayHalServer.isLbeSupported();
        } catch (RemoteException | UnsupportedOperationException e) {
            Log.e(TAG, "Failed to call isLbeSupported", e);
            return false;
        }
    }

    private void request(byte sourceType, int request) {
        // Rejects state bytes outside 0 to 4, because they would index past mRequestState.
        if (sourceType < STATE_NORMAL_OFF || sourceType >= STATE_MAX_COUNT) {
            Log.e(TAG, "request from invalid state " + sourceType);
            return;
        }
        if (mRequestState[sourceType] != request) {
            mRequestState[sourceType] = request;
            updateCombinedRequest();
            Log.i(TAG, " Request state " + sourceType + " req " + request);
        }
    }

    private void updateCombinedRequest() {
        byte preferredState = STATE_NORMAL_OFF;
        // An OFF request on slot 0 keeps every other state disabled
        if (mRequestState[STATE_NORMAL_OFF] != REQUEST_STATE_OFF) {
            // Scans from 4 down to 1 so the highest ON slot wins; for example, slots 1 and 2 ON
            // with slot 4 at 0 gives state 2, STATE_HIGH_BRIGHTNESS.
            for (byte i = STATE_HIGH_BRIGHTNESS_ENHANCE; i > STATE_NORMAL_OFF; i--) {
                if (mRequestState[i] == REQUEST_STATE_ON) {
                    preferredState = i;
                    break;
                }
            }
        }

        // mPreferredState and mLbeState both start at 0, so a first combination of NORMAL_OFF
        // sends nothing to the HAL.
        if (mPreferredState != preferredState) {
            mPreferredState = preferredState;
            setLbeSwitchState(mPreferredState);
        }
    }

    final void updateAmbientLight(float value) {
        if (!mLbeSupported) {
            return;
        }
        int lightBrightness = Math.round(value);
        // Rounding applies before the range check: 0.4 rounds to 0 and 149999.6 rounds to 150000,
        // and both are rejected. Accepted values are 1 to 149999.
        if (lightBrightness <= 0 || lightBrightness >= MAX_LIGHT_SENSOR_OUTPUT) {
            Log.e(TAG, "LbeLux invalidated");
            return;
        }

        if (mDisplayHalServer == null) {
            return;
        }

        try {
            mDisplayHalServer.setLbeAmbientLight(lightBrightness);
            Log.i(TAG,"LbeLux " + lightBrightness + " " + mHalServiceName);
        } catch (RemoteException | UnsupportedOperationException e) {
            Log.e(TAG, "Failed to call setLbeAmbientLight", e);
        }
    }

    private void setLbeSwitchState(byte requestedState) {
        if (!mLbeSupported || mDisplayHalServer == null) {
            return;
        }
        try {
            // mLbeState changes only after setLbeState returns without an exception, so it tracks
            // the last state the HAL accepted.
            if (mLbeState != requestedState) {
                Log.i(TAG, mHalServiceName + "  setLbeState : " + requestedState);
                mDisplayHalServer.setLbeState(requestedState);
                mLbeState = requestedState;
            }
        } catch (RemoteException | UnsupportedOperationException e) {
            Log.e(TAG, "Failed to call setLbeState", e);
        }
    }

    final void updateLbeState(float value) {
        // Lux at or above the threshold counts as in range, and anything below counts as out.
        boolean requestLbeOn =
                value >= lbeSwitchManager.hbmSvManager.mLbeLuxSwitchThreshold;
        // Entering the range sets slot 1 ON and sends the lux right away. Leaving it clears slots
        // 1, 2 and 4 but leaves slot 0 unchanged.
        if (!mRequestLbe && requestLbeOn) {
            mRequestLbe = true;
            request(STATE_NORMAL_ON, REQUEST_STATE_ON);
            updateAmbientLight(value);
        } else if (mRequestLbe && !requestLbeOn) {
            mRequestLbe = false;
            request(STATE_NORMAL_ON, 0);
            request(STATE_HIGH_BRIGHTNESS, 0);
            request(STATE_HIGH_BRIGHTNESS_ENHANCE, 0);
        }
        // While in range, every reading re-evaluates slot 2 from the display's HBM SV mode and
        // slot 4 from outdoor mode. Lux is forwarded only at max brightness or in HBM HDR mode.
        if ((mRequestLbe) && requestLbeOn) {
            request(STATE_HIGH_BRIGHTNESS,
                    lbeSwitchManager.hbmSvManager.mDisplayObserver
                            .isHbmSvMode(lbeSwitchManager.hbmSvManager.mLightSensorManager
                                    .mDisplayInfo.get(mDisplayInfoIndex).onHbmMode) ?
                            REQUEST_STATE_ON :
                            0);
            request(STATE_HIGH_BRIGHTNESS_ENHANCE,
                    lbeSwitchManager.hbmSvManager.mDisplayObserver.isOutdoorMode(value) ?
                            REQUEST_STATE_ON :
                            0);
            if (lbeSwitchManager.hbmSvManager.mLightSensorManager
                    .mDisplayInfo.get(mDisplayInfoIndex).onMaxBrightness
                    || lbeSwitchManager.hbmSvManager.mDisplayObserver
                    .isHbmHdrMode(lbeSwitchManager.hbmSvManager.mLightSensorManager
                            .mDisplayInfo.get(mDisplayInfoIndex).onHbmMode)) {
                updateAmbientLight(value);
            }
        }
    }

    public void onDestroy() {
        // Sends NORMAL_OFF straight to the HAL without touching the request slots or
        // mPreferredState.
        setLbeSwitchState(STATE_NORMAL_OFF);
    }
    public void dump(PrintWriter pw) {
        pw.println("mDisplayInfoIndex＝ "  + mDisplayInfoIndex);
        pw.println("  mLbeSupported= " + mLbeSupported);
        pw.println("  mRequestState[STATE_HIGH_BRIGHTNESS_ENHANCE]= " + mRequestState[STATE_HIGH_BRIGHTNESS_ENHANCE]);
        pw.println("  mRequestState[STATE_POWER_SAVE]= " + mRequestState[STATE_POWER_SAVE]);
        pw.println("  mRequestState[STATE_HIGH_BRIGHTNESS]= " + mRequestState[STATE_HIGH_BRIGHTNESS]);
        pw.println("  mRequestState[STATE_NORMAL_ON]= " + mRequestState[STATE_NORMAL_ON]);
        pw.println("  mLbeState= " + mLbeState);
    }
}
