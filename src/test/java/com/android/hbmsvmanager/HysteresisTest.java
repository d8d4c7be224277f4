/*
 * Feeds light samples to a booted app with adaptive brightness and the screen on, and counts
 * overlay windows to check the band between the exit and enter thresholds. The 4 s waits keep each
 * change apart.
 */
package com.android.hbmsvmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Entering at 10000 lux and leaving at 5000 (filtered), and the requery in between samples. */
@RunWith(RobolectricTestRunner.class)
public class HysteresisTest {

    private final Host mHost = new Host();

    @Before
    public void adaptiveBrightnessAndScreenOn() {
        mHost.boot();
        mHost.adaptiveBrightnessAndScreenOn();
    }

    private int overlays() {
        return mHost.overlays().size();
    }

    @Test
    public void lightBetweenExitAndEnterKeepsTheState() {
        mHost.lux(7_000);
        assertEquals(0, overlays());
        mHost.waitMs(4_000);
        mHost.lux(25_000);
        assertEquals(1, overlays());
        mHost.waitMs(4_000);
        // 7000 lux lies between exit 5000 and enter 10000, so the overlay shown at 25000 stays.
        // Only 1000 lux removes it.
        mHost.lux(7_000);
        assertEquals(1, overlays());
        mHost.waitMs(4_000);
        mHost.lux(1_000);
        assertEquals(0, overlays());
    }

    @Test
    public void theFilterIsRequeriedUntilItCrossesWithoutANewSample() {
        // The 1500 sample pulls the filtered value of 12000 below 10000, so no overlay appears at
        // first.
        mHost.lux(1_500);
        mHost.lux(12_000);
        assertEquals(0, overlays());
        // No new sample arrives, yet the lowest image is expected within 3.25 s, so the filter
        // must be queried again on a timer.
        mHost.waitMs(3_250);
        assertEquals(List.of("ScreenCompensationOverlay [compensation_0]"), mHost.overlays());
    }
}
