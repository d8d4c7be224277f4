/*
 * Runs LBE through real host events: a light sample, a brightness change into sunlight HBM, then a
 * camera opening. After each it reads the LBE state and lux that Host's HAL records.
 */
package com.android.hbmsvmanager;

import static org.junit.Assert.assertEquals;

import android.hardware.display.BrightnessInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: Low Brightness Enhancement. */
@RunWith(RobolectricTestRunner.class)
public class LbeJobTest {

    private final Host mHost = new Host();

    @Test
    public void lightAboveTheThresholdTurnsLbeOnUntilTheCameraOpens() {
        mHost.hal.lbeSupported = true;
        mHost.boot();
        mHost.adaptiveBrightnessAndScreenOn();
        mHost.lux(1_500);
        // 1500 lux is above the 1000 lux switch threshold, so LBE goes to 1 and the lux is passed
        // on to the HAL.
        assertEquals(1, mHost.hal.lbeState);
        assertEquals(1_500, mHost.hal.ambientLux);
        // The same light in sunlight HBM gives state 2.
        mHost.brightness(0.5f, 1f, BrightnessInfo.HIGH_BRIGHTNESS_MODE_SUNLIGHT);
        assertEquals(2, mHost.hal.lbeState);
        // An opened camera forces state 0.
        mHost.camera(true);
        assertEquals(0, mHost.hal.lbeState);
    }
}
