/*
 * Watches display add, remove, change and brightness events on the given handler and passes each
 * display's screen-on state, high-brightness mode, at-max flag and adjusted brightness to the
 * light sensor manager held by the owning HbmSvManager. startObserve and stopObserve use mStarted
 * so the listener is registered or unregistered once, however often they are called. A display is
 * handled only when the light sensor manager maps its unique id to a non-negative config index.
 * When LBE is enabled for a display at max brightness, a change event also pushes that display's
 * filtered lux to the LBE switch manager.
 */
package com.android.hbmsvmanager;

import android.content.Context;
import android.hardware.display.BrightnessInfo;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;

import java.io.PrintWriter;

final class DisplayObserver implements DisplayManager.DisplayListener {

    private static final String TAG = "HbmSvManager";

    /**
     * True from startObserve until stopObserve; keeps this listener registered at most once.
     */
    private boolean mStarted;
    private final DisplayManager mDisplayManager;
    private final PowerManager mPowerManager;
    private final Handler mHandler;
    private final float mScreenBrightnessThreshold;
    final HbmSvManager hbmSvManager;

    DisplayObserver(HbmSvManager manager, Context context, Handler handler) {
        hbmSvManager = manager;

        // Fraction of the display's brightness maximum at or above which isBrightnessOnMax reports
        // true.
        mScreenBrightnessThreshold = 0.972549f;
        mPowerManager = context.getSystemService(PowerManager.class);
        mDisplayManager = context.getSystemService(DisplayManager.class);
        mHandler = handler;
    }

    public void startObserve() {
        if (!mStarted) {
            mStarted = true;
            // HBM mode and brightness changes arrive only as brightness events.
            mDisplayManager.registerDisplayListener(this, mHandler,
                    DisplayManager.EVENT_FLAG_DISPLAY_ADDED | DisplayManager.EVENT_FLAG_DISPLAY_REMOVED
                    | DisplayManager.EVENT_FLAG_DISPLAY_CHANGED | DisplayManager.EVENT_FLAG_DISPLAY_BRIGHTNESS
                    | DisplayManager.EVENT_FLAG_DISPLAY_CONNECTION_CHANGED);
        }
    }

    public void stopObserve() {
        if (mStarted) {
            mStarted = false;
            mDisplayManager.unregisterDisplayListener(this);
        }
    }

    public BrightnessInfo getBrightnessInfo(Display display) {
        // A null display yields null, which onDisplayChanged and dump treat as having no
        // brightness data.
        return display != null ? display.getBrightnessInfo() : null;
    }

    public boolean isScreenOn(Display display) {
        // Both checks must hold, so a display whose state is anything but off still reads as off
        // while the power manager reports the device non-interactive.
        return display.getState() != Display.STATE_OFF && mPowerManager.isInteractive();
    }

    public boolean isBrightnessOnMax(BrightnessInfo brightnessInfo) {
        // Inclusive compare against a scaled maximum: with brightnessMaximum 1.0 the cutoff is
        // 0.972549, so adjusted 0.98 counts as max and 0.95 does not.
        return brightnessInfo.adjustedBrightness >= (mScreenBrightnessThreshold * brightnessInfo.brightnessMaximum);
    }

    public void updateDisplayScreenStatus() {
        // Uses the category that includes disabled displays, so every listed display with a config
        // entry gets its screen state refreshed.
        Display[] displays = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_ALL_INCLUDING_DISABLED);
        for (Display display : displays) {
            String displayUniqueId = display.getUniqueId();
            int displayIndex = this.hbmSvManager.mLightSensorManager.getDisplayUniqueIdConfigIndex(displayUniqueId);
            // A negative index means the unique id has no config entry; that display is logged and
            // skipped.
            if (displayIndex < 0) {
                Log.d(TAG, "HbmSvManager NOT support the display uniqueId");
            } else {
                this.hbmSvManager.mLightSensorManager.onScreenOn(displayIndex, isScreenOn(display));
            }
        }
    }

    public void dump(PrintWriter pw) {
        pw.println("  DisplayObserver:");
        pw.println("    mStarted:" + mStarted);
        // Without a category argument, so the dump can list fewer displays than
        // updateDisplayScreenStatus walks.
        Display[] displays = this.mDisplayManager.getDisplays();
        for (Display display : displays) {
            BrightnessInfo brightnessInfo = getBrightnessInfo(display);
            pw.println("    Display: " + display.getUniqueId());
            pw.println("        ScreenOn: " + isScreenOn(display));
            // Displays without brightness info print only their id and screen state.
            if (brightnessInfo == null) {
                continue;
            }
            pw.println("        mHBMMode: " + brightnessInfo.highBrightnessMode);
            pw.println("        Brightness Max: " + brightnessInfo.brightnessMaximum);
            pw.println("        adjustedBrightness: " + brightnessInfo.adjustedBrightness);
            pw.println("        isOnBrightnessMax: " + isBrightnessOnMax(brightnessInfo));
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        // The removed display is no longer known by id, so every remaining display's screen state
        // is refreshed.
        updateDisplayScreenStatus();
    }

    @Override
    public void onDisplayChanged(int displayId) {
        String displayUniqueId;
        Display display = this.mDisplayManager.getDisplay(displayId);
        // A null display means the id is no longer known; nothing is updated.
        if (display == null) {
            return;
        }
        displayUniqueId = display.getUniqueId();
        BrightnessInfo brightnessInfo = getBrightnessInfo(display);
        int displayIndex = this.hbmSvManager.mLightSensorManager.getDisplayUniqueIdConfigIndex(displayUniqueId);
        if (displayIndex < 0) {
            Log.e(TAG, "HbmSvManager NOT support the display uniqueId");
            return;
        }
        // Holding this observer's lock makes the full refresh and the per-display updates one step
        // for any other code that synchronizes on it.
        synchronized (this) {
            updateDisplayScreenStatus();
            // Without brightness info the display is reported as mode 0, not at max and with
            // adjusted brightness 0.
            if (brightnessInfo == null) {
                this.hbmSvManager.mLightSensorManager.updateHbmMode(displayIndex, 0);
                this.hbmSvManager.mLightSensorManager.onMaxScreenBrightness(displayIndex, false);
                this.hbmSvManager.mLightSensorManager.updateAdjustedBrightness(displayIndex, 0.0f);
            } else {
                this.hbmSvManager.mLightSensorManager.updateHbmMode(displayIndex, brightnessInfo.highBrightnessMode);
                this.hbmSvManager.mLightSensorManager.onMaxScreenBrightness(displayIndex, isBrightnessOnMax(brightnessInfo));
                this.hbmSvManager.mLightSensorManager.updateAdjustedBrightness(displayIndex, brightnessInfo.adjustedBrightness);
                // Ambient light goes to the LBE switch manager only while LBE is on for this
                // display and brightness is at max.
                if (this.hbmSvManager.mLightSensorManager.isLbeEnabled(displayIndex) && isBrightnessOnMax(brightnessInfo)) {
                    this.hbmSvManager.mLbeSwitchManager.updateAmbientLight(displayIndex,
                            this.hbmSvManager.mLightSensorManager.getLbeFilterLuxData(displayIndex));
                }
            }
        }
    }

    public boolean isHbmHdrMode(int mode) {
        return mode == BrightnessInfo.HIGH_BRIGHTNESS_MODE_HDR;
    }

    public boolean isHbmSvMode(int mode) {
        return mode == BrightnessInfo.HIGH_BRIGHTNESS_MODE_SUNLIGHT;
    }

    public boolean isOutdoorMode(float filterLux) {
        // Strictly greater, so lux equal to the default does not count as outdoor.
        return filterLux > hbmSvManager.mOutdoorLuxDefault;
    }
}
