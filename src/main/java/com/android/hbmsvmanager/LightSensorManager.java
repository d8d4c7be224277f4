/*
 * Coordinates ambient brightness and LBE light observers for every configured display, plus
 * thermal compensation. The constructor parses three parallel resource arrays and creates one
 * DisplayInfo, one observer of each kind and one LBE controller per index, keyed from 0 upward.
 * Global flags (low power, adaptive brightness, camera, skin temperature) and per-display
 * callbacks change only when a value differs. Each change re-runs the relevant update methods,
 * which start or stop observers based on the combined state. start() must be called once to load
 * the initial flags from the other observers before the update methods gate anything.
 */
package com.android.hbmsvmanager;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.PrintWriter;
import java.util.HashMap;

final class LightSensorManager {

    private static final String LOG_TAG = "HbmSvManager";

    final HbmSvManager hbmSvManager;
    final Context mContext;
    final Handler mHandler;
    private boolean mLowPowerMode;
    private boolean mSkinTempWarnOn;
    private boolean mAdaptiveBrightness;
    private boolean mCameraOn;
    /**
     * True from the thermal compensation start call until its stop call, so that each is sent once
     * per change.
     */
    private boolean mRequestThermalComp;
    /**
     * Maps keyed 0 to size-1. The loops in this class walk indices up to mDisplayInfo.size() and
     * expect every map to hold the same keys.
     */
    HashMap<Integer, DisplayInfo> mDisplayInfo;
    private HashMap<Integer, DisplayConfig> mDisplayConfig;
    private HashMap<Integer, AmbientBrightnessObserver> mObserverMap;
    private HashMap<Integer, AmbientLbeObserver> mLbeObserverMap;

    /**
     * mContext and mHandler are set before parseConfiguration and addDisplay because both read
     * them, including the observers' sensor lookup.
     */
    public LightSensorManager(HbmSvManager hbmSvManager, Context context, Handler handler) {
        this.hbmSvManager = hbmSvManager;

        mCameraOn = false;
        mRequestThermalComp = false;
        mDisplayInfo = new HashMap<>();
        mDisplayConfig = new HashMap<>();
        mObserverMap = new HashMap<>();
        mLbeObserverMap = new HashMap<>();
        mContext = context;
        mHandler = handler;

        parseConfiguration();
        addDisplay();
    }

    /**
     * Loads the current state from the other observers, then applies it. The camera observer is
     * optional, so mCameraOn stays false when it is absent.
     */
    public void start() {
        // Get skin temperature sensor status
        mSkinTempWarnOn = hbmSvManager.mSkinThermObserver.isDeviceTooHot();

        // Get low power mode
        mLowPowerMode = hbmSvManager.mSettingsObserver.isLowPowerMode();

        // Get auto brightness mode
        mAdaptiveBrightness = hbmSvManager.mSettingsObserver.isAdaptiveBrightness();

        if (hbmSvManager.mCameraObserver != null) {
            mCameraOn = hbmSvManager.mCameraObserver.isCameraOn();
        }

        updateAmbientStatus();
        updateLbeStatus();
    }

    /**
     * Stops both observers for each display index. The ambient observer's stop also requests HBM
     * off and stops compensation.
     */
    public void stop() {
        for (int panelNumber = 0; panelNumber < mDisplayInfo.size(); panelNumber++) {
            mObserverMap.get(panelNumber).stopObserve();
            mLbeObserverMap.get(panelNumber).stopObserve();
        }
    }

    /**
     * All three arrays must be non-empty and of equal length, otherwise mDisplayConfig stays empty
     * and addDisplay builds the single default display. For example, two display IDs with one
     * sensor name fail the length check.
     */
    private void parseConfiguration() {
        Resources resources = mContext.getResources();
        String[] displayUniqueIdConfigWithCloud = resources.getStringArray(
                R.array.config_hbmSvDisplayIdArray);
        String[] ambientSensorNameArray = resources.getStringArray(
                R.array.config_hbmSvAmbientSensorArray);
        String[] halServicesNameArray = resources.getStringArray(
                R.array.config_hbmHalServiceArray);
        boolean resourceValidFlag = !((displayUniqueIdConfigWithCloud.length == 0) ||
                (ambientSensorNameArray.length == 0) ||
                (halServicesNameArray.length == 0));

        boolean resourceEqualFlag = !((displayUniqueIdConfigWithCloud.length != ambientSensorNameArray.length) ||
                (displayUniqueIdConfigWithCloud.length != halServicesNameArray.length));

        if (!resourceValidFlag || !resourceEqualFlag) {
            Log.d(LOG_TAG, "Can not parse hbm configuration array!! Loading default configuration");
            return;
        }

        for (int i = 0; i < displayUniqueIdConfigWithCloud.length; i++) {
            DisplayConfig cfg = new DisplayConfig(this);
            cfg.uniqueId = displayUniqueIdConfigWithCloud[i];
            cfg.sensorName = ambientSensorNameArray[i];
            cfg.halServiceName = halServicesNameArray[i];
            mDisplayConfig.put(i, cfg);
        }
    }

    /**
     * Skin temperature gates LBE; the ambient update is re-run alongside it.
     */
    public void onSkinTempWarnOn(boolean skinTempWarnOn) {
        if (mSkinTempWarnOn != skinTempWarnOn) {
            mSkinTempWarnOn = skinTempWarnOn;
            updateAmbientStatus();
            updateLbeStatus();
        }
    }

    /**
     * Low power mode gates only the ambient observers, so LBE is not re-evaluated.
     */
    public void onLowPowerModeChange(boolean lowPowerMode) {
        if (mLowPowerMode != lowPowerMode) {
            mLowPowerMode = lowPowerMode;
            updateAmbientStatus();
        }
    }

    public void onAdaptiveBrightnessState(boolean adaptiveBrightness) {
        if (mAdaptiveBrightness != adaptiveBrightness) {
            mAdaptiveBrightness = adaptiveBrightness;
            updateAmbientStatus();
            updateLbeStatus();
        }
    }

    /**
     * The camera state gates only LBE.
     */
    public void onCameraOn(boolean cameraOn) {
        if (mCameraOn != cameraOn) {
            mCameraOn = cameraOn;
            updateLbeStatus();
        }
    }

    /**
     * Screen state feeds all three decisions: ambient and LBE observers run only on lit displays,
     * and thermal compensation checks both this display and the dual-screen count.
     */
    public void onScreenOn(int displayInfoIndex, boolean onScreenOn) {
        DisplayInfo cfg = mDisplayInfo.get(displayInfoIndex);
        if (cfg.onScreenOn != onScreenOn) {
            cfg.onScreenOn = onScreenOn;
            mDisplayInfo.put(displayInfoIndex, cfg);
            updateAmbientStatus();
            updateLbeStatus();
            updateThermalCompStatus();
            Log.i(LOG_TAG, "Display onChange info : " + "\n" + "; displayInfoIndex : " +
                    displayInfoIndex + "\n" + "; onScreenOn : " + onScreenOn + "\n" );
        }
    }

    /**
     * Only the LBE observer for this display re-processes its filtered lux after an HBM mode
     * change.
     */
    public void updateHbmMode(int displayInfoIndex, int onHbmMode) {
        DisplayInfo cfg = mDisplayInfo.get(displayInfoIndex);
        if (cfg.onHbmMode != onHbmMode) {
            cfg.onHbmMode = onHbmMode;
            mDisplayInfo.put(displayInfoIndex, cfg);
            mLbeObserverMap.get(displayInfoIndex).onHbmModeChange();
            Log.i(LOG_TAG, "Display onChange info : " + "\n" + "; displayInfoIndex : " +
                    displayInfoIndex + "\n" + "; onHbmMode : " + onHbmMode + "\n" );
        }
    }

    public void onMaxScreenBrightness(int displayInfoIndex, boolean onMaxBrightness) {
        DisplayInfo cfg = mDisplayInfo.get(displayInfoIndex);
        if (cfg.onMaxBrightness != onMaxBrightness) {
            cfg.onMaxBrightness = onMaxBrightness;
            mDisplayInfo.put(displayInfoIndex, cfg);
            updateAmbientStatus();
            Log.i(LOG_TAG, "Display onChange info : " + "\n" + "; displayInfoIndex : " +
                    displayInfoIndex + "\n" + "; onMaxBrightness : " + onMaxBrightness + "\n" );
        }
    }

    public void updateAdjustedBrightness(int displayInfoIndex, float adjustedBrightness) {
        DisplayInfo cfg = mDisplayInfo.get(displayInfoIndex);
        if (cfg.adjustedBrightness != adjustedBrightness) {
            cfg.adjustedBrightness = adjustedBrightness;
            mDisplayInfo.put(displayInfoIndex, cfg);
            updateThermalCompStatus();
            Log.d(LOG_TAG, "Display onChange info : " + "\n" + "; displayInfoIndex : " +
                    displayInfoIndex + "\n" + "; adjustedBrightness : " + adjustedBrightness + "\n" );
        }
    }

    public void onLuxThresholdsChange() {
        for (AmbientBrightnessObserver observer : mObserverMap.values()) {
            observer.onLuxThresholdsChange();
        }
    }

    /**
     * Walks indices from 0 and stops at the first display without LBE support. For example, with
     * support [true, false, true], only index 0 is refreshed.
     */
    public void onLbeLuxThresholdsChange() {
        for (int i = 0; i < mLbeObserverMap.size(); i++) {
            if (hbmSvManager.mLbeSwitchManager.getLbeSupported(i)) {
                mLbeObserverMap.get(i).onLuxThresholdsChange();
            } else {
                break;
            }
        }
    }

    public boolean isLbeEnabled(int displayConfigIndex) {
        return hbmSvManager.mLbeSwitchManager.isLbeEnabled(displayConfigIndex);
    }

    /**
     * Whether more than one screen is on.
     */

    public boolean isDualScreenOn() {
        return mDisplayInfo.values().stream()
                .filter(e -> e.onScreenOn)
                .count() > 1;
    }

    /**
     * Works only on the display whose unique ID the thermal manager names, and returns if no
     * display matches. With a max condition of 0.5, an adjusted brightness of 0.4 on a single lit
     * screen starts compensation. Rising to 0.6, turning the screen off or lighting a second
     * screen stops it. When the feature is disabled, stop is sent on every call.
     */
    final void updateThermalCompStatus() {
        if (hbmSvManager.mThermalCompensationManager.isSupported()) {
            String brightnessCurveDisplayId = hbmSvManager.mThermalCompensationManager.
                                                              getSpecialUniqueId();
            int brightnessCurveIndex = getDisplayUniqueIdConfigIndex(brightnessCurveDisplayId);
            float thermalCompensationMaxBrightness = hbmSvManager.mThermalCompensationManager.
                                                                  getMaxBrightnessCondition();

            if (brightnessCurveIndex < 0) {
                Log.e(LOG_TAG, "updateThermalCompStatus: HbmSvManager NOT support the display uniqueId");
                return;
            }

            float adjustedBrightness = mDisplayInfo.get(brightnessCurveIndex).adjustedBrightness;
            if (hbmSvManager.mThermalCompensationEnabled) {
                if ((adjustedBrightness <= thermalCompensationMaxBrightness) &&
                        mDisplayInfo.get(brightnessCurveIndex).onScreenOn && !isDualScreenOn()
                        && !mRequestThermalComp) {
                    mRequestThermalComp = true;
                    hbmSvManager.mThermalCompensationManager.start();
                } else if (((adjustedBrightness > thermalCompensationMaxBrightness) ||
                        !mDisplayInfo.get(brightnessCurveIndex).onScreenOn ||
                        isDualScreenOn()) && mRequestThermalComp) {
                    mRequestThermalComp = false;
                    hbmSvManager.mThermalCompensationManager.stop();
                }
            } else {
                mRequestThermalComp = false;
                hbmSvManager.mThermalCompensationManager.stop();
            }

            // While compensation is active, each call passes the current adjusted brightness to
            // the thermal manager.
            if (hbmSvManager.mThermalCompensationEnabled && mRequestThermalComp)
                hbmSvManager.mThermalCompensationManager.changeThermalCompensationStatus(
                        adjustedBrightness);
        }
    }

    /**
     * Depends on adaptive brightness, low power mode and each display's screen state; start and
     * stop are idempotent.
     */
    private void updateAmbientStatus() {
        // For example, adaptive brightness on and low power off enables every lit display, and
        // turning low power on stops every ambient observer.
        boolean enabled = mAdaptiveBrightness && !mLowPowerMode;

        for (int index = 0; index < mDisplayInfo.size(); index++) {
            AmbientBrightnessObserver observer = mObserverMap.get(index);
            if (enabled && mDisplayInfo.get(index).onScreenOn) {
                observer.startObserve();
            } else {
                observer.stopObserve();
            }
        }
    }

    /**
     * LBE needs adaptive brightness with the camera off and no skin temperature warning, plus a
     * lit screen. Displays without LBE support are left as they are. The LBE manager is started
     * before its observer, and stopped before its observer is stopped.
     */
    private void updateLbeStatus() {
        boolean enabled = !(mCameraOn || mSkinTempWarnOn) && mAdaptiveBrightness;

        for (int index = 0; index < mDisplayInfo.size(); index++) {
            if (hbmSvManager.mLbeSwitchManager.getLbeSupported(index)) {
                AmbientLbeObserver observer = mLbeObserverMap.get(index);
                if (enabled && mDisplayInfo.get(index).onScreenOn) {
                    hbmSvManager.mLbeSwitchManager.startLbeManager(index);
                    observer.startObserve();
                } else {
                    hbmSvManager.mLbeSwitchManager.stopLbeManager(index);
                    observer.stopObserve();
                }
            }
        }
    }

    /**
     * Samples the filter at the current elapsedRealtime without calling processSensorData, so the
     * LBE state is not updated by this read.
     */
    public float getLbeFilterLuxData(int index) {
        return mLbeObserverMap.get(index).getLbeFilterSensorData(SystemClock.elapsedRealtime());
    }

    /**
     * Linear search of DisplayInfo entries by unique ID. It returns the map key, or -1 when none
     * matches.
     */
    public int getDisplayUniqueIdConfigIndex(String uniqueId) {
        int length = mDisplayInfo.size();
        for (int i = 0; i < length; i++) {
            if (uniqueId.equals(mDisplayInfo.get(i).uniqueId)) {
                return i;
            }
        }

        return -1;
    }

    public void addDisplay() {
        // With no parsed configuration, a single display is created at index 0. Its null sensor
        // name makes getSensor use the default light sensor, and its LBE controller uses the name
        // "default".
        if (mDisplayConfig.isEmpty()) {
            DisplayInfo cfg = new DisplayInfo(this);
            cfg.uniqueId = "local:4619827677550801152";
            cfg.onScreenOn = false;
            cfg.onHbmMode = 0;
            cfg.onMaxBrightness = false;
            cfg.adjustedBrightness = 0.0f;
            mDisplayInfo.put(0, cfg);

            mObserverMap.put(0, new AmbientBrightnessObserver(this, mContext, mHandler, 0,
                    null));

            mLbeObserverMap.put(0, new AmbientLbeObserver(this, mContext, mHandler, 0,
                    null));

            hbmSvManager.mLbeSwitchManager.addLbeController(0, "default");
        } else {
            for (int i = 0; i < mDisplayConfig.size(); i++) {
                String uniqueId = mDisplayConfig.get(i).uniqueId;
                String sensorName = mDisplayConfig.get(i).sensorName;
                String halServiceName = mDisplayConfig.get(i).halServiceName;
                // Every display starts with the screen off, HBM mode 0, no max brightness and an
                // adjusted brightness of 0, so nothing runs until callbacks arrive.
                DisplayInfo cfg = new DisplayInfo(this);
                cfg.uniqueId = uniqueId;
                cfg.onScreenOn = false;
                cfg.onHbmMode = 0;
                cfg.onMaxBrightness = false;
                cfg.adjustedBrightness = 0.0f;
                mDisplayInfo.put(i, cfg);

                mObserverMap.put(i, new AmbientBrightnessObserver(this, mContext,
                        mHandler, i, sensorName));

                mLbeObserverMap.put(i, new AmbientLbeObserver(this, mContext, mHandler, i,
                        sensorName));

                hbmSvManager.mLbeSwitchManager.addLbeController(i, halServiceName);
            }
        }
    }

    /**
     * Prints the global flags, then each display's ambient and LBE observer state in index order.
     */
    public void dump(final PrintWriter pw) {
        pw.println("  LightSensorManager:");
        pw.println("    mSkinTempWarnOn: " + mSkinTempWarnOn);
        pw.println("    mLowPowerMode: " + mLowPowerMode);
        pw.println("    mAdaptiveBrightness: " + mAdaptiveBrightness);
        pw.println("    mCameraOn: " + mCameraOn);

        for (int i = 0; i < mDisplayInfo.size(); i++) {
            mObserverMap.get(i).dump(pw);
            mLbeObserverMap.get(i).dump(pw);
        }
    }
}
