/*
 * Builds an HbmSvSwitch on a booted manager after overwriting its window, maximum and minimum,
 * with history written first. Each request is then timed against the HAL state in simulated time.
 */
package com.android.hbmsvmanager;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * HbmSvSwitch's turn-on time, balance, window trimming and history file, with a window of 60 s,
 * a maximum of 10 s and a minimum of 6 s.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchRulesTest {

    private final Host mHost = new Host();
    private final long mNow = SystemClock.elapsedRealtime();

    private HbmSvSwitch newSwitch(Object... history) throws Exception {
        mHost.hal.hbmSupported = true;
        mHost.boot();
        HbmSvManager manager = mHost.manager();
        manager.mHbmSvWindowSeconds = 60;
        manager.mHbmSvMaxDurationSeconds = 10;
        manager.mHbmSvMinDurationSeconds = 6;
        // Written after boot, so the deletion done at boot does not remove it. init(false) then
        // reads it.
        History.write(manager.getHistoryFile(), history);
        HbmSvSwitch hbmSvSwitch = new HbmSvSwitch(manager.mHbmSvSwitchManager);
        hbmSvSwitch.init(false);
        return hbmSvSwitch;
    }

    @Test
    public void aBalanceBelowTheMinimumWaitsUntilTheOnPeriodLeavesTheWindow() throws Exception {
        // 5 s of ON inside the window leaves 10 − 5 = 5 s of the maximum, below the 6 s minimum,
        // so the request waits. The turn-on is expected exactly 35 s later and not 1 ms earlier.
        HbmSvSwitch hbmSvSwitch = newSwitch(mNow - 20_000, true, mNow - 15_000, false);
        hbmSvSwitch.request(true);
        mHost.waitMs(34_999);
        assertEquals(0, mHost.hal.hbmState);
        mHost.waitMs(1);
        assertEquals(2, mHost.hal.hbmState);
        // On for the maximum duration at most.
        mHost.waitMs(10_000);
        assertEquals(0, mHost.hal.hbmState);
    }

    @Test
    public void onlyThePartOfAnOnPeriodInsideTheWindowCounts() throws Exception {
        // The 15 s ON began before the 60 s window. It would exceed the 10 s maximum if counted
        // whole, yet the request is granted at once.
        HbmSvSwitch hbmSvSwitch = newSwitch(mNow - 70_000, true, mNow - 55_000, false);
        hbmSvSwitch.request(true);
        assertEquals(2, mHost.hal.hbmState);
    }

    @Test
    public void theHistoryIsStoredAndReadBack() throws Exception {
        // Empty history, then a 1 s ON. A second switch rereads the file and must dump the same
        // text as the first.
        HbmSvSwitch hbmSvSwitch = newSwitch();
        hbmSvSwitch.request(true);
        mHost.waitMs(1_000);
        hbmSvSwitch.request(false);
        HbmSvSwitch reread = new HbmSvSwitch(mHost.manager().mHbmSvSwitchManager);
        reread.init(false);
        assertEquals(dump(hbmSvSwitch), dump(reread));
    }

    private static String dump(HbmSvSwitch hbmSvSwitch) {
        StringWriter text = new StringWriter();
        hbmSvSwitch.dump(new PrintWriter(text, true));
        return text.toString();
    }
}
