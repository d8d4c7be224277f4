/*
 * Listens for display events and pushes each configured display's screen-on state, high-brightness
 * mode, adjusted brightness and at-max flag into the manager's light-sensor manager. Displays are
 * matched to configuration by unique id, and any id that maps to a negative config index is
 * skipped. startObserve and stopObserve use mStarted so the listener is registered once until it
 * is unregistered. A change event first refreshes screen-on state for all configured displays and
 * then updates the changed one, all while holding this observer's lock. When LBE is enabled and
 * brightness is at maximum, the filtered LBE lux is also forwarded to the LBE switch manager.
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

final class HbmSvManager$DisplayObserver implements DisplayManager.DisplayListener {

        private static final String TAG = "HbmSvManager";
        /**
         * isOutdoorMode uses a strict comparison, so exactly 10000 lux is not outdoor.
         */
        private static final float OUTDOOR_AMBIENT_LUX = 10000.0f;

        final HbmSvManager mManager;
        private final Handler mHandler;
        private final DisplayManager mDisplayManager;
        private final PowerManager mPowerManager;
        /**
         * Makes repeated startObserve or stopObserve calls no-ops until the opposite call is made.
         */
        private boolean mStarted;

        /**
         * Fraction of brightnessMaximum at or above which adjusted brightness counts as maximum;
         * for example, a maximum of 1.0 gives a cutoff of 0.972549.
         */
        private final float mScreenBrightnessThreshold = 0.972549f;

        HbmSvManager$DisplayObserver(HbmSvManager manager, Context context, Handler handler) {
            mManager = manager;
            mPowerManager = context.getSystemService(PowerManager.class);
            mDisplayManager = context.getSystemService(DisplayManager.class);
            mHandler = handler;
        }

        /**
         * Callbacks are delivered on mHandler, so they run on that handler's thread.
         */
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

        /**
         * Returns null for a null display, and callers treat null as "no brightness info".
         */
        public BrightnessInfo getBrightnessInfo(Display display) {
            if (display != null)
                return display.getBrightnessInfo();
            return null;
        }

        /**
         * The screen counts as on only when the display is not STATE_OFF and the device is
         * interactive; interactivity is device-wide, so it applies to every display alike.
         */
        public boolean isScreenOn(Display display) {
            return (display.getState() != Display.STATE_OFF
                    && mPowerManager.isInteractive()) ? true : false;
        }

        /**
         * Worked example: with a maximum of 0.8 the cutoff is about 0.778, so an adjusted
         * brightness of 0.78 returns true and 0.77 returns false.
         */
        public boolean isBrightnessOnMax(BrightnessInfo info) {
            return info.adjustedBrightness >= info.brightnessMaximum
                    * mScreenBrightnessThreshold ? true : false;
        }

        public void updateDisplayScreenStatus() {
            // Disabled displays are included so their screen-on state is reported as well.
            final Display[] displays = mDisplayManager.getDisplays(
                    DisplayManager.DISPLAY_CATEGORY_ALL_INCLUDING_DISABLED);
            for (Display display: displays) {
                final String displayUniqueId = display.getUniqueId();
                final int cfgIndex = mManager.mLightSensorManager.getDisplayUniqueIdConfigIndex(
                        displayUniqueId);
                if (cfgIndex < 0) {
                    Log.d(TAG, "HbmSvManager NOT support the display uniqueId");
                    continue;
                }
                mManager.mLightSensorManager.onScreenOn(cfgIndex, isScreenOn(display));
            }
        }

        public void dump(PrintWriter pw) {
            pw.println("  DisplayObserver:");
            pw.println("    mStarted:" + mStarted);
            // Unlike updateDisplayScreenStatus, this uses the plain display query, so disabled
            // displays are not listed.
            for (Display display : mDisplayManager.getDisplays()) {
                BrightnessInfo info = getBrightnessInfo(display);
                pw.println("    Display: " + display.getUniqueId());
                pw.println("        ScreenOn: " + isScreenOn(display));
                // Displays without brightness info print only their id and screen state.
                if (info == null) {
                    continue;
                }
                pw.println("        mHBMMode: " + info.highBrightnessMode);
                pw.println("        Brightness Max: " + info.brightnessMaximum);
                pw.println("        adjustedBrightness: " + info.adjustedBrightness);
                pw.println("        isOnBrightnessMax: " + isBrightnessOnMax(info));
            }
        }

        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            final Display  display  = mDisplayManager.getDisplay(displayId);
            // The display may already have gone by the time the event is handled.
            if (display == null) {
                return;
            }

            final String displayUniqueId = display.getUniqueId();
            final BrightnessInfo info = getBrightnessInfo(display);
            final int cfgIndex = mManager.mLightSensorManager.getDisplayUniqueIdConfigIndex(displayUniqueId);
            if (cfgIndex < 0) {
                Log.e(TAG, "HbmSvManager NOT support the display uniqueId");
                return;
            }
            // Keeps the refresh-then-update sequence from interleaving with other code that locks
            // this observer.
            synchronized (this) {
                // Refreshes screen-on status for every configured display, not only this one,
                // before the brightness state is written.
                updateDisplayScreenStatus();
                // Without brightness info, the display is reported as HBM off, not at maximum, and
                // at brightness 0.
                if (info == null) {
                    // No brightness info: reset HBM mode and brightness state
                    mManager.mLightSensorManager.updateHbmMode(cfgIndex,
                            BrightnessInfo.HIGH_BRIGHTNESS_MODE_OFF);
                    mManager.mLightSensorManager.onMaxScreenBrightness(cfgIndex, false);
                    mManager.mLightSensorManager.updateAdjustedBrightness(cfgIndex, 0.0f);
                } else {
                    mManager.mLightSensorManager.updateHbmMode(cfgIndex, info.highBrightnessMode);
                    mManager.mLightSensorManager.onMaxScreenBrightness(cfgIndex, isBrightnessOnMax(info));
                    mManager.mLightSensorManager.updateAdjustedBrightness(cfgIndex, info.adjustedBrightness);
                    // Lux is forwarded only when both conditions hold: LBE is enabled for this
                    // index and brightness is at maximum.
                    if (mManager.mLightSensorManager.isLbeEnabled(cfgIndex) && isBrightnessOnMax(info)) {
                        mManager.mLbeSwitchManager.updateAmbientLight(cfgIndex,
                                mManager.mLightSensorManager.getLbeFilterLuxData(cfgIndex));
                    }
                }
            }
        }

        public boolean isHbmHdrMode(int mHbmMode) {
            final boolean isHbmHdrModeOn =
                    (mHbmMode == BrightnessInfo.HIGH_BRIGHTNESS_MODE_HDR);
            return isHbmHdrModeOn;
        }

        public boolean isHbmSvMode(int mHbmMode) {
            final boolean isHbmSvModeOn =
                    (mHbmMode == BrightnessInfo.HIGH_BRIGHTNESS_MODE_SUNLIGHT);
            return isHbmSvModeOn;
        }

        public boolean isOutdoorMode( float mLux ) {
            final boolean isOutdoorModeOn =
                      (mLux > OUTDOOR_AMBIENT_LUX);
            return isOutdoorModeOn;
        }

        /**
         * Only screen-on status is recomputed; the removed display's HBM and brightness state are
         * left as they were.
         */
        @Override
        public void onDisplayRemoved(int displayId) {
            updateDisplayScreenStatus();
        }
    };
