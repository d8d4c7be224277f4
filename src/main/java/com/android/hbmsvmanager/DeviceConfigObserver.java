/*
 * Reads the HBM sunlight visibility, LBE and thermal tuning values from the DeviceConfig display
 * manager namespace, falling back to the manager's defaults. It also listens for changes in that
 * namespace. Every change, whatever property changed, calls the manager's onDeviceConfigChange,
 * which reads all values again through these getters. Because the class is its own Executor, that
 * callback is posted to the manager's handler thread, so it is serialized with the rest of the
 * manager's work.
 */
package com.android.hbmsvmanager;

import android.content.Context;
import android.os.Handler;
import android.provider.DeviceConfig;

import java.io.PrintWriter;
import java.util.concurrent.Executor;

/**
 * Implementing Executor lets this object be passed as the executor to
 * addOnPropertiesChangedListener, so change callbacks run through execute() below.
 */
final class DeviceConfigObserver implements DeviceConfig.OnPropertiesChangedListener, Executor {

    final HbmSvManager manager;
    private final Handler mHandler;

    public DeviceConfigObserver(HbmSvManager hbmSvManager,
        Context context, Handler handler) {
        manager = hbmSvManager;
        mHandler = handler;
    }

    public void startObserve() {
        DeviceConfig.addOnPropertiesChangedListener(DeviceConfig.NAMESPACE_DISPLAY_MANAGER,
            this, this);
    }

    public boolean getHbmSvEnabled() {
        return DeviceConfig.getBoolean(DeviceConfig.NAMESPACE_DISPLAY_MANAGER,
            "hbm_sv_enabled", manager.mHbmSvEnabledDefault);
    }

    public float getHbmSvLuxEnter() {
        float enter = DeviceConfig.getFloat(DeviceConfig.NAMESPACE_DISPLAY_MANAGER,
                "hbm_sv_lux_enter", -1.0f);
        // -1 marks an unset key, so a value explicitly set to -1 is treated exactly like an unset
        // one.
        if (enter == -1.0f) {
            // In case that the device config is not set, fallback to resource value.
            enter = manager.mContext.getResources().getFloat(
                    R.dimen.config_compensation_lux_enter_threshold);
            // The negated comparison also catches zero, negative values and NaN. For example, a
            // resource value of 0 falls through to the 10,000 lux default.
            if (!(enter > 0)) {
                // if the resource value is not set, fallback to default value.
                enter = manager.mLuxEnterDefault;
            }
        }
        return enter;
    }

    public float getHbmSvLuxExit() {
        float exit = DeviceConfig.getFloat(DeviceConfig.NAMESPACE_DISPLAY_MANAGER,
                "hbm_sv_lux_exit", -1.0f);
        // Unlike the enter threshold, there is no resource fallback here: an unset key goes
        // directly to the 5,000 lux default.
        if (exit == -1.0f) {
            exit = manager.mLuxExitDefault;
        }
        return exit;
    }

    public int getHbmSvWindowSeconds() {
        int window = DeviceConfig.getInt(DeviceConfig.NAMESPACE_DISPLAY_MANAGER,
                "hbm_sv_window_s", -1);
        if (window == -1) {
            window = manager.mHbmSvWindowSecondsDefault;
        }
        return window;
    }

    public int getHbmSvMaxDurationSeconds() {
        int maxDuration = DeviceConfig.getInt(DeviceConfig.NAMESPACE_DISPLAY_MANAGER,
                "hbm_sv_max_duration_s", -1);
        if (maxDuration == -1) {
            maxDuration = manager.mHbmSvMaxDurationSecondsDefault;
        }
        return maxDuration;
    }

    public int getHbmSvMinDurationSeconds() {
        int minDuration = DeviceConfig.getInt(DeviceConfig.NAMESPACE_DISPLAY_MANAGER,
                "hbm_sv_min_duration_s", -1);
        if (minDuration == -1) {
            minDuration = manager.mHbmSvMinDurationSecondsDefault;
        }
        return minDuration;
    }

    public float getLbeLuxSwitchThreshold() {
        float switchThreshold = DeviceConfig.getFloat(DeviceConfig.NAMESPACE_DISPLAY_MANAGER,
                "lbe_lux_switch_threshold", -1.0f);
        if (switchThreshold == -1.0f) {
            switchThreshold = manager.mLbeLuxSwitchThresholdDefault;
        }
        return switchThreshold;
    }

    public boolean getThermalCompensation() {
        return DeviceConfig.getBoolean(DeviceConfig.NAMESPACE_DISPLAY_MANAGER,
            "thermal_compensation_enabled", manager.mThermalCompensationEnabledDefault);
    }

    /**
     * Prints live DeviceConfig values rather than the manager's cached copies, so the two can
     * differ when onDeviceConfigChange has rejected new window parameters.
     */
    public void dump(PrintWriter pw) {
        pw.println("  DeviceConfigObserver:");
        pw.println("    HbmSvEnabled: " + getHbmSvEnabled());
        pw.println("    HbmSvLuxEnter: " + getHbmSvLuxEnter());
        pw.println("    HbmSvLuxExit: " + getHbmSvLuxExit());
        pw.println("    HbmSvWindowSeconds: " + getHbmSvWindowSeconds());
        pw.println("    HbmSvMaxDurationSeconds: " + getHbmSvMaxDurationSeconds());
        pw.println("    HbmSvMinDurationSeconds: " + getHbmSvMinDurationSeconds());
        pw.println("    LbeLuxSwitchThreshold: " + getLbeLuxSwitchThreshold());
    }

    @Override
    public void onPropertiesChanged(DeviceConfig.Properties properties) {
        // The changed properties are ignored; the manager reads every value again and acts only on
        // the ones that differ from its cache.
        manager.onDeviceConfigChange();
    }

    @Override
    public void execute(Runnable command) {
        // Commands run on the handler's thread; with no handler they are not run at all.
        if (mHandler != null) mHandler.post(command);
    }
}
