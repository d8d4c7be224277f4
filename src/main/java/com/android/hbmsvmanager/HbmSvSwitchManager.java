/*
 * Merges ON, OFF or ANY requests from six source types into one combined request and drives an
 * HbmSvSwitch from that result. The constructor reads HBM support and the current HBM state from
 * the display HAL once. When HBM is unsupported, request and onWindowParamsChange return early and
 * onHbmSvSwitchOn returns false. Each changed request recomputes the combination, and the switch
 * is told only when the combination changes; onHbmSvSwitchOn is the call that writes the SV on or
 * off state to the HAL, with retries.
 */
package com.android.hbmsvmanager;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.google.hardware.pixel.display.IDisplay;

import java.io.PrintWriter;

/**
 * Switch manager that controls HBM SV switch state.
 */
final class HbmSvSwitchManager {

    private static final String TAG = "HbmSvManager";

    // Request type
    final static int AMBIENT_BRIGHTNESS = 0;
    final static int LOW_POWER = 1;
    final static int ADAPTIVE_BRIGHTNESS = 2;
    final static int SCREEN_BRIGHTNESS = 3;
    final static int DISPLAY = 4;
    final static int SKIN_THERM = 5;
    // Number of request types
    final static int MAX_TYPE = 6;

    // Request value
    final static int ANY = 0;
    final static int ON = 1;
    final static int OFF = 2;

    // HBM states passed to the display HAL
    private static final byte HBM_STATE_OFF = 0;
    private static final byte HBM_STATE_SV_ON = 2;

    final HbmSvManager hbmSvManager;
    Handler mHandler;

    // Whether the device supports HbmSv
    private final boolean mHbmSupported;

    private IDisplay mDisplayHalServer;

    // The current request for each source.
    private final int[] mRequests;

    // The compiled request
    private int mCombinedRequest = ANY;

    // HBM SV switch
    private HbmSvSwitch mHbmSvSwitch;

    public HbmSvSwitchManager(HbmSvManager service, Context context, Handler handler, IDisplay displayHalServer) {
        hbmSvManager = service;
        // Indexed by the request-type constants, so it has MAX_TYPE slots; the zero fill starts
        // every source at ANY.
        mRequests = new int[MAX_TYPE];
        mHbmSvSwitch = new HbmSvSwitch(this);
        mHandler = handler;
        mDisplayHalServer = displayHalServer;
        // Order matters here: mDisplayHalServer must be set before getHbmSupported, and
        // mHbmSupported before getHbmSvStatus reads it. The switch then starts from the state the
        // HAL reports.
        mHbmSupported = getHbmSupported();
        boolean hbmSvStatus = getHbmSvStatus();
        mHbmSvSwitch.init(hbmSvStatus);
    }

    /**
     * This method requests a particular monitoring condition.
     * @param sourceType Source type.
     * @param request Desired request.
     */
    public void request(int sourceType, int request) {
        if (!mHbmSupported) {
            return;
        }

        if (sourceType < 0 || sourceType >= MAX_TYPE) {
            Log.e(TAG, "request from invalid source " + sourceType
                    + ", req " + request);
            return;
        }

        // The range check relies on ANY, ON and OFF being 0, 1 and 2; dump also depends on this,
        // since it indexes strRequests by request value.
        if (request < ANY || request > OFF) {
            Log.e(TAG, "Invalid request " + request + ", from " + sourceType);
            return;
        }

        // A repeat of a source's current request returns without recomputing anything.
        if (mRequests[sourceType] != request) {
            mRequests[sourceType] = request;
            updateCombinedRequest();
        }
    }

    public void onDestroy() {
        // Unlike the other entry points, this asks the switch for OFF without checking
        // mHbmSupported.
        mHbmSvSwitch.request(false);
    }

    public void onWindowParamsChange() {
        if (!mHbmSupported) {
            return;
        }
        mHbmSvSwitch.onWindowParamsChange();
    }

    public void dump(final PrintWriter pw) {
        String[] strRequests = {"ANY", "ON", "OFF"};
        pw.println("  HbmSvSwitchManager:");
        pw.println("    mHbmSupported:" + mHbmSupported);
        pw.println("    mRequests[AMBIENT_BRIGHTNESS]:" + strRequests[mRequests[AMBIENT_BRIGHTNESS]]);
        pw.println("    mRequests[LOW_POWER]:" + strRequests[mRequests[LOW_POWER]]);
        pw.println("    mRequests[ADAPTIVE_BRIGHTNESS]:" + strRequests[mRequests[ADAPTIVE_BRIGHTNESS]]);
        pw.println("    mRequests[SCREEN_BRIGHTNESS]:" + strRequests[mRequests[SCREEN_BRIGHTNESS]]);
        pw.println("    mRequests[DISPLAY]:" + strRequests[mRequests[DISPLAY]]);
        pw.println("    mRequests[SKIN_THERM]:" + strRequests[mRequests[SKIN_THERM]]);
        pw.println("    mCombinedRequest:" + strRequests[mCombinedRequest]);
        mHbmSvSwitch.dump(pw);
    }

    /**
     * Any OFF wins at once, otherwise any ON gives ON, otherwise ANY. For example, {ON, ANY, OFF,
     * ...} gives OFF, {ANY, ON, ANY, ...} gives ON, and all ANY gives ANY.
     */
    private void updateCombinedRequest() {
        int combinedRequest = ANY;
        for (int request : mRequests) {
            if (request == OFF) {
                combinedRequest = OFF;
                break;
            }

            if (request == ON) {
                combinedRequest = ON;
            }
        }

        // A change to ANY updates mCombinedRequest but makes no switch call, so the switch keeps
        // its last state.
        if (mCombinedRequest != combinedRequest) {
            mCombinedRequest = combinedRequest;
            if (mCombinedRequest == ON) {
                mHbmSvSwitch.request(true /* request ON state */);
            } else if (mCombinedRequest == OFF) {
                mHbmSvSwitch.request(false /* request OFF state */);
            }
        }
    }

    private boolean getHbmSupported() {
        if (mDisplayHalServer == null) {
            return false;
        }

        try {
            return mDisplayHalServer.isHbmSupported();
        } catch (RemoteException | UnsupportedOperationException e) {
            Log.e(TAG, "Failed to call isHbmSupported", e);
            return false;
        }
    }

    private boolean getHbmSvStatus() {
        if (mDisplayHalServer == null) {
            return false;
        }

        if (!mHbmSupported) {
            return false;
        }

        byte hbmState;
        try {
            hbmState = mDisplayHalServer.getHbmState();
        } catch (RemoteException | UnsupportedOperationException e) {
            Log.e(TAG, "Failed to call getHbmState", e);
            return false;
        }
        // Only HBM_STATE_SV_ON reads as on; any other state byte the HAL returns counts as off.
        return hbmState == HBM_STATE_SV_ON;
    }

    /**
     * Set the HBM State
     *
     * @param toOn Whether turn on the switch.
     * @return Whether the switch state has been successfully turned.
     */
    final boolean onHbmSvSwitchOn(boolean toOn) {
        if (mDisplayHalServer == null) {
            return false;
        }

        if (!mHbmSupported) {
            return false;
        }

        boolean success = false;
        // retries is decremented only after a failure and the loop breaks at zero, so there are at
        // most five HAL calls with a 2 ms sleep between failed ones.
        int retries = 5;

        while (true) {
            try {
                if (toOn) {
                    mDisplayHalServer.setHbmState(HBM_STATE_SV_ON);
                } else {
                    mDisplayHalServer.setHbmState(HBM_STATE_OFF);
                }
                success = true;
            } catch (RemoteException | UnsupportedOperationException e) {
                Log.e(TAG, "Failed to call setHbmState", e);
                success = false;
            }

            if (success || --retries == 0) {
                break;
            }

            Log.w(TAG, "Failed to set hbm sv, retry");
            try {
                // An interrupt only cuts the sleep short; the loop goes on to the next attempt.
                Thread.sleep(2);
            } catch (InterruptedException e) {
            }
        }

        if (HbmSvManager.DEBUG)
            Log.d(TAG, "set HBM SV "
                    + (toOn ? "ON" : "OFF")
                    + ", res:" + success);
        // Reports the outcome of the last attempt only.
        return success;
    }
}
