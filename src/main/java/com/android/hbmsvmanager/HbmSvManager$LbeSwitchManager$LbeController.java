/*
 * Keeps the LBE state of one display in step with ambient light and display modes by voting.
 * mRequestState is indexed by state, and updateCombinedRequest picks the highest state whose slot
 * holds STATE_NORMAL_ON, unless the STATE_OFF slot holds STATE_HIGH_BRIGHTNESS, which forces off.
 * updateLbeState, given an ambient lux value, sets the slots from the lux threshold and from the
 * observer's HBM, HDR and outdoor checks, and it forwards lux to the HAL. setLbeSwitchState sends
 * the chosen state to the HAL only when it differs from the last state sent successfully.
 * startLbeManager lifts the forced off and stopLbeManager sets it.
 */
package com.android.hbmsvmanager;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.google.hardware.pixel.display.IDisplay;

import java.io.PrintWriter;

/**
 * Controls the LBE state of one display through its pixel display HAL service.
 */
class HbmSvManager$LbeSwitchManager$LbeController {
    /**
     * Vote from sources
     */
    public static final int STATE_OFF = 0;
    /**
     * Each state value also indexes mRequestState. In this file the slots hold STATE_OFF or
     * STATE_NORMAL_ON, except the STATE_OFF slot, which may hold STATE_HIGH_BRIGHTNESS to force
     * the combined state off.
     */
    public static final int STATE_NORMAL_ON = 1;
    public static final int STATE_HIGH_BRIGHTNESS = 2;
    public static final int STATE_POWER_SAVE = 3;
    public static final int STATE_HIGH_BRIGHTNESS_ENHANCE = 4;

    final HbmSvManager$LbeSwitchManager mManager;
    final String mHalServiceName;

    /**
     * Position of this display in the light sensor manager's display info list, read in
     * updateLbeState.
     */
    private final int mDisplayInfoIndex;
    private IDisplay mDisplayHalServer;
    /**
     * This is the last combined state chosen, and it is updated even when the HAL call fails.
     * mLbeState changes only after setLbeState returns.
     */
    private byte mPreferredState;
    private byte mLbeState;
    // Request states from all sources
    private final int[] mRequestState;
    /**
     * True while lux is at or above the switch threshold; updateLbeState acts on its edges.
     */
    boolean mRequestLbe;
    // Is LBE supported on this hwbinder
    public boolean mLbeSupported;

    HbmSvManager$LbeSwitchManager$LbeController(HbmSvManager$LbeSwitchManager manager, int displayInfoIndex,
            String halServiceName) {
        mManager = manager;
        mPreferredState = STATE_OFF;
        mLbeState = STATE_OFF;
        mRequestState = new int[STATE_HIGH_BRIGHTNESS_ENHANCE + 1];
        mRequestLbe = false;
        mDisplayInfoIndex = displayInfoIndex;
        mHalServiceName = halServiceName;
        // The HAL is fetched first because getLbeSupported needs it; waitForDeclaredService may
        // block the constructor while it waits.
        mDisplayHalServer = getHalService();
        mLbeSupported = getLbeSupported();
    }

    final void startLbeManager() {
        // Putting NORMAL_ON instead of HIGH_BRIGHTNESS in the STATE_OFF slot lifts the force-off,
        // so the other slots decide the state.
        request((byte) STATE_OFF, STATE_NORMAL_ON);
    }

    final void stopLbeManager() {
        // Forcing off first makes the combined state OFF on the first call, so the slot resets
        // that follow send no further HAL calls. Clearing mRequestLbe lets the next lux at or
        // above the threshold set NORMAL_ON again, but the force-off stays until startLbeManager.
        request((byte) STATE_OFF, STATE_HIGH_BRIGHTNESS);
        request((byte) STATE_NORMAL_ON, STATE_OFF);
        request((byte) STATE_HIGH_BRIGHTNESS, STATE_OFF);
        request((byte) STATE_HIGH_BRIGHTNESS_ENHANCE, STATE_OFF);

        mRequestLbe = false;
    }

    private IDisplay getHalService() {
        IBinder pixelDisplay = ServiceManager.waitForDeclaredService(
                "com.google.hardware.pixel.display.IDisplay/".concat(mHalServiceName));
        IDisplay service = null;
        if (pixelDisplay != null) {
            service = IDisplay.Stub.asInterface(pixelDisplay);
            try {
                pixelDisplay.linkToDeath(new IBinder.DeathRecipient() {
                                @Override
                                public void binderDied() {
                                   // On binder death the service is looked up again, and the
                                   // recursive call registers a new death link. mLbeSupported
                                   // keeps its earlier value.
                                   mDisplayHalServer = getHalService();
                                }
                            }, 0);
            } catch (RemoteException e) {
                Log.e("HbmSvManager", "Unable to register DeathRecipient for pixel display");
            }
        }
        return service;
    }

    private boolean getLbeSupported() {
        boolean lbeSupported = false;
        if (mDisplayHalServer != null) {
            try {
                lbeSupported = mDisplayHalServer.isLbeSupported();
            } catch (RemoteException | UnsupportedOperationException e) {
                Log.e("HbmSvManager", "Failed to call isLbeSupported", e);
            }
        }
        return lbeSupported;
    }

    private void request(byte source, int state) {
        // The source byte is used as an index, so it must be a state from 0 to 4.
        if (source < STATE_OFF || source > STATE_HIGH_BRIGHTNESS_ENHANCE) {
            Log.e("HbmSvManager", "request from invalid state " + source);
            return;
        }

        // Unchanged votes skip both recombination and logging.
        if (mRequestState[source] != state) {
            mRequestState[source] = state;
            updateCombinedRequest();
            Log.i("HbmSvManager", " Request state " + source + " req " + state);
        }
    }

    private void updateCombinedRequest() {
        // First pass to combine requests from all sources
        int newState = STATE_OFF;
        // A STATE_HIGH_BRIGHTNESS value in the STATE_OFF slot, set by stopLbeManager, overrides
        // every other slot.
        if (mRequestState[STATE_OFF] == STATE_HIGH_BRIGHTNESS) {
            newState = STATE_OFF;
        } else {
            // Example: slots {OFF, NORMAL_ON, NORMAL_ON, OFF, OFF} give STATE_HIGH_BRIGHTNESS, the
            // highest slot at NORMAL_ON. If only slot 1 is NORMAL_ON the result is
            // STATE_NORMAL_ON, and if no slot is, the result stays STATE_OFF.
            for (byte i = STATE_HIGH_BRIGHTNESS_ENHANCE; i > STATE_OFF; i--) {
                if (mRequestState[i] == STATE_NORMAL_ON) {
                    newState = i;
                    break;
                }
            }
        }
        // Second pass to decide actions
        if (mPreferredState != newState) {
            mPreferredState = (byte)newState;
            setLbeSwitchState((byte)newState);
        }
    }

    /* Send ambient lux to DPU */
    final void updateAmbientLight(float lux) {
        if(!mLbeSupported){
            return;
        }
        // Lux is rounded before the range check, so 0.4 lux becomes 0 and is rejected, as is any
        // value from 150000 up.
        int ambientLuxInInteger = Math.round(lux);
        if(ambientLuxInInteger <= 0 || ambientLuxInInteger >= 150000){
            Log.e("HbmSvManager", "LbeLux invalidated");
            return;
        }
        if (mDisplayHalServer != null) {
            try {
                mDisplayHalServer.setLbeAmbientLight(ambientLuxInInteger);
                Log.i("HbmSvManager", "LbeLux " + ambientLuxInInteger + " " + mHalServiceName);
            } catch (RemoteException | UnsupportedOperationException e) {
                Log.e("HbmSvManager", "Failed to call setLbeAmbientLight", e);
            }
        }
    }

    private void setLbeSwitchState(byte state) {
        if (mLbeSupported && mDisplayHalServer != null) {
            try {
                // The HAL call is skipped when the state is already set. mLbeState moves only if
                // setLbeState does not throw, so a failed call leaves the old value.
                if (mLbeState != state) {
                    Log.i("HbmSvManager", mHalServiceName + "  setLbeState : " + state);
                    mDisplayHalServer.setLbeState(state);
                    mLbeState = state;
                }
            } catch (RemoteException | UnsupportedOperationException e) {
                Log.e("HbmSvManager", "Failed to call setLbeState", e);
            }
        }
    }

    final void updateLbeState(float ambientLux){
        // Lux equal to the threshold counts as a request.
        final boolean lbeRequest =
                        ambientLux >= mManager.mManager.mLbeLuxSwitchThreshold ? true : false;
        // On the rising edge lux is sent once whatever the display mode. Since mRequestLbe is now
        // true, the block below also runs in the same call and may send it again.
        if (!mRequestLbe && lbeRequest) {
            mRequestLbe = true;
            request((byte) STATE_NORMAL_ON, STATE_NORMAL_ON);
            updateAmbientLight(ambientLux);
        } else if (mRequestLbe && !lbeRequest) {
            // On the falling edge all three slots drop to OFF, so the loop finds no NORMAL_ON slot
            // and the combined state becomes OFF.
            mRequestLbe = false;
            request((byte) STATE_NORMAL_ON, STATE_OFF);
            request((byte) STATE_HIGH_BRIGHTNESS, STATE_OFF);
            request((byte) STATE_HIGH_BRIGHTNESS_ENHANCE, STATE_OFF);
        }

        // While lux stays above the threshold these slots are refreshed on every call. request
        // ignores unchanged values, so only mode changes reach the HAL.
        if (mRequestLbe && lbeRequest) {
            // High brightness state follows the HBM SV mode of this display
            int state = mManager.mManager.mDisplayObserver.isHbmSvMode(
                    ((HbmSvManager$LightSensorManager$DisplayInfo) mManager.mManager.mLightSensorManager.mDisplayInfo.get(mDisplayInfoIndex)).onHbmMode)
                    ? STATE_NORMAL_ON
                    : STATE_OFF;
            request((byte) STATE_HIGH_BRIGHTNESS, state);

            // High brightness enhance follows the outdoor mode
            request((byte) STATE_HIGH_BRIGHTNESS_ENHANCE,
                    mManager.mManager.mDisplayObserver.isOutdoorMode(ambientLux) ? STATE_NORMAL_ON : STATE_OFF);

            // Send ambient lux to DPU at max brightness or in HBM HDR mode
            if (((HbmSvManager$LightSensorManager$DisplayInfo) mManager.mManager.mLightSensorManager.mDisplayInfo.get(mDisplayInfoIndex)).onMaxBrightness
                    ||  mManager.mManager.mDisplayObserver.isHbmHdrMode(
                    ((HbmSvManager$LightSensorManager$DisplayInfo) mManager.mManager.mLightSensorManager.mDisplayInfo.get(mDisplayInfoIndex)).onHbmMode )) {
                updateAmbientLight(ambientLux);
            }
        }
    }

    /**
     * Called upon mManager destroyed, turn LBE disable
     */
    public void onDestroy() {
        // Sets the HAL state directly, bypassing the votes, so mPreferredState keeps its last
        // value.
        setLbeSwitchState((byte)STATE_OFF);
    }

    /**
     * Display current status of the LBE controller
     */
    public void dump(PrintWriter writer) {
        writer.println("mDisplayInfoIndex\uff1d " + mDisplayInfoIndex);
        writer.println("  mLbeSupported= " + mLbeSupported);
        writer.println("  mRequestState[STATE_HIGH_BRIGHTNESS_ENHANCE]= " + mRequestState[STATE_HIGH_BRIGHTNESS_ENHANCE]);
        writer.println("  mRequestState[STATE_POWER_SAVE]= " + mRequestState[STATE_POWER_SAVE]);
        writer.println("  mRequestState[STATE_HIGH_BRIGHTNESS]= " + mRequestState[STATE_HIGH_BRIGHTNESS]);
        writer.println("  mRequestState[STATE_NORMAL_ON]= " + mRequestState[STATE_NORMAL_ON]);
        writer.println("  mLbeState= " + mLbeState);
    }
}
