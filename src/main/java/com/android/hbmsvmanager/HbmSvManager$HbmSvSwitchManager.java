/*
 * Combines HBM SV votes from several request sources into one request and drives the HbmSvSwitch
 * with it; the switch enforces the on-time budget and calls back onHbmSvSwitchOn to set the
 * display HAL state. Each source holds one vote in mRequests, and only a change of the combined
 * vote reaches the switch. The constructor queries HAL support and the current HAL state, then
 * initializes the switch. The handler is shared so the switch can post its turn-off and retry
 * tasks on it.
 */
package com.android.hbmsvmanager;

import android.annotation.IntDef;
import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.google.hardware.pixel.display.IDisplay;

import java.io.PrintWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

final class HbmSvManager$HbmSvSwitchManager {

    /**
     * Vote from sources
     * {@link DISPLAY_REQ_ANY} Any HBM SV status is acceptable
     * {@link DISPLAY_REQ_HBMSV_ON} Request to turn on HBM SV
     * {@link DISPLAY_REQ_HBMSV_OFF} Request to turn off HBM SV
     */
    @IntDef({DISPLAY_REQ_ANY, DISPLAY_REQ_HBMSV_ON, DISPLAY_REQ_HBMSV_OFF})
    @Retention(RetentionPolicy.SOURCE)
    public @interface HbmSvReq {}

    /**
     * The vote request status
     */
    public static final int DISPLAY_REQ_ANY = 0;
    public static final int DISPLAY_REQ_HBMSV_ON = 1;
    public static final int DISPLAY_REQ_HBMSV_OFF = 2;

    /**
     * Declare the source of the vote
     * {@link REQUEST_SRC_AMBIENT_BRIGHTNESS}
     * {@link REQUEST_SRC_LOW_POWER_MODE}
     */
    @IntDef({REQUEST_SRC_AMBIENT_BRIGHTNESS, REQUEST_SRC_LOW_POWER_MODE, REQUEST_SRC_ADAPT_BRIGHTNESS,
             REQUEST_SRC_SCREEN_BRIGHTNESS, REQUEST_SRC_DISPLAY_CHANGED, REQUEST_SRC_SKIN_TEMPERATURE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestSrc {}

    /**
     * Request source type
     */
    public static final int REQUEST_SRC_AMBIENT_BRIGHTNESS = 0;
    public static final int REQUEST_SRC_LOW_POWER_MODE = 1;
    public static final int REQUEST_SRC_ADAPT_BRIGHTNESS = 2;
    public static final int REQUEST_SRC_SCREEN_BRIGHTNESS = 3;
    public static final int REQUEST_SRC_DISPLAY_CHANGED = 4;
    public static final int REQUEST_SRC_SKIN_TEMPERATURE = 5;

    /**
     * Read by the switch for its window and duration settings and for its history file.
     */
    final HbmSvManager mManager;

    // Request: DISPLAY_REQ_ANY DISPLAY_REQ_HBMSV_ON DISPLAY_REQ_HBMSV_OFF
    private final int[] mRequests;
    /**
     * Starts at DISPLAY_REQ_ANY, matching the zero-filled mRequests, so the first vote that
     * changes the combination is forwarded to the switch.
     */
    private int mCombinedRequest;
    // Is HBM supported on this hwbinder
    private final boolean mHbmSupported;
    // Switch that tracks the off-on history and takes the actions
    private HbmSvManager$HbmSvSwitchManager$HbmSvSwitch mHbmSvSwitch;
    private IDisplay mDisplayHalServer;
    Handler mHandler;

    public HbmSvManager$HbmSvSwitchManager(HbmSvManager manager, Context context,
            Handler handler, IDisplay halService) {
        mManager = manager;
        mRequests = new int[REQUEST_SRC_SKIN_TEMPERATURE + 1];
        mCombinedRequest = DISPLAY_REQ_ANY;
        mHbmSvSwitch = new HbmSvManager$HbmSvSwitchManager$HbmSvSwitch(this);
        mHandler = handler;
        mDisplayHalServer = halService;
        // mHandler and mDisplayHalServer must be set before init, because init may post the
        // switch's off task and call onHbmSvSwitchOn. getHbmSvStatus reads mHbmSupported, so
        // support is queried first.
        mHbmSupported = getHbmSupported();
        boolean status = getHbmSvStatus();
        mHbmSvSwitch.init(status);
    }

    /**
     * Source tells manager its vote status request
     */
    public void request(@RequestSrc int source, @HbmSvReq int req) {
        // Without HBM support every vote is dropped, so mCombinedRequest stays ANY and the switch
        // is never asked to turn on.
        if (!mHbmSupported) {
            return;
        }
        // The source is used as an index into mRequests, and the vote value later indexes the
        // states array in dump, so both must stay in range.
        if (source < REQUEST_SRC_AMBIENT_BRIGHTNESS || source > REQUEST_SRC_SKIN_TEMPERATURE) {
            Log.e("HbmSvManager", "request from invalid source " + source + ", req " + req);
            return;
        }
        if (req < DISPLAY_REQ_ANY || req > DISPLAY_REQ_HBMSV_OFF) {
            Log.e("HbmSvManager", "Invalid request " + req + ", from " + source);
            return;
        }
        // Repeating the same vote is a no-op; only a changed vote triggers recombination.
        if (mRequests[source] != req) {
            mRequests[source] = req;
            updateCombinedRequest();
        }
    }

    /**
     * Called upon mManager destroyed, turn hbm sv off
     */
    public void onDestroy() {
        // The switch ignores this if its request status is already off; otherwise it cancels its
        // pending off and retry tasks and turns off if it is on.
        mHbmSvSwitch.request(false);
    }

    /**
     * Informs mHbmSvSwitch that hbm sv parameters have changed
     */
    public void onWindowParamsChange() {
        if (mHbmSupported) {
            mHbmSvSwitch.onWindowParamsChange();
        }
    }

    /**
     * DIsplay current status of the hbm sv controller module
     */
    public void dump(PrintWriter writer) {
        // Indexed by the vote values 0 to 2, which request keeps in range.
        final String[] states = { "ANY", "ON", "OFF" };
        writer.println("  HbmSvSwitchManager:");
        writer.println("    mHbmSupported:" + mHbmSupported);
        writer.println("    mRequests[AMBIENT_BRIGHTNESS]:" + states[mRequests[REQUEST_SRC_AMBIENT_BRIGHTNESS]]);
        writer.println("    mRequests[LOW_POWER]:" + states[mRequests[REQUEST_SRC_LOW_POWER_MODE]]);
        writer.println("    mRequests[ADAPTIVE_BRIGHTNESS]:" + states[mRequests[REQUEST_SRC_ADAPT_BRIGHTNESS]]);
        writer.println("    mRequests[SCREEN_BRIGHTNESS]:" + states[mRequests[REQUEST_SRC_SCREEN_BRIGHTNESS]]);
        writer.println("    mRequests[DISPLAY]:" + states[mRequests[REQUEST_SRC_DISPLAY_CHANGED]]);
        writer.println("    mRequests[SKIN_THERM]:" + states[mRequests[REQUEST_SRC_SKIN_TEMPERATURE]]);
        writer.println("    mCombinedRequest:" + states[mCombinedRequest]);
        mHbmSvSwitch.dump(writer);
    }

    private void updateCombinedRequest() {
        // First pass to combine requests from all sources
        int newRequest = DISPLAY_REQ_ANY;
        for (int r : mRequests) {
            // An OFF vote from any source wins at once; otherwise a single ON vote is enough.
            // Example: votes {ANY, ON, ANY, OFF, ANY, ANY} give OFF, while {ANY, ON, ANY, ANY,
            // ANY, ANY} give ON.
            if (r == DISPLAY_REQ_HBMSV_OFF) {
                newRequest = DISPLAY_REQ_HBMSV_OFF;
                break;
            } else if (r == DISPLAY_REQ_HBMSV_ON) {
                newRequest = DISPLAY_REQ_HBMSV_ON;
            }
        }
        // Second pass to decide actions
        if (mCombinedRequest != newRequest) {
            mCombinedRequest = newRequest;
            switch (mCombinedRequest) {
                case DISPLAY_REQ_HBMSV_ON:
                    mHbmSvSwitch.request(true);
                    break;
                case DISPLAY_REQ_HBMSV_OFF:
                    mHbmSvSwitch.request(false);
                    break;
                // A combined ANY does not call the switch, so the switch keeps its last request;
                // after ON it keeps turning HBM SV on as its budget allows.
                case DISPLAY_REQ_ANY:
                default:
                    break;
            }
        }
    }

    private boolean getHbmSupported() {
        boolean hbmSupported = false;
        // Support is false when there is no HAL or the call throws. It is read only once, in the
        // constructor.
        if (mDisplayHalServer != null) {
            try {
                hbmSupported = mDisplayHalServer.isHbmSupported();
            } catch (RemoteException | UnsupportedOperationException e) {
                Log.e("HbmSvManager", "Failed to call isHbmSupported", e);
            }
        }
        return hbmSupported;
    }

    private boolean getHbmSvStatus() {
        boolean status = false;
        if (mDisplayHalServer != null) {
            if (mHbmSupported) {
                try {
                    byte state = mDisplayHalServer.getHbmState();
                    // 2 is the HBM SV state
                    if (state == 2) {
                        status = true;
                    }
                } catch (RemoteException | UnsupportedOperationException e) {
                    Log.e("HbmSvManager", "Failed to call getHbmState", e);
                }
            }
        }
        return status;
    }

    /**
     * Return true on success, false on failure
     */
    boolean onHbmSvSwitchOn(boolean turnOn) {
        boolean res = false;
        if (mDisplayHalServer != null) {
            if (mHbmSupported) {
                // Up to five attempts are made, 2 ms apart. The break at i == 1 skips the sleep
                // after the last failure, and an interrupted sleep is ignored so the next attempt
                // still runs.
                for (int i = 5; i > 0; i--) {
                    try {
                        if (turnOn) {
                            mDisplayHalServer.setHbmState((byte) 2);
                        } else {
                            mDisplayHalServer.setHbmState((byte) 0);
                        }
                        res = true;
                    } catch (RemoteException | UnsupportedOperationException e) {
                        Log.e("HbmSvManager", "Failed to call setHbmState", e);
                    }
                    if (res || i == 1) {
                        break;
                    }
                    Log.w("HbmSvManager", "Failed to set hbm sv, retry");
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                    }
                }
                if (HbmSvManager.DEBUG) Log.d("HbmSvManager", "set HBM SV " + (turnOn ? "ON" : "OFF") + ", res:" + res);
            }
        }
        // Also false when the HAL is absent or unsupported. The switch treats a false turn-on as a
        // failure and retries later, while its turn-off ignores the result.
        return res;
    }
}
