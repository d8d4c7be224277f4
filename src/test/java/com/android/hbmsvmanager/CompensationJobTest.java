/*
 * Drives the sunlight overlay end to end through Host: it boots, turns adaptive brightness and the
 * screen on, then sends light-sensor samples and toggles the low_power setting. After each step it
 * checks the overlay windows that Host lists, each shown by its title and image name.
 */
package com.android.hbmsvmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 3: the sunlight compensation overlay. */
@RunWith(RobolectricTestRunner.class)
public class CompensationJobTest {

    private final Host mHost = new Host();

    @Before
    public void adaptiveBrightnessAndScreenOn() {
        mHost.boot();
        mHost.adaptiveBrightnessAndScreenOn();
    }

    @Test
    public void brightLightShowsTheImageOfTheHighestThresholdAndDarkRemovesIt() {
        mHost.lux(25_000);
        // The calibration files are missing, so the resource image of the level is shown.
        assertEquals(List.of("ScreenCompensationOverlay [compensation_1]"), mHost.overlays());
        // 4 s is longer than the 3 s debounce that CompensationRulesTest describes, so the drop to
        // 1000 lux is judged on its own.
        mHost.waitMs(4_000);
        mHost.lux(1_000);
        assertEquals(List.of(), mHost.overlays());
    }

    @Test
    public void lowPowerModeRemovesTheOverlayUntilItEnds() {
        mHost.lux(25_000);
        mHost.setting("low_power", 1);
        assertEquals(List.of(), mHost.overlays());
        mHost.setting("low_power", 0);
        // A fresh sample after low power ends; the image is expected back only after the 4 s wait
        // that follows.
        mHost.lux(25_000);
        mHost.waitMs(4_000);
        assertEquals(List.of("ScreenCompensationOverlay [compensation_1]"), mHost.overlays());
    }
}
