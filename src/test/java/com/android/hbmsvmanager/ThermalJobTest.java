/*
 * Drives thermal compensation through host events: low brightness, the screen on, and a skin
 * temperature reading, followed by a rise in brightness.
 */
package com.android.hbmsvmanager;

import static org.junit.Assert.assertEquals;

import android.os.Temperature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 6: thermal compensation. */
@RunWith(RobolectricTestRunner.class)
public class ThermalJobTest {

    private final Host mHost = new Host();

    @Test
    public void lowBrightnessShowsTheImageOfTheTemperatureUntilItRises() throws Exception {
        mHost.boot();
        mHost.brightness(0.1f, 1f, 0);
        mHost.screen(true);
        // A reading for the INNER-DISPLAY-DIFF skin sensor. The image is expected only after the
        // 60 s wait that follows.
        mHost.thermal(Temperature.THROTTLING_NONE, -37f);
        mHost.waitMs(60_000);
        assertEquals(List.of("ScreenCompensationOverlay [thermal_compensation_1]"), mHost.overlays());
        // At brightness 0.5 the overlay is expected to be removed, as in CompensationRulesTest,
        // where 0.5 shows no thermal image.
        mHost.brightness(0.5f, 1f, 0);
        assertEquals(List.of(), mHost.overlays());
    }
}
