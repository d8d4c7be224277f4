/*
 * Starts the app while the HAL already reports SV on (hbmState 2). It checks how the switch bounds
 * that state using history written before the start. Each case waits simulated time and reads the
 * HAL state, which is 2 for on and 0 for off.
 */
package com.android.hbmsvmanager;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 2: the HBM SV switch bounds and vetoes an SV state that it finds at start. */
@RunWith(RobolectricTestRunner.class)
public class SwitchJobTest {

    private final Host mHost = new Host();
    private final File mHistory = new File(mHost.app.getFilesDir(), "hbm_sv_switch_events");

    @Before
    public void svIsOnAtStart() {
        mHost.hal.hbmSupported = true;
        mHost.hal.hbmState = 2;
    }

    @Test
    public void anOnInTheHistoryKeepsSvOnForTheRestOfItsAllowedTime() throws Exception {
        // An ON 100 s ago stays on through 100 + 199 = 299 s and is expected off at 300 s.
        History.write(mHistory, SystemClock.elapsedRealtime() - 100_000, true);
        mHost.restart();
        mHost.waitMs(199_000);
        assertEquals(2, mHost.hal.hbmState);
        mHost.waitMs(1_000);
        assertEquals(0, mHost.hal.hbmState);
    }

    @Test
    public void anOnWhoseAllowedTimeIsUsedUpIsTurnedOffAtOnce() throws Exception {
        long now = SystemClock.elapsedRealtime();
        // The ON ran 300 s, from −400 s to −100 s. That allowed time is already used, so the ON
        // from 1 s ago is turned off at restart.
        History.write(mHistory, now - 400_000, true, now - 100_000, false, now - 1_000, true);
        mHost.restart();
        assertEquals(0, mHost.hal.hbmState);
    }

    @Test
    public void anOnFromThePreviousBootsClockStaysOnForTheMaximumAtMost() throws Exception {
        // The timestamp lies ahead of the current clock, as one from a previous boot can. SV is
        // still off after 300 s.
        History.write(mHistory, SystemClock.elapsedRealtime() + 10_000_000, true);
        mHost.restart();
        mHost.waitMs(300_000);
        assertEquals(0, mHost.hal.hbmState);
    }

    @Test
    public void withoutAnOnInTheHistorySvIsTurnedOffAtOnce() {
        // Boot deletes any history, so no ON is found and SV goes off at once.
        mHost.boot();
        assertEquals(0, mHost.hal.hbmState);
    }

    @Test
    public void anOffVoteTurnsSvOff() throws Exception {
        History.write(mHistory, SystemClock.elapsedRealtime(), true);
        mHost.restart();
        // low_power on is an off vote, and it overrides the ON found in history.
        mHost.setting("low_power", 1);
        assertEquals(0, mHost.hal.hbmState);
    }
}
