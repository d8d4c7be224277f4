/*
 * Changes device config on a running manager and checks each effect without a restart. The lux
 * thresholds move the overlay and the LBE state with no new sample, and hbm_sv_enabled tears the
 * light sensor manager down and builds it again.
 */
package com.android.hbmsvmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 7: live device config. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigJobTest {

    private final Host mHost = new Host();

    @Test
    public void newThresholdsTakeEffectAtOnceAndTheFlagDisablesAndEnables() {
        mHost.hal.lbeSupported = true;
        mHost.boot();
        mHost.adaptiveBrightnessAndScreenOn();
        mHost.lux(25_000);
        assertEquals(4, mHost.hal.lbeState);
        // An exit threshold of 30000, above the current 25000 lux, removes the overlay at once.
        mHost.config("hbm_sv_lux_exit", "30000");
        assertEquals(List.of(), mHost.overlays());
        // With the switch threshold above the current light, LBE drops to 0.
        mHost.config("lbe_lux_switch_threshold", "30000");
        assertEquals(0, mHost.hal.lbeState);

        mHost.config("hbm_sv_enabled", "false");
        assertNull(mHost.manager().mLightSensorManager);
        mHost.config("hbm_sv_enabled", "true");
        assertNotNull(mHost.manager().mLightSensorManager);
    }
}
