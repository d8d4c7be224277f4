/*
 * Calls HbmSvSwitchManager.request and LbeSwitchManager.updateLbeState directly on a booted
 * manager, and reads the HAL state after each vote.
 */
package com.android.hbmsvmanager;

import static org.junit.Assert.assertEquals;

import android.hardware.display.BrightnessInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the votes of the HBM SV sources and the LBE states combine. */
@RunWith(RobolectricTestRunner.class)
public class VoteRulesTest {

    private final Host mHost = new Host();

    @Test
    public void anyOffVoteWinsAndAllAnyKeepsTheSwitchAsItIs() {
        mHost.hal.hbmSupported = true;
        mHost.boot();
        HbmSvSwitchManager votes = mHost.manager().mHbmSvSwitchManager;
        votes.request(HbmSvSwitchManager.AMBIENT_BRIGHTNESS, HbmSvSwitchManager.ON);
        assertEquals(2, mHost.hal.hbmState);
        votes.request(HbmSvSwitchManager.LOW_POWER, HbmSvSwitchManager.OFF);
        assertEquals(0, mHost.hal.hbmState);
        // Withdrawing the off vote with ANY lets the remaining ON take effect again.
        votes.request(HbmSvSwitchManager.LOW_POWER, HbmSvSwitchManager.ANY);
        assertEquals(2, mHost.hal.hbmState);
        // With every vote at ANY, the switch keeps its last state, 2.
        votes.request(HbmSvSwitchManager.AMBIENT_BRIGHTNESS, HbmSvSwitchManager.ANY);
        assertEquals(2, mHost.hal.hbmState);
        // Out of range: ignored.
        votes.request(HbmSvSwitchManager.MAX_TYPE, HbmSvSwitchManager.OFF);
        votes.request(HbmSvSwitchManager.SKIN_THERM, 3);
        assertEquals(2, mHost.hal.hbmState);
    }

    @Test
    public void theHighestLbeStateWinsUnlessTheManagerIsStopped() {
        mHost.hal.lbeSupported = true;
        mHost.boot();
        LbeSwitchManager lbe = mHost.manager().mLbeSwitchManager;
        // Started for display 0. After stopLbeManager, even 20000 lux leaves the state at 0.
        lbe.startLbeManager(0);
        lbe.updateLbeState(0, 1_500);
        assertEquals(1, mHost.hal.lbeState);
        // Sets sunlight HBM directly in the light sensor manager's display info for display 0, so
        // the next update sees it.
        mHost.manager().mLightSensorManager.mDisplayInfo.get(0).onHbmMode =
                BrightnessInfo.HIGH_BRIGHTNESS_MODE_SUNLIGHT;
        lbe.updateLbeState(0, 1_500);
        assertEquals(2, mHost.hal.lbeState);
        // In sunlight HBM, 10001 lux (above 10000) gives state 4.
        lbe.updateLbeState(0, 10_001);
        assertEquals(4, mHost.hal.lbeState);
        // 999 lux, below the 1000 threshold, gives 0.
        lbe.updateLbeState(0, 999);
        assertEquals(0, mHost.hal.lbeState);
        lbe.stopLbeManager(0);
        lbe.updateLbeState(0, 20_000);
        assertEquals(0, mHost.hal.lbeState);
    }
}
