/*
 * Calls the two compensation managers directly on the app's handler thread, skipping the sensor
 * path, and reads back the image each overlay shows. Light calls pass the current elapsed-realtime
 * clock as their timestamp. Each thermal lookup is followed by 3 s of simulated time, and the
 * image is checked only after that.
 */
package com.android.hbmsvmanager;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The overlay images: HbmCompensationManager's level choice (thresholds 10000, 20000, 40000) and
 * debounce (3 s), and ThermalCompensationManager's (brightness, temperature) table.
 */
@RunWith(RobolectricTestRunner.class)
public class CompensationRulesTest {

    private final Host mHost = new Host();

    @Before
    public void boot() {
        mHost.boot();
    }

    /**
     * Posted through Host, so the call runs on the manager's handler thread and whatever falls due
     * at once is settled before the helper returns.
     */
    private void sunlight(float lux) {
        mHost.post(() -> mHost.manager().mCompensationManager.processImageUpdate(
                SystemClock.elapsedRealtime(), lux));
    }

    private void thermal(float brightness, float temperature) {
        mHost.post(() -> mHost.manager().mThermalCompensationManager
                .checkThermalCompensationTable(brightness, temperature));
        // Every thermal assertion below runs only after this 3 s advance, never straight after the
        // lookup.
        mHost.waitMs(3_000);
    }

    private void assertImage(String image) {
        assertEquals(List.of("ScreenCompensationOverlay [" + image + "]"), mHost.overlays());
    }

    @Test
    public void theLevelIsTheHighestThresholdReached() {
        mHost.post(() -> mHost.manager().mCompensationManager.start());
        sunlight(19_999);
        assertImage("compensation_0");
        mHost.waitMs(3_000);
        sunlight(20_000);
        assertImage("compensation_1");
        mHost.waitMs(3_000);
        sunlight(9_999);
        // After 300 ms more, 9999 lux, which is below the lowest threshold of 10000, is expected
        // to give "none". Host reports "none" while the layout is hidden or has no bitmap.
        mHost.waitMs(300);
        assertImage("none");
    }

    @Test
    public void aLevelChangeWaitsOutTheDebounceAndOnlyTheLatestIsShown() {
        mHost.post(() -> mHost.manager().mCompensationManager.start());
        sunlight(15_000);
        mHost.waitMs(1_000);
        // Both samples arrive 1 s after the last change, inside the 3 s debounce, so
        // compensation_0 stays for now. Two seconds later only the latest sample, 25000
        // (compensation_1), is expected, not 50000.
        sunlight(50_000);
        sunlight(25_000);
        assertImage("compensation_0");
        mHost.waitMs(2_000);
        assertImage("compensation_1");
    }

    @Test
    public void theThermalTableCountsTheImagesOfTheLowerBrightnessRanges() {
        mHost.post(() -> mHost.manager().mThermalCompensationManager.start());
        // At brightness 0.1, temperatures 33, 37 and 45 give images 0, 1 and 2. At 0.3 the count
        // continues from the images of the lower range, giving 3 and 4.
        thermal(0.1f, 33);
        assertImage("thermal_compensation_0");
        thermal(0.1f, 37);
        assertImage("thermal_compensation_1");
        thermal(0.1f, 45);
        assertImage("thermal_compensation_2");
        thermal(0.3f, 35);
        assertImage("thermal_compensation_3");
        thermal(0.3f, 45);
        assertImage("thermal_compensation_4");
    }

    @Test
    public void noThermalImageAtTheLowestTemperatureOrAboveTheBrightnessConditions() {
        mHost.post(() -> mHost.manager().mThermalCompensationManager.start());
        // An image is shown at 37 first, so the later "none" shows that the lowest temperature
        // removes it rather than never showing one. The same holds for brightness 0.5.
        thermal(0.1f, 37);
        thermal(0.1f, 30);
        assertImage("none");
        thermal(0.1f, 37);
        thermal(0.5f, 37);
        assertImage("none");
    }
}
