/*
 * Checks DeviceConfigObserver's getters against the display_manager namespace that Host.config
 * writes, and how HbmSvManager accepts or rejects new window, maximum and minimum values.
 */
package com.android.hbmsvmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device config fallbacks and the window parameters' validation. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    private final Host mHost = new Host();

    @Test
    public void unsetOrMinusOneFallsBackAndASetValueIsTaken() {
        mHost.boot();
        // Built directly on the booted manager so that its getters can be read. They return what
        // DeviceConfig holds at the time of each call.
        DeviceConfigObserver config = new DeviceConfigObserver(mHost.manager(), mHost.app, null);
        // -1 counts as unset, so each getter gives its default: enter 10000 lux, exit 5000 lux,
        // window 1800 s, LBE switch threshold 1000 lux.
        mHost.config("hbm_sv_lux_enter", "-1");
        assertEquals(10_000f, config.getHbmSvLuxEnter(), 0f);
        assertEquals(5_000f, config.getHbmSvLuxExit(), 0f);
        assertEquals(1_800, config.getHbmSvWindowSeconds());
        assertEquals(1_000f, config.getLbeLuxSwitchThreshold(), 0f);
        mHost.config("hbm_sv_lux_enter", "12000");
        assertEquals(12_000f, config.getHbmSvLuxEnter(), 0f);
    }

    @Test
    public void windowParametersApplyOnlyWhenWindowAtLeastMaxAtLeastMin() {
        mHost.hal.hbmSupported = true;
        mHost.boot();
        HbmSvManager manager = mHost.manager();
        // A 200 s window is shorter than the maximum duration, so it is rejected and 1800 s stays.
        // 3600 s is accepted, and the dump shows it in milliseconds.
        mHost.config("hbm_sv_window_s", "200");
        assertEquals(1_800, manager.mHbmSvWindowSeconds);
        mHost.config("hbm_sv_window_s", "3600");
        assertEquals(3_600, manager.mHbmSvWindowSeconds);
        assertTrue(mHost.dump().contains("mHbmSvWindowMs: 3600000"));
        // A 400 s minimum exceeds the maximum duration, so it is rejected: the minimum stays 60 s
        // and the window is untouched.
        mHost.config("hbm_sv_min_duration_s", "400");
        assertEquals(60, manager.mHbmSvMinDurationSeconds);
        assertEquals(3_600, manager.mHbmSvWindowSeconds);
    }
}
